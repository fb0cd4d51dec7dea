/*
 * Implements the whole card bridge by opening one CryptoCard at construction and delegating every
 * call to it. Each method passes its arguments through unchanged and returns the card's status
 * code as is, so sizing buffers, laying out data and interpreting nonzero codes stay with the
 * caller. The CryptoInfo argument is only logged and does not choose which algorithms reach the
 * card.
 */
package cfca.sadk.extend.session.bridge.impl;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoInfo;
import cfca.sadk.extend.session.bridge.ICryptoBridge;
import cfca.sadk.lib.crypto.DeviceInfo;
import cfca.sadk.system.logging.LoggerManager;

import cryptocard.CryptoCard;

/**
 * 打开密码卡, 并将每个调用转交给它
 */
public final class CryptoBridgeImpl implements ICryptoBridge {

    /**
     * Opened once and held for the bridge's lifetime; every method uses this one handle.
     */
    private final CryptoCard card;

    public CryptoBridgeImpl(CryptoInfo cryptoInfo) throws CryptoException {
        // If opening fails, no bridge is created and the log line is not written.
        this.card = CryptoCard.open();
        LoggerManager.systemLogger.info("CryptoBridgeImpl opened card: {}", cryptoInfo);
    }

    @Override
    public DeviceInfo[] getDeviceInfos() throws CryptoException {
        // Reads the first three entries, so the card must return at least that many; the result
        // always holds exactly one DeviceInfo.
        String[] info = card.getDeviceInfo();
        return new DeviceInfo[] { new DeviceInfo(info[0], info[1], info[2]) };
    }

    @Override
    public boolean idleTest() throws CryptoException {
        // The only idleTest in ICryptoBridge, inherited from the ECC part.
        return card.idleTest();
    }

    // ---------------------------------- ECC ----------------------------------

    @Override
    public int generateKeyPairECC(int curveId, int bitLength, byte[] pubKeyData, byte[] priKeyData) {
        // Both curveId and bitLength go to the card as given; pubKeyData and priKeyData must
        // already be 140 and 74 bytes.
        return card.generateKeyPairECC(curveId, bitLength, pubKeyData, priKeyData);
    }

    @Override
    public int exportPublicKeyECC(int keyIndex, int keyUsage, byte[] pubKeyData) {
        return card.exportPublicKeyECC(keyIndex, keyUsage, pubKeyData);
    }

    @Override
    public int internalSignECC(int keyIndex, byte[] dataInput, int dataLength, byte[] signOutput) {
        // Internal operations name a card slot by keyIndex; the external ones below take packed
        // key bytes instead.
        return card.internalSignECC(keyIndex, dataInput, dataLength, signOutput);
    }

    @Override
    public int externalSignECC(int algorithm, byte[] priKeyData, byte[] dataInput, int dataLength, byte[] signOutput) {
        return card.externalSignECC(algorithm, priKeyData, dataInput, dataLength, signOutput);
    }

    @Override
    public int internalVerifyECC(int keyIndex, byte[] dataInput, int dataLength, byte[] signData) {
        // Success is signalled only by a 0 return; signData is an input, not an output.
        return card.internalVerifyECC(keyIndex, dataInput, dataLength, signData);
    }

    @Override
    public int externalVerifyECC(int algorithm, byte[] pubKeyData, byte[] dataInput, int dataLength, byte[] signData) {
        return card.externalVerifyECC(algorithm, pubKeyData, dataInput, dataLength, signData);
    }

    // ---------------------------------- SM2 ----------------------------------

    @Override
    public int generateKeyPairSM2(byte[] pubKeyData, byte[] priKeyData) {
        // The outputs land in the caller's 64-byte public and 32-byte private buffers.
        return card.generateKeyPairSM2(pubKeyData, priKeyData);
    }

    @Override
    public int exportPublicKeySM2(int keyIndex, int keyUsage, byte[] pubKeyData) {
        return card.exportPublicKeySM2(keyIndex, keyUsage, pubKeyData);
    }

    @Override
    public int exportProtectKeySM2(byte[] pubKeyData) {
        // Writes the card's protection public key into pubKeyData; importKeyPairSM2 data is
        // encrypted under that key.
        return card.exportProtectKeySM2(pubKeyData);
    }

    @Override
    public int importKeyPairSM2(int keyIndex, byte[] keyPairData) {
        return card.importKeyPairSM2(keyIndex, keyPairData);
    }

    @Override
    public int internalSignSM2(int keyIndex, byte[] hash, int hashLength, byte[] signOutput) {
        return card.internalSignSM2(keyIndex, hash, hashLength, signOutput);
    }

    @Override
    public int externalSignSM2(byte[] priKeyData, byte[] hash, int hashLength, byte[] signOutput) {
        return card.externalSignSM2(priKeyData, hash, hashLength, signOutput);
    }

    @Override
    public int externalVerifySM2(byte[] pubKeyData, byte[] hash, int hashLength, byte[] signData) {
        return card.externalVerifySM2(pubKeyData, hash, hashLength, signData);
    }

    @Override
    public int externalEncryptSM2(byte[] pubKeyData, byte[] data, int dataLength, byte[] encryptOutput) {
        // encryptOutput must hold dataLength + 96 bytes, for example 138 for a 42-byte message.
        return card.externalEncryptSM2(pubKeyData, data, dataLength, encryptOutput);
    }

    @Override
    public int internalDecryptSM2(int keyIndex, byte[] encryptData, int encryptLength, byte[] decryptOutput) {
        // Decrypts with the key in slot keyIndex; external decryption below takes the 32-byte d
        // instead.
        return card.internalDecryptSM2(keyIndex, encryptData, encryptLength, decryptOutput);
    }

    @Override
    public int externalDecryptSM2(byte[] priKeyData, byte[] encryptData, int encryptLength, byte[] decryptOutput) {
        return card.externalDecryptSM2(priKeyData, encryptData, encryptLength, decryptOutput);
    }

    // ---------------------------------- RSA ----------------------------------

    @Override
    public int generateKeyPairRSA(int bitLength, byte[] pubKeyData, byte[] priKeyData) {
        // The key buffers follow the 1028-byte and 2820-byte RSA layouts.
        return card.generateKeyPairRSA(bitLength, pubKeyData, priKeyData);
    }

    @Override
    public int exportPublicKeyRSA(int keyIndex, int keyUsage, byte[] pubKeyData) {
        return card.exportPublicKeyRSA(keyIndex, keyUsage, pubKeyData);
    }

    @Override
    public int externalPublicKeyOperationRSA(byte[] pubKeyData, byte[] in, int inLength, byte[] out) {
        // Raw modular operations only; the caller handles any padding before or after these calls.
        return card.externalPublicKeyOperationRSA(pubKeyData, in, inLength, out);
    }

    @Override
    public int externalPrivateKeyOperationRSA(byte[] priKeyData, byte[] in, int inLength, byte[] out) {
        return card.externalPrivateKeyOperationRSA(priKeyData, in, inLength, out);
    }

    @Override
    public int internalPrivateKeyOperationRSA(int keyIndex, int keyUsage, byte[] in, int inLength, byte[] out) {
        // Needs keyUsage as well as keyIndex, unlike the internal SM2 and ECC calls, which take
        // the index alone.
        return card.internalPrivateKeyOperationRSA(keyIndex, keyUsage, in, inLength, out);
    }
}
