/*
 * Stand-in for the payment SDK's obfuscated spongycastle RSA engine (not served): bcprov's
 * RSAEngine.
 */
package org.spongycastle.b.b;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.RSAEngine;

public class b extends RSAEngine {
    public void a(boolean forEncryption, CipherParameters params) {
        init(forEncryption, params);
    }
}
