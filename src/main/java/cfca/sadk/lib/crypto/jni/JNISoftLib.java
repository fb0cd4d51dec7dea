/*
 * Implements Session in software for symmetric keys and ciphers only, through the SADK provider.
 * Every operation builds a new JCE Cipher from the mechanism's type string and adds an IV when the
 * mechanism carries a CBCParam, so the singleton holds no state between calls. The byte-array and
 * stream variants share buildCipher. The stream path feeds 64 KiB chunks through update and
 * finishes with doFinal. Asymmetric, device and idle-test operations throw
 * UnsupportedOperationException.
 */
package cfca.sadk.lib.crypto.jni;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.util.SymmetricParams;
import cfca.sadk.jcajce.provider.SADKProvider;
import cfca.sadk.lib.crypto.DeviceInfo;
import cfca.sadk.lib.crypto.Session;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 软件密码会话: 对称密钥及对称加解密(SymmetricParams映射的算法), 初始向量取自{@link CBCParam}
 */
public final class JNISoftLib implements Session {

    /**
     * Created eagerly at class load; the private constructor keeps it the only instance.
     */
    private static final JNISoftLib INSTANCE = new JNISoftLib();

    private JNISoftLib() {
    }

    public static Session INSTANCE() {
        return INSTANCE;
    }

    @Override
    public Key generateKey(Mechanism mechanism) throws PKIException {
        // Draws fresh key bytes for the mechanism type from SymmetricParams, then wraps them
        // through the keyData overload.
        return generateKey(mechanism, SymmetricParams.generateSecretKey(mechanism.getMechanismType()).symmetricKey);
    }

    @Override
    public Key generateKey(Mechanism mechanism, byte[] keyData) throws PKIException {
        // The length is not checked against the algorithm, so a wrong-sized key only fails later
        // in Cipher.init.
        if (keyData == null || keyData.length == 0) {
            throw new PKIException("JNISoftLib generateKey failure: keyData required");
        }
        // The key algorithm is the text before the first '/', e.g. AES/CBC/PKCS5Padding gives AES;
        // a type without '/' is used whole.
        return new SecretKeySpec(keyData, mechanism.getMechanismType().split("/")[0]);
    }

    @Override
    public byte[] encrypt(Mechanism mechanism, Key key, byte[] sourceData) throws PKIException {
        try {
            // Any error, including null input to doFinal, is wrapped with the mechanism in the
            // message.
            return buildCipher(Cipher.ENCRYPT_MODE, mechanism, key).doFinal(sourceData);
        } catch (Exception e) {
            throw new PKIException("JNISoftLib encrypt failure: " + mechanism, e);
        }
    }

    @Override
    public byte[] decrypt(Mechanism mechanism, Key key, byte[] encryptData) throws PKIException {
        try {
            return buildCipher(Cipher.DECRYPT_MODE, mechanism, key).doFinal(encryptData);
        } catch (Exception e) {
            throw new PKIException("JNISoftLib decrypt failure: " + mechanism, e);
        }
    }

    @Override
    public void encrypt(Mechanism mechanism, Key key, InputStream sourceStream, OutputStream out) throws PKIException {
        transform(Cipher.ENCRYPT_MODE, mechanism, key, sourceStream, out);
    }

    @Override
    public void decrypt(Mechanism mechanism, Key key, InputStream encryptStream, OutputStream out) throws PKIException {
        transform(Cipher.DECRYPT_MODE, mechanism, key, encryptStream, out);
    }

    private static void transform(int mode, Mechanism mechanism, Key key, InputStream in, OutputStream out) throws PKIException {
        try {
            // The caller owns both streams: they are neither closed nor flushed here.
            Cipher cipher = buildCipher(mode, mechanism, key);
            byte[] buffer = new byte[64 * 1024];
            int length;
            while ((length = in.read(buffer)) > 0) {
                // update returns null when the input did not complete a block, so nothing is
                // written yet.
                byte[] part = cipher.update(buffer, 0, length);
                if (part != null) {
                    out.write(part);
                }
            }
            // Emits the buffered tail and padding; in decrypt mode, bad padding or a truncated
            // stream throws here after earlier output has already been written.
            out.write(cipher.doFinal());
        } catch (Exception e) {
            throw new PKIException("JNISoftLib stream failure: " + mechanism, e);
        }
    }

