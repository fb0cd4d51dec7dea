/*
 * Stand-in for the native crypto toolkit's RSA entry (cryptokit.jni.JNIRSA), which can't be had here.
 * It does the real raw RSA public operation in Java on the same key encoding (X.509 SubjectPublicKeyInfo).
 */
package cryptokit.jni;

import cfca.sadk.org.bouncycastle.asn1.pkcs.RSAPublicKey;
import cfca.sadk.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cfca.sadk.org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;

public final class JNIRSA {

    private JNIRSA() {
    }

    /**
     * in^e mod n, left-padded into out.
     *
     * @return false when in is not below the modulus or out is shorter than the modulus
     */
    public static boolean dowithPublicKey(byte[] in, byte[] encodedKey, byte[] out) throws Exception {
        RSAPublicKey key = RSAPublicKey.getInstance(SubjectPublicKeyInfo.getInstance(encodedKey).parsePublicKey());
        BigInteger n = key.getModulus();
        BigInteger input = new BigInteger(1, in);
        if (input.compareTo(n) >= 0 || out.length < (n.bitLength() + 7) / 8) {
            return false;
        }
        byte[] result = BigIntegers.asUnsignedByteArray(out.length, input.modPow(key.getPublicExponent(), n));
        System.arraycopy(result, 0, out, 0, out.length);
        return true;
    }
}
