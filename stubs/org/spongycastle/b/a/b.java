/*
 * Stand-in for the payment SDK's obfuscated spongycastle SHA-256 digest (not served): bcprov's
 * SHA256Digest.
 */
package org.spongycastle.b.a;

import org.bouncycastle.crypto.digests.SHA256Digest;

public class b extends SHA256Digest {
}
