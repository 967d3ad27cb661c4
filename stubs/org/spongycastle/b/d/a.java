/*
 * Stand-in for the payment SDK's obfuscated spongycastle ISO 9796-2 PSS signer with message
 * recovery (not served): bcprov's ISO9796d2PSSSigner.
 */
package org.spongycastle.b.d;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.signers.ISO9796d2PSSSigner;

public class a extends ISO9796d2PSSSigner {
    public a(AsymmetricBlockCipher cipher, Digest digest, int saltLength) {
        super(cipher, digest, saltLength);
    }

    /** init */
    public void a(boolean forSigning, CipherParameters params) {
        init(forSigning, params);
    }

    /** update */
    public void a(byte[] data, int offset, int length) {
        update(data, offset, length);
    }

    /** update with the message recovered from a signature */
    public void a(byte[] signature) throws InvalidCipherTextException {
        updateWithRecoveredMessage(signature);
    }

    /** verify */
    public boolean b(byte[] signature) {
        return verifySignature(signature);
    }

    /** the recovered message */
    public byte[] b() {
        return getRecoveredMessage();
    }
}