    private static Cipher buildCipher(int mode, Mechanism mechanism, Key key) throws Exception {
        // The mechanism type must be a full JCE transformation that the SADK provider accepts.
        Cipher cipher = Cipher.getInstance(mechanism.getMechanismType(), SADKProvider.INSTANCE());
        Object param = mechanism.getParam();
        // Only a CBCParam supplies an IV; any other param is ignored and the cipher is initialised
        // with the key alone.
        if (param instanceof CBCParam) {
            cipher.init(mode, key, new IvParameterSpec(((CBCParam) param).getIv()));
        } else {
            cipher.init(mode, key);
        }
        return cipher;
    }

    @Override
    public Provider getProvider() {
        return SADKProvider.INSTANCE();
    }

    @Override
    public String getProviderName() {
        return SADKProvider.INSTANCE().getName();
    }

    @Override
    public boolean useJniNativeOperation() throws PKIException {
        return true;
    }

    // ------------------------------ 软件会话不提供 ------------------------------

    @Override
    public KeyPair generateKeyPair(Mechanism mechanism, int keyLength) throws PKIException {
        // These throw the unchecked UnsupportedOperationException, not PKIException, so handlers
        // that catch only PKIException will not see them.
        throw new UnsupportedOperationException("JNISoftLib#generateKeyPair");
    }

    @Override
    public byte[] signByHash(Mechanism mechanism, PrivateKey priKey, byte[] hashValue) throws PKIException {
        throw new UnsupportedOperationException("JNISoftLib#signByHash");
    }

    @Override
    public boolean verifyByHash(Mechanism mechanism, PublicKey pubKey, byte[] hashValue, byte[] signData) throws PKIException {
        throw new UnsupportedOperationException("JNISoftLib#verifyByHash");
    }

    @Override
    public byte[] sign(Mechanism mechanism, PrivateKey priKey, byte[] sourceData) throws PKIException {
        throw new UnsupportedOperationException("JNISoftLib#sign");
    }

    @Override
    public byte[] sign(Mechanism mechanism, PrivateKey priKey, InputStream sourceStream) throws PKIException {
        throw new UnsupportedOperationException("JNISoftLib#sign");
    }

    @Override
    public boolean verify(Mechanism mechanism, PublicKey pubKey, byte[] sourceData, byte[] signData) throws PKIException {
        throw new UnsupportedOperationException("JNISoftLib#verify");
    }

    @Override
    public boolean verify(Mechanism mechanism, PublicKey pubKey, InputStream sourceStream, byte[] signData) throws PKIException {
        throw new UnsupportedOperationException("JNISoftLib#verify");
    }

    @Override
    public PublicKey exportEncPublicKey() throws PKIException {
        throw new UnsupportedOperationException("JNISoftLib#exportEncPublicKey");
    }

    @Override
    public boolean importSM2KeyPair(byte[] encryptKeyData, int keyIndex) throws PKIException {
        throw new UnsupportedOperationException("JNISoftLib#importSM2KeyPair");
    }

    @Override
    public boolean checkIdleTest() throws PKIException {
        throw new UnsupportedOperationException("JNISoftLib#checkIdleTest");
    }

    @Override
    public String getDeviceName() {
        throw new UnsupportedOperationException("JNISoftLib#getDeviceName");
    }

    @Override
    public int getDeviceType() {
        throw new UnsupportedOperationException("JNISoftLib#getDeviceType");
    }

    @Override
    public DeviceInfo[] getDeviceInfos() throws PKIException {
        throw new UnsupportedOperationException("JNISoftLib#getDeviceInfos");
    }
}
