/*
 * RSA operations for card or memory implementations. signByHash and verifyByHash take DigestInfo
 * bytes, and the hashDigestInfo overloads and buildDigestInfo are declared to return bytes from
 * data or from an existing hash.
 */
package cfca.sadk.extend.session;

import cfca.sadk.algorithm.common.Mechanism;

import java.io.InputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * RSA密码运算(密码卡或内存实现); 签名验签的输入为DigestInfo
 */
public interface IExtendRSA {

    /**
     * Unlike the ECC and SM2 variants, key generation here takes a bit length, placed before the
     * key index.
     */
    KeyPair generateKeyPair(boolean isExport, int bitLength, int keyIndex, int keyUsage) throws CryptoException;

    byte[] signByHash(PrivateKey privateKey, byte[] digestInfoBytes) throws CryptoException;

    boolean verifyByHash(PublicKey publicKey, byte[] digestInfoBytes, byte[] signData) throws CryptoException;

    byte[] encrypt(PublicKey publicKey, byte[] sourceData) throws CryptoException;

    byte[] decrypt(PrivateKey privateKey, byte[] encryptData) throws CryptoException;

    byte[] hashDigestInfo(Mechanism mechanism, byte[] sourceData) throws CryptoException;

    byte[] hashDigestInfo(Mechanism mechanism, InputStream sourceStream) throws CryptoException;

    byte[] buildDigestInfo(Mechanism mechanism, byte[] hashValue) throws CryptoException;

    boolean idleTest() throws CryptoException;

    int ensureKeyIndexValid(int keyIndex) throws CryptoException;
}
