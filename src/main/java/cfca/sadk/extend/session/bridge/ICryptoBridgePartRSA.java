/*
 * Raw RSA primitives on the card. Each 512-byte field fits a modulus of up to 4096 bits, and
 * internal calls use a stored key by index and usage instead of key data.
 */
package cfca.sadk.extend.session.bridge;

import cfca.sadk.extend.session.CryptoException;

/**
 * 密码卡RSA接口(裸运算, 填充由调用方完成): 返回码0表示成功, 结果写入调用方的缓冲区.
 * <pre>
 * 公钥数据 1028 = bits(4)|n(512)|e(512)
 * 私钥数据 2820 = bits(4)|n(512)|e(512)|d(512)|p(256)|q(256)|dp(256)|dq(256)|qinv(256)
 * </pre>
 */
public interface ICryptoBridgePartRSA {

    int generateKeyPairRSA(int bitLength, byte[] pubKeyData, byte[] priKeyData) throws CryptoException;

    int exportPublicKeyRSA(int keyIndex, int keyUsage, byte[] pubKeyData) throws CryptoException;

    int externalPublicKeyOperationRSA(byte[] pubKeyData, byte[] in, int inLength, byte[] out) throws CryptoException;

    int externalPrivateKeyOperationRSA(byte[] priKeyData, byte[] in, int inLength, byte[] out) throws CryptoException;

    /**
     * Only the private operation has an internal form; public operations always take explicit key
     * data.
     */
    int internalPrivateKeyOperationRSA(int keyIndex, int keyUsage, byte[] in, int inLength, byte[] out) throws CryptoException;
}
