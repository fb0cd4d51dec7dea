/*
 * SM2 operations for card or memory implementations, plus SM3 hashing with an optional key for the
 * Z prefix and the import of an encrypted key pair into a card slot.
 */
package cfca.sadk.extend.session;

import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTKey;

import java.io.InputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * SM2密码运算(密码卡或内存实现): 签名值为r||s共64字节, 密文为C1C3C2格式
 */
public interface IExtendSM2 {

    KeyPair generateKeyPair(boolean isExport, int keyIndex, int keyUsage) throws CryptoException;

    byte[] signByHash(PrivateKey privateKey, byte[] hashValue) throws CryptoException;

    boolean verifyByHash(PublicKey publicKey, byte[] hashValue, byte[] signValue) throws CryptoException;

    /**
     * @param key 非null时计算 SM3(Z||data), null时计算 SM3(data)
     */
    byte[] sm3(GMTKey key, byte[] sourceData) throws CryptoException;

    /**
     * Stream form of the keyed or unkeyed SM3 above.
     */
    byte[] sm3(GMTKey key, InputStream sourceStream) throws CryptoException;

    byte[] encrypt(PublicKey publicKey, byte[] sourceData) throws CryptoException;

    byte[] decrypt(PrivateKey privateKey, byte[] encryptData) throws CryptoException;

    PublicKey exportSM2ProtectKey() throws CryptoException;

    /**
     * Pairs with exportSM2ProtectKey: per the card layout, the imported d is encrypted under the
     * protection key that method exports.
     */
    boolean importSM2EncryptKeyPair(int keyIndex, byte[] encryptKeyData) throws CryptoException;

    boolean idleTest() throws CryptoException;
}
