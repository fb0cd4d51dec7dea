/*
 * Declares what a cryptographic session offers: symmetric keys and key pairs, signatures over
 * hashes or source data, byte-array and stream encryption, device key export and import, and
 * provider and device queries. Every method except the provider, device-name and device-type
 * getters declares PKIException. JNISoftLib implements the symmetric part and throws
 * UnsupportedOperationException for the rest.
 */
package cfca.sadk.lib.crypto;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;

/**
 * 密码会话: 密钥, 签名验签, 加密解密
 */
public interface Session {

    Key generateKey(Mechanism mechanism) throws PKIException;

    /**
     * JNISoftLib rejects null or empty keyData and names the key after the part of the mechanism
     * type before the first slash.
     */
    Key generateKey(Mechanism mechanism, byte[] keyData) throws PKIException;

    KeyPair generateKeyPair(Mechanism mechanism, int keyLength) throws PKIException;

    byte[] signByHash(Mechanism mechanism, PrivateKey priKey, byte[] hashValue) throws PKIException;

    boolean verifyByHash(Mechanism mechanism, PublicKey pubKey, byte[] hashValue, byte[] signData) throws PKIException;

    byte[] sign(Mechanism mechanism, PrivateKey priKey, byte[] sourceData) throws PKIException;

    byte[] sign(Mechanism mechanism, PrivateKey priKey, InputStream sourceStream) throws PKIException;

    boolean verify(Mechanism mechanism, PublicKey pubKey, byte[] sourceData, byte[] signData) throws PKIException;

    boolean verify(Mechanism mechanism, PublicKey pubKey, InputStream sourceStream, byte[] signData) throws PKIException;

    byte[] encrypt(Mechanism mechanism, Key key, byte[] sourceData) throws PKIException;

    byte[] decrypt(Mechanism mechanism, Key key, byte[] encryptData) throws PKIException;

    /**
     * Stream variants write their result to out; JNISoftLib neither closes nor flushes either
     * stream.
     */
    void encrypt(Mechanism mechanism, Key key, InputStream sourceStream, OutputStream out) throws PKIException;

    void decrypt(Mechanism mechanism, Key key, InputStream encryptStream, OutputStream out) throws PKIException;

    PublicKey exportEncPublicKey() throws PKIException;

    /**
     * The key data comes before the index here, the reverse of IExtendSM2.importSM2EncryptKeyPair.
     */
    boolean importSM2KeyPair(byte[] encryptKeyData, int keyIndex) throws PKIException;

    boolean checkIdleTest() throws PKIException;

    Provider getProvider();

    String getProviderName();

    String getDeviceName();

    int getDeviceType();

    /**
     * JNISoftLib answers true.
     */
    boolean useJniNativeOperation() throws PKIException;

    DeviceInfo[] getDeviceInfos() throws PKIException;
}
