/*
 * Generates RSA key pairs through the SADK provider and computes the bare private-key operation
 * in^d mod n with BigInteger; no padding is added or removed.
 */
package cfca.sadk.lib.crypto.jni;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.jcajce.provider.SADKProvider;
import cfca.sadk.org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import cfca.sadk.org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;

/**
 * 本地密码套件的RSA接口: 产生密钥对, 裸私钥运算
 */
public final class JNIRSA {

    private JNIRSA() {
    }

    public static KeyPair RSAGenerateKeyPair(int bitLength) throws PKIException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", SADKProvider.INSTANCE());
            // Only the modulus size is set, so exponent and randomness follow the provider's
            // defaults; any failure is rethrown with the requested length.
            generator.initialize(bitLength);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new PKIException("JNIRSA RSAGenerateKeyPair failure: bitLength=" + bitLength, e);
        }
    }

    /**
     * 裸私钥运算 in^d mod n, 结果左补零写入out
     *
     * @param encodedKey PKCS#1 RSAPrivateKey编码
     * @param keyRef     私钥引用, null时解码encodedKey
     * @return in不小于模数或out长度不足时为false
     */
    public static boolean dowithPrivateKey(byte[] in, byte[] encodedKey, byte[] out, RSAPrivateCrtKey keyRef) throws PKIException {
        final BigInteger n;
        final BigInteger d;
        // An in-memory CRT key is used when given, otherwise encodedKey is decoded; either way
        // only n and d are taken, not the CRT factors.
        if (keyRef != null) {
            n = keyRef.getModulus();
            d = keyRef.getPrivateExponent();
        } else {
            RSAPrivateKey key = RSAPrivateKey.getInstance(encodedKey);
            n = key.getModulus();
            d = key.getPrivateExponent();
        }
        BigInteger input = new BigInteger(1, in);
        // out must hold the whole modulus: a 2048-bit n needs at least 256 bytes.
        if (input.compareTo(n) >= 0 || out.length < (n.bitLength() + 7) / 8) {
            return false;
        }
        // Left-pads the result to out.length, e.g. a 250-byte value in a 256-byte out gets 6
        // leading zeros.
        byte[] result = BigIntegers.asUnsignedByteArray(out.length, input.modPow(d, n));
        System.arraycopy(result, 0, out, 0, out.length);
        return true;
    }
}
