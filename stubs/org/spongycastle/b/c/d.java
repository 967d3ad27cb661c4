/*
 * Stand-in for the payment SDK's obfuscated spongycastle RSA key parameters (not served):
 * bcprov's RSAKeyParameters.
 */
package org.spongycastle.b.c;

import java.math.BigInteger;

import org.bouncycastle.crypto.params.RSAKeyParameters;

public class d extends RSAKeyParameters {
    public d(boolean isPrivate, BigInteger modulus, BigInteger exponent) {
        super(isPrivate, modulus, exponent);
    }
}
