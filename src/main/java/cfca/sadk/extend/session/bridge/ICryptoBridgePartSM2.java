/*
 * Card-level SM2 calls. The 96 extra ciphertext bytes are the 32-byte X, Y and C3 fields, so a
 * 10-byte message encrypts to 106 bytes. An import exports the protection public key, encrypts d
 * under it, then loads the 192-byte pair into a slot.
 */
package cfca.sadk.extend.session.bridge;

import cfca.sadk.extend.session.CryptoException;

/**
 * 密码卡SM2接口: 返回码0表示成功, 结果写入调用方的缓冲区.
 * <pre>
 * 公钥数据 64 = X(32)|Y(32), 私钥数据 32 = d, 签名值 64 = r|s, 密文 = X|Y|C3|C2 (明文长度+96)
 * 导入的密钥对 192 = 保护密钥加密的d(128)|X|Y(64)
 * </pre>
 */
public interface ICryptoBridgePartSM2 {

    int generateKeyPairSM2(byte[] pubKeyData, byte[] priKeyData) throws CryptoException;

    int exportPublicKeySM2(int keyIndex, int keyUsage, byte[] pubKeyData) throws CryptoException;

    int exportProtectKeySM2(byte[] pubKeyData) throws CryptoException;

    int importKeyPairSM2(int keyIndex, byte[] keyPairData) throws CryptoException;

    int internalSignSM2(int keyIndex, byte[] hash, int hashLength, byte[] signOutput) throws CryptoException;

    int externalSignSM2(byte[] priKeyData, byte[] hash, int hashLength, byte[] signOutput) throws CryptoException;

    /**
     * There is no internal verify; verification always takes explicit public key data.
     */
    int externalVerifySM2(byte[] pubKeyData, byte[] hash, int hashLength, byte[] signData) throws CryptoException;

    int externalEncryptSM2(byte[] pubKeyData, byte[] data, int dataLength, byte[] encryptOutput) throws CryptoException;

    int internalDecryptSM2(int keyIndex, byte[] encryptData, int encryptLength, byte[] decryptOutput) throws CryptoException;

    int externalDecryptSM2(byte[] priKeyData, byte[] encryptData, int encryptLength, byte[] decryptOutput) throws CryptoException;
}
