/*
 * Card-level ECC calls. Internal variants address a key stored on the card by index, while
 * external variants take packed key data from the caller. Callers must size the output buffers to
 * the layouts above.
 */
package cfca.sadk.extend.session.bridge;

import cfca.sadk.extend.session.CryptoException;

/**
 * 密码卡ECC接口: 返回码0表示成功, 结果写入调用方的缓冲区.
 * <pre>
 * 公钥数据 140 = curveId(4)|bits(4)|X(66)|Y(66)
 * 私钥数据  74 = curveId(4)|bits(4)|D(66)
 * 签名值   132 = r(66)|s(66)
 * </pre>
 */
public interface ICryptoBridgePartECC {

    boolean idleTest() throws CryptoException;

    int generateKeyPairECC(int curveId, int bitLength, byte[] pubKeyData, byte[] priKeyData) throws CryptoException;

    int exportPublicKeyECC(int keyIndex, int keyUsage, byte[] pubKeyData) throws CryptoException;

    int internalSignECC(int keyIndex, byte[] dataInput, int dataLength, byte[] signOutput) throws CryptoException;

    int externalSignECC(int algorithm, byte[] priKeyData, byte[] dataInput, int dataLength, byte[] signOutput) throws CryptoException;

    /**
     * The result is an int status code, not a boolean; only 0 means the signature verified.
     */
    int internalVerifyECC(int keyIndex, byte[] dataInput, int dataLength, byte[] signData) throws CryptoException;

    int externalVerifyECC(int algorithm, byte[] pubKeyData, byte[] dataInput, int dataLength, byte[] signData) throws CryptoException;
}
