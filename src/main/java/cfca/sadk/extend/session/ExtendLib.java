/*
 * Implements Session as one shared instance that sends SM2, RSA and ECC key-pair, sign, verify and
 * asymmetric encrypt or decrypt work to card handlers, and everything else to the JNI soft
 * library. A config file becomes a CryptoInfo, which decides for each algorithm whether a real
 * card class on a shared ICryptoBridge or a dummy instance is used. Each public operation logs its
 * start, picks a branch by mechanism through ExtendLibHelper, checks lengths and formats around
 * the card call, wraps any Throwable in PKIException, and then compares elapsed time with
 * warningTimeThreshold. SM2 signatures are reduced to raw 64-byte R||S before verification. SM2
 * cipher text in ASN.1 or C1C2C3 form is turned into C1C3C2 before decryption.
 */
package cfca.sadk.extend.session;

import cfca.sadk.algorithm.common.GenKeyAttribute;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.extend.session.bridge.ICryptoBridge;
import cfca.sadk.extend.session.bridge.impl.CryptoBridgeImpl;
import cfca.sadk.extend.session.bridge.impl.ecc.ECCCard;
import cfca.sadk.extend.session.bridge.impl.ecc.ECCCardDummy;
import cfca.sadk.extend.session.bridge.impl.rsa.RSACard;
import cfca.sadk.extend.session.bridge.impl.rsa.RSACardDummy;
import cfca.sadk.extend.session.bridge.impl.sm2.SM2Card;
import cfca.sadk.extend.session.bridge.impl.sm2.SM2CardDummy;
import cfca.sadk.extend.session.util.DataHelper;
import cfca.sadk.lib.crypto.DeviceInfo;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.jni.JNISoftLib;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Cipher;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTKey;
import cfca.sadk.org.bouncycastle.util.BigIntegers;
import cfca.sadk.system.CompatibleAlgorithm;
import cfca.sadk.system.CompatibleConfig;
import cfca.sadk.system.FileHelper;
import cfca.sadk.system.SADKDebugger;
import cfca.sadk.system.logging.LoggerManager;

import cryptokit.jni.JNIInit;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public class ExtendLib implements Session {

    /**
     * Upper bound on plain text for SM2 stream encryption; readSM2PlainData refuses longer
     * streams. The byte-array encrypt does not consult this value.
     */
    private static final int SM2_MAX_PLAIN_LENGTH = 4096;
    /**
     * Upper bound on SM2 cipher text read by readSM2CipherData for stream decryption.
     */
    private static final int SM2_MAX_CIPHER_LENGTH = 8320;
    /**
     * Used two ways: as the shortest SM2 cipher text accepted before decryption, and as the exact
     * number of bytes by which card cipher text must exceed its plain text. For example, 16 plain
     * bytes must give 112 cipher bytes.
     */
    private static final int SM2_MIN_CIPHER_LENGTH = 96;
    /**
     * Length of a raw SM2 signature: R takes the first 32 bytes and S the last 32, each unsigned
     * big-endian.
     */
    private static final int SM2_SIGN_RAW_LENGTH = 64;
    /**
     * Required length of every SM3 digest passed to, or returned by, the SM2 card handler.
     */
    private static final int SM3_HASH_LENGTH = 32;

    /**
     * Bridge to the card device; null when CryptoInfo disables the card, in which case
     * getDeviceInfos returns null.
     */
    private final ICryptoBridge cryptoAPI;
    /**
     * Each handler is either a real card class built on cryptoAPI or a dummy singleton. It is
     * chosen once in the constructor and never reassigned.
     */
    private final IExtendSM2 sm2Card;
    private final IExtendRSA rsaCard;
    private final IExtendECC eccCard;
    /**
     * JNI soft library used for symmetric key generation, for the provider, and for encrypt or
     * decrypt mechanisms that no card branch handles.
     */
    private final Session softLib;
    /**
     * In milliseconds. Any operation taking strictly longer logs a warning on timeoutLogger
     * instead of an info line; a cost equal to the threshold still logs info.
     */
    private final long warningTimeThreshold;

    /**
     * Volatile so that the double-checked locking in getSingleton publishes a fully built instance
     * to other threads.
     */
    private static volatile ExtendLib SINGLETON = null;

    /**
     * Initialises OpenSSL through JNI and parses the config file on every call, but the parsed
     * CryptoInfo is used only when no instance exists yet. Later calls get the existing instance
     * whatever path they pass. Any failure, including Errors, is logged with the path and rethrown
     * as PKIException.
     */
    public static Session getSingleton(String cryptoInfoFilePath) throws PKIException {
        try {
            JNIInit.initOpenSSL();
            return getSingleton(CryptoInfoFactory.buildWithConfigFile(cryptoInfoFilePath));
        } catch (CryptoException e) {
            LoggerManager.exceptionLogger.error("ExtendLib build session instance failure: {}", cryptoInfoFilePath, e);
            throw new PKIException("ExtendLib build session instance failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("ExtendLib build session instance failure: {}", cryptoInfoFilePath, e);
            throw new PKIException("ExtendLib build session instance failure", e);
        }
    }

    /**
     * The unsynchronised first read keeps later calls lock-free. The second read inside the lock
     * stops two threads that both saw null from building two instances. If the constructor throws,
     * SINGLETON stays null and the next call tries again.
     */
    private static Session getSingleton(CryptoInfo cryptoInfo) throws PKIException {
        if (SINGLETON == null) {
            synchronized (ExtendLib.class) {
                if (SINGLETON == null) {
                    // Debugger setup runs only when an instance is actually being built.
                    SADKDebugger.setDebugger();
                    ExtendLib manager = new ExtendLib(cryptoInfo);
                    LoggerManager.systemLogger.info("ExtendLib build session instance {}", manager);
                    // Assigned only after construction and logging finish, so readers of the
                    // volatile field never see a half-built object.
                    SINGLETON = manager;
                }
            }
        }
        return SINGLETON;
    }

    private ExtendLib(CryptoInfo cryptoInfo) throws PKIException {
        LoggerManager.systemLogger.info("ExtendLib beginning: {}", cryptoInfo);
        // A null CryptoInfo falls back to the factory default instead of failing.
        CryptoInfo cardInfo = cryptoInfo == null ? CryptoInfoFactory.buildDefaultCryptoInfo() : cryptoInfo;
        try {
            // The bridge is built first because each enabled card constructor below receives it.
            // When the card as a whole is disabled, that argument is null.
            this.cryptoAPI = cardInfo.isEnableCard() ? new CryptoBridgeImpl(cardInfo) : null;
            // A disabled algorithm gets a dummy singleton rather than null, so the operation
            // methods call their handler without a null check.
            this.sm2Card = cardInfo.isEnableSM2Card() ? new SM2Card(this.cryptoAPI) : SM2CardDummy.Dummy.INSTANCE;
            this.rsaCard = cardInfo.isEnableRSACard() ? new RSACard(this.cryptoAPI) : RSACardDummy.Dummy.INSTANCE;
            this.eccCard = cardInfo.isEnableECCCard() ? new ECCCard(this.cryptoAPI) : ECCCardDummy.Dummy.INSTANCE;
            this.warningTimeThreshold = cardInfo.getWarningLongTimeThreshold();
            // Only CryptoException is caught and wrapped here. Other exceptions from these
            // builders propagate to getSingleton, whose catch of Throwable wraps them.
            this.softLib = JNISoftLib.INSTANCE();
        } catch (CryptoException e) {
            LoggerManager.exceptionLogger.error("ExtendLib build failure: {}", cardInfo, e);
            throw new PKIException("ExtendLib build failure", e);
        }
    }

    /**
     * Symmetric key generation goes straight to the soft library, with no logging or timing.
     */
    @Override
    public final Key generateKey(Mechanism mechanism) throws PKIException {
        return this.softLib.generateKey(mechanism);
    }

    /**
     * Same delegation, with caller-supplied key bytes.
     */
    @Override
    public final Key generateKey(Mechanism mechanism, byte[] keyData) throws PKIException {
        return this.softLib.generateKey(mechanism, keyData);
    }

    /**
     * Generates a key pair on the handler chosen by mechanism, testing SM2, then ECC, then RSA;
     * any other mechanism fails. keyLength reaches only the RSA handler.
     */
    @Override
    public final KeyPair generateKeyPair(Mechanism mechanism, int keyLength) throws PKIException {
        // The start time is taken before the first log line, so the measured cost includes that
        // logging.
        final long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("generateKeyPair beginning: mechanism={},keyLength={}", mechanism, keyLength);

        KeyPair keypair = null;
        final boolean isExport;
        final int keyIndex;
        final int keyUsage;

        // A GenKeyAttribute parameter supplies exportability, key slot index and usage. A null or
        // any other parameter gives the defaults: exportable, index -1, usage 0.
        Object param = mechanism.getParam();
        if (param == null) {
            isExport = true;
            keyIndex = -1;
            keyUsage = 0;
        } else if (param instanceof GenKeyAttribute) {
            GenKeyAttribute attr = (GenKeyAttribute) param;
            isExport = attr.isExport;
            keyIndex = attr.keyNum;
            keyUsage = attr.keyUsage;
        } else {
            isExport = true;
            keyIndex = -1;
            keyUsage = 0;
        }
        try {
            // SM2 is tested before ECC, so a mechanism that both helper checks accept is handled
            // as SM2.
            if (ExtendLibHelper.isSM2Type(mechanism)) {
                keypair = this.sm2Card.generateKeyPair(isExport, keyIndex, keyUsage);
            } else if (ExtendLibHelper.isECCType(mechanism)) {
                // With no curve name, NIST P-256 is used. A named curve must be resolved by
                // findECCCurveId and accepted by isCardSupport, or the call fails before reaching
                // the card.
                String curveName = mechanism.getCurveName();
                ECCCurveId curveId = null;
                if (curveName == null) {
                    curveId = ECCCurveId.NIST_P256;
                } else {
                    curveId = ECCCurveId.findECCCurveId(curveName);
                    if (!ECCCurveId.isCardSupport(curveId)) {
                        // Thrown inside the try, so the caller receives it as the cause of a
                        // second PKIException with the message generateKeyPair failure.
                        throw new PKIException("ExtendLib do not support: curveName->" + curveName);
                    }
                }
                keypair = this.eccCard.generateKeyPair(isExport, keyIndex, keyUsage, curveId.getCurveId());
            } else if (ExtendLibHelper.isRSAType(mechanism)) {
                // The only branch that uses keyLength.
                keypair = this.rsaCard.generateKeyPair(isExport, keyLength, keyIndex, keyUsage);
            } else {
                throw new PKIException("generateKeyPair failure: invalid mechanism=" + mechanism);
            }
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("generateKeyPair mechanism={},isExport={},keyLength={},keyIndex={},keyUsage={}",
                    mechanism, isExport, keyLength, keyIndex, keyUsage, e);
            throw new PKIException("generateKeyPair failure", e);
        }
        // The comparison is strictly greater than. With a threshold of 1000, a 1000 ms call logs
        // info and a 1001 ms call logs a warning.
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > this.warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("generateKeyPair finished, costTime={}", costTime);
        } else {
            LoggerManager.systemLogger.info("generateKeyPair accomplished, costTime={}", costTime);
        }
        return keypair;
    }

    /**
     * Signs a hash the caller has already computed. SM2 and ECC are tested first, and every other
     * mechanism is treated as RSA: buildDigestInfo combines mechanism and hash into the bytes the
     * RSA handler actually signs.
     */
    @Override
    public final byte[] signByHash(Mechanism mechanism, PrivateKey priKey, byte[] hashValue) throws PKIException {
        final long strTime = System.currentTimeMillis();
        // The hash dump is built only when info logging is on, which saves its cost otherwise.
        if (LoggerManager.systemLogger.isInfoEnabled()) {
            LoggerManager.systemLogger.info("signByHash beginning: mechanism={},hashValue={}", mechanism,
                    DataHelper.dump4KPartData(hashValue));
        }
        byte[] signData = null;

        try {
            if (ExtendLibHelper.isSM2SignType(mechanism)) {
                // SM2 input must be exactly 32 bytes and the card output exactly 64 raw bytes. Any
                // other length raises CryptoException, which the catch below turns into
                // PKIException.
                byte[] sm3HashValue = this.confirmSM3HashValueLength(hashValue);
                signData = this.confirmSM2SignValueLength(this.sm2Card.signByHash(priKey, sm3HashValue));
            } else if (ExtendLibHelper.isECCSignType(mechanism)) {
                // ECC hash and signature pass through with no length or format checks in either
                // direction.
                signData = this.eccCard.signByHash(priKey, hashValue);
            } else {
                byte[] digestInfoBytes = this.rsaCard.buildDigestInfo(mechanism, hashValue);
                signData = this.rsaCard.signByHash(priKey, digestInfoBytes);
            }
        } catch (Throwable e) {
            // No Throwable is passed as the last argument of this log call, so the cause is kept
            // only inside the thrown PKIException and not in the log.
            LoggerManager.exceptionLogger.error("signByHash failure: mechanism={},hashValue={}", mechanism,
                    DataHelper.dump4KPartData(hashValue));
            throw new PKIException("signByHash failure", e);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > this.warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("signByHash finished,mechanism={},hashValue={}, costTime={}", mechanism,
                    DataHelper.dump4KPartData(hashValue), costTime);
        } else {
            LoggerManager.systemLogger.info("signByHash accomplished, costTime={}", costTime);
        }
        return signData;
    }

    /**
     * Verifies against a precomputed hash, with the same branch order as signByHash. For SM2 the
     * signature may be raw 64 bytes or ASN.1 DER; confirmSM2SignWithRawRS reduces it to raw R||S
     * before the card sees it.
     */
    @Override
    public final boolean verifyByHash(Mechanism mechanism, PublicKey pubKey, byte[] hashValue, byte[] signData) throws PKIException {
        final long strTime = System.currentTimeMillis();
        if (LoggerManager.systemLogger.isInfoEnabled()) {
            LoggerManager.systemLogger.info("verifyByHash beginning: mechanism={},hashValue={}", mechanism,
                    DataHelper.dump4KPartData(hashValue));
        }
        boolean verifyResult;
        try {
            if (ExtendLibHelper.isSM2SignType(mechanism)) {
                byte[] sm3HashValue = this.confirmSM3HashValueLength(hashValue);
                // The hash is checked before the signature, so when both are bad the hash error is
                // the one reported.
                byte[] sm2SignValue = this.confirmSM2SignWithRawRS(signData);
                verifyResult = this.sm2Card.verifyByHash(pubKey, sm3HashValue, sm2SignValue);
            } else if (ExtendLibHelper.isECCSignType(mechanism)) {
                verifyResult = this.eccCard.verifyByHash(pubKey, hashValue, signData);
            } else {
                byte[] digestInfoBytes = this.rsaCard.buildDigestInfo(mechanism, hashValue);
                verifyResult = this.rsaCard.verifyByHash(pubKey, digestInfoBytes, signData);
            }
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("verifyByHash failure: mechanism={},hashValue={},signData={}", mechanism,
                    DataHelper.dump4KPartData(hashValue), DataHelper.dump4KPartData(signData));
            throw new PKIException("verifyByHash failure", e);
        }
        // A false result is logged at error level but is returned, not thrown; only exceptions
        // become PKIException.
        if (!verifyResult) {
            LoggerManager.timeoutLogger.error(
                    "verifyByHash failure,mechanism={},hashValue={},signData={},verifyResult={} ", mechanism,
                    DataHelper.dump4KPartData(hashValue), DataHelper.dump4KPartData(signData), verifyResult);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > this.warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("verifyByHash finished,mechanism={},hashValue={},signData={}, costTime={}",
                    mechanism, DataHelper.dump4KPartData(hashValue), DataHelper.dump4KPartData(signData), costTime);
        } else {
            LoggerManager.systemLogger.info("verifyByHash accomplished, costTime={},verifyResult={}", costTime, verifyResult);
        }
        return verifyResult;
    }

    /**
     * Hashes and signs a byte array. Unlike signByHash, RSA is tested second and ECC is the
     * fallback, so any mechanism that is neither SM2 nor RSA goes to the ECC handler.
     */
    @Override
    public final byte[] sign(Mechanism mechanism, PrivateKey priKey, byte[] sourceData) throws PKIException {
        // Computed only for the log lines.
        final int sourceDataLength = DataHelper.dataLength(sourceData);
        final long strTime = System.currentTimeMillis();
        if (LoggerManager.systemLogger.isInfoEnabled()) {
            LoggerManager.systemLogger.info("signMessage beginning: mechanism={},sourceDataLength={}", mechanism,
                    sourceDataLength);
        }
        byte[] signData = null;
        try {
            if (ExtendLibHelper.isSM2SignType(mechanism)) {
                // The key is converted to GMTKey first because sm3 takes the key as input. The
                // same converted object then signs, so hashing and signing use one key.
                GMTKey cardKey = this.buildSM2PrivateKey(priKey);
                byte[] sm3HashValue = this.confirmSM3HashValueLength(this.sm2Card.sm3(cardKey, sourceData));
                signData = this.confirmSM2SignValueLength(this.sm2Card.signByHash((PrivateKey) cardKey, sm3HashValue));
            } else if (ExtendLibHelper.isRSASignType(mechanism)) {
                // hashDigestInfo turns the raw data into the bytes that the RSA handler signs, in
                // one call, instead of the caller supplying a digest.
                byte[] digestInfoBytes = this.rsaCard.hashDigestInfo(mechanism, sourceData);
                signData = this.rsaCard.signByHash(priKey, digestInfoBytes);
            } else {
                // Fallback branch: every mechanism that is not SM2 or RSA reaches the ECC hash.
                byte[] hashValue = this.eccCard.hash(mechanism, sourceData);
                signData = this.eccCard.signByHash(priKey, hashValue);
            }
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("signMessage failure: mechanism={},sourceDataLength={}", mechanism,
                    sourceDataLength);
            throw new PKIException("sign failure", e);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > this.warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("signMessage finished,mechanism={},sourceDataLength={}, costTime={}",
                    mechanism, sourceDataLength, costTime);
        } else {
            LoggerManager.systemLogger.info("signMessage accomplished, costTime={}", costTime);
        }
        return signData;
    }

    /**
     * Stream variant of sign with the same branch order. Each handler receives the stream itself,
     * and no copy of the stream is made in this method.
     */
    @Override
    public final byte[] sign(Mechanism mechanism, PrivateKey priKey, InputStream sourceStream) throws PKIException {
        final int sourceStreamLength = DataHelper.dataLength(sourceStream);
        final long strTime = System.currentTimeMillis();
        if (LoggerManager.systemLogger.isInfoEnabled()) {
            LoggerManager.systemLogger.info("signStream beginning: mechanism={},sourceStreamLength={}", mechanism,
                    sourceStreamLength);
        }
        byte[] signData = null;
        try {
            if (ExtendLibHelper.isSM2SignType(mechanism)) {
                GMTKey cardKey = this.buildSM2PrivateKey(priKey);
                byte[] sm3HashValue = this.confirmSM3HashValueLength(this.sm2Card.sm3(cardKey, sourceStream));
                signData = this.confirmSM2SignValueLength(this.sm2Card.signByHash((PrivateKey) cardKey, sm3HashValue));
            } else if (ExtendLibHelper.isRSASignType(mechanism)) {
                byte[] digestInfoBytes = this.rsaCard.hashDigestInfo(mechanism, sourceStream);
                signData = this.rsaCard.signByHash(priKey, digestInfoBytes);
            } else {
                byte[] hashValue = this.eccCard.hash(mechanism, sourceStream);
                signData = this.eccCard.signByHash(priKey, hashValue);
            }
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("signStream failure: mechanism={},sourceStreamLength={}", mechanism,
                    sourceStreamLength);
            throw new PKIException("signStream failure", e);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > this.warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("signStream finished,mechanism={},sourceStreamLength={}, costTime={}",
                    mechanism, sourceStreamLength, costTime);
        } else {
            LoggerManager.systemLogger.info("signStream accomplished, costTime={}", costTime);
        }
        return signData;
    }

    /**
     * Hashes a byte array and verifies it. The order is SM2, then ECC, with RSA as the fallback,
     * unlike sign, whose fallback is ECC.
     */
    @Override
    public final boolean verify(Mechanism mechanism, PublicKey pubKey, byte[] sourceData, byte[] signData) throws PKIException {
        final int sourceDataLength = DataHelper.dataLength(sourceData);
        final long strTime = System.currentTimeMillis();
        if (LoggerManager.systemLogger.isInfoEnabled()) {
            LoggerManager.systemLogger.info("verifyMessage beginning: mechanism={},sourceDataLength={}", mechanism,
                    sourceDataLength);
        }
        boolean verifyResult;
        try {
            if (ExtendLibHelper.isSM2SignType(mechanism)) {
                GMTKey cardKey = this.buildSM2PublicKey(pubKey);
                // The signature is converted before any hashing, so a malformed signature fails
                // without a card hash being computed.
                byte[] sm2SignValue = this.confirmSM2SignWithRawRS(signData);
                byte[] sm3HashValue = this.confirmSM3HashValueLength(this.sm2Card.sm3(cardKey, sourceData));
                verifyResult = this.sm2Card.verifyByHash((PublicKey) cardKey, sm3HashValue, sm2SignValue);
                // When the compatibility switch is on and the first check fails, the data is
                // hashed again with a null key in place of the public key and verified once more.
                // A signature that is valid under either hash is accepted.
                if (CompatibleAlgorithm.isCompatibleSM2WithoutZ() && !verifyResult) {
                    byte[] sm3HashWithoutZ = this.confirmSM3HashValueLength(this.sm2Card.sm3(null, sourceData));
                    verifyResult = this.sm2Card.verifyByHash(pubKey, sm3HashWithoutZ, sm2SignValue);
                }
            } else if (ExtendLibHelper.isECCSignType(mechanism)) {
                // The ECC handler hashes the data, then the signature is checked against that hash
                // unchanged.
                byte[] hashValue = this.eccCard.hash(mechanism, sourceData);
                verifyResult = this.eccCard.verifyByHash(pubKey, hashValue, signData);
            } else {
                byte[] digestInfoBytes = this.rsaCard.hashDigestInfo(mechanism, sourceData);
                verifyResult = this.rsaCard.verifyByHash(pubKey, digestInfoBytes, signData);
            }
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("verifyMessage failure: mechanism={},sourceDataLength={},signData={}",
                    mechanism, sourceDataLength, DataHelper.dump4KPartData(signData));
            throw new PKIException("verifyMessage failure", e);
        }
        if (!verifyResult) {
            LoggerManager.timeoutLogger.error(
                    "verifyMessage failure,mechanism={},sourceDataLength={},signData={},verifyResult={}", mechanism,
                    sourceDataLength, DataHelper.dump4KPartData(signData), verifyResult);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > this.warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
                    "verifyMessage finished,mechanism={},sourceDataLength={},signData={}, costTime={}", mechanism,
                    sourceDataLength, DataHelper.dump4KPartData(signData), costTime);
        } else {
            LoggerManager.systemLogger.info("verifyMessage accomplished, costTime={}", costTime);
        }
        return verifyResult;
    }

    @Override
    public final boolean verify(Mechanism mechanism, PublicKey pubKey, InputStream sourceStream, byte[] signData) throws PKIException {
        final int sourceStreamLength = DataHelper.dataLength(sourceStream);
        final long strTime = System.currentTimeMillis();
        if (LoggerManager.systemLogger.isInfoEnabled()) {
            LoggerManager.systemLogger.info("verifyStream beginning: mechanism={},sourceStreamLength={}", mechanism,
                    sourceStreamLength);
        }
        boolean verifyResult;
        try {
            if (ExtendLibHelper.isSM2SignType(mechanism)) {
                GMTKey cardKey = this.buildSM2PublicKey(pubKey);
                byte[] sm2SignValue = this.confirmSM2SignWithRawRS(signData);
                // The data is read once, so that the retry without Z hashes the same data again.
                byte[] sourceData = FileHelper.read(sourceStream);
                byte[] sm3HashValue = this.confirmSM3HashValueLength(this.sm2Card.sm3(cardKey, sourceData));
                verifyResult = this.sm2Card.verifyByHash((PublicKey) cardKey, sm3HashValue, sm2SignValue);
                if (CompatibleAlgorithm.isCompatibleSM2WithoutZ() && !verifyResult) {
                    byte[] sm3HashWithoutZ = this.confirmSM3HashValueLength(this.sm2Card.sm3(null, sourceData));
                    verifyResult = this.sm2Card.verifyByHash(pubKey, sm3HashWithoutZ, sm2SignValue);
                }
            } else if (ExtendLibHelper.isECCSignType(mechanism)) {
                byte[] hashValue = this.eccCard.hash(mechanism, sourceStream);
                verifyResult = this.eccCard.verifyByHash(pubKey, hashValue, signData);
            } else {
                byte[] digestInfoBytes = this.rsaCard.hashDigestInfo(mechanism, sourceStream);
                verifyResult = this.rsaCard.verifyByHash(pubKey, digestInfoBytes, signData);
            }
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("verifyStream failure: mechanism={},sourceStreamLength={},signData={}",
                    mechanism, sourceStreamLength, DataHelper.dump4KPartData(signData));
            throw new PKIException("verifyStream failure", e);
        }
        if (!verifyResult) {
            LoggerManager.timeoutLogger.error(
                    "verifyStream failure,mechanism={},sourceStreamLength={},signData={},verifyResult={}", mechanism,
                    sourceStreamLength, DataHelper.dump4KPartData(signData), verifyResult);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > this.warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("verifyStream finished,mechanism={},sourceStreamLength={},signData={}, costTime={}",
                    mechanism, sourceStreamLength, DataHelper.dump4KPartData(signData), costTime);
        } else {
            LoggerManager.systemLogger.info("verifyStream accomplished, costTime={}", costTime);
        }
        return verifyResult;
    }

    /**
     * 构建私钥cardKey
     *
     * @param priKey priKey
     * @return GMTKey
     * @throws CryptoException e
     */
    private GMTKey buildSM2PrivateKey(PrivateKey priKey) throws CryptoException {
        // The null check comes first, so a missing key gives this CryptoException rather than
        // failing inside getEncoded. A GMTKey is used as it is; any other PrivateKey is rebuilt
        // from its encoded bytes, which must parse as an SM2 private key.
        if (priKey == null) {
            throw new CryptoException("buildSM2PrivateKey failed: priKey is null");
        }
        GMTKey cardKey = null;
        if (priKey instanceof GMTKey) {
            cardKey = (GMTKey) priKey;
        } else {
            try {
                cardKey = new SM2PrivateKey(priKey.getEncoded());
            } catch (Exception e) {
                throw new CryptoException("buildSM2PrivateKey failed: encoding is invalid SM2PrivateKey", e);
            }
        }
        return cardKey;
    }

    /**
     * 构建公钥cardkey
     *
     * @param pubKey pubKey
     * @return GMTKey
     * @throws CryptoException e
     */
    private GMTKey buildSM2PublicKey(PublicKey pubKey) throws CryptoException {
        // The same conversion for public keys: GMTKey instances are reused, and others are parsed
        // from getEncoded, with a parse failure wrapped in CryptoException.
        if (pubKey == null) {
            throw new CryptoException("buildSM2PublicKey failed with pubKey is null");
        }
        GMTKey cardKey = null;
        if (pubKey instanceof GMTKey) {
            cardKey = (GMTKey) pubKey;
        } else {
            try {
                cardKey = new SM2PublicKey(pubKey.getEncoded());
            } catch (Exception e) {
                throw new CryptoException("buildSM2PublicKey failed: encoding is invalid SM2PublicKey", e);
            }
        }
        return cardKey;
    }

    /**
     * Encrypts a byte array. SM2 takes any PublicKey and returns cipher text re-encoded to the
     * configured output format. RSA needs an RSAPublicKey, ECC is refused, and every other
     * mechanism goes to the soft library.
     */
    @Override
    public final byte[] encrypt(Mechanism mechanism, Key key, byte[] sourceData) throws PKIException {
        final int sourceDataLength = DataHelper.dataLength(sourceData);
        final long strTime = System.currentTimeMillis();
        if (LoggerManager.systemLogger.isInfoEnabled()) {
            LoggerManager.systemLogger.info("encryptMessage beginning: mechanism={},sourceDataLength={}", mechanism,
                    sourceDataLength);
        }
        byte[] encryptData = null;
        try {
            if (ExtendLibHelper.isSM2EncryptType(mechanism)) {
                // Key type checks throw inside the try, so callers see them wrapped as the cause
                // of encryptMessage failure.
                if (!(key instanceof PublicKey)) {
                    throw new PKIException("encryptMessage failure: required PublicKey");
                }
                // The plain text is passed along so that confirmSM2EncryptDataLength can check
                // that the card added exactly 96 bytes. It also refuses empty input.
                encryptData = this.confirmSM2EncryptDataLength(this.sm2Card.encrypt((PublicKey) key, sourceData), sourceData);
            } else if (ExtendLibHelper.isRSAEncryptType(mechanism)) {
                if (!(key instanceof RSAPublicKey)) {
                    throw new PKIException("encryptMessage failure: required RSAPublicKey");
                }
                encryptData = this.rsaCard.encrypt((RSAPublicKey) key, sourceData);
            } else if (ExtendLibHelper.isECCEncryptType(mechanism)) {
                throw new PKIException("encryptMessage failure: do not support ECC");
            } else {
                encryptData = this.softLib.encrypt(mechanism, key, sourceData);
            }
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("encryptMessage failure: mechanism={},sourceDataLength={}", mechanism,
                    sourceDataLength);
            throw new PKIException("encryptMessage failure", e);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > this.warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("encryptMessage finished,mechanism={},sourceDataLength={},costTime={}",
                    mechanism, sourceDataLength, costTime);
        } else {
            LoggerManager.systemLogger.info("encryptMessage accomplished, costTime={}", costTime);
        }
        return encryptData;
    }

    /**
     * Decrypts a byte array. Branching and key type checks mirror encrypt, with private key types.
     * SM2 goes through trySM2Decrypt, which accepts ASN.1, raw C1C3C2 and raw C1C2C3 cipher text.
     */
    @Override
    public final byte[] decrypt(Mechanism mechanism, Key key, byte[] encryptData) throws PKIException {
        final int encryptDataLength = DataHelper.dataLength(encryptData);
        final long strTime = System.currentTimeMillis();
        if (LoggerManager.systemLogger.isInfoEnabled()) {
            LoggerManager.systemLogger.info("decryptMessage beginning: mechanism={},encryptDataLength={}", mechanism,
                    encryptDataLength);
        }
        byte[] decryptData = null;
        try {
            if (ExtendLibHelper.isSM2EncryptType(mechanism)) {
                if (!(key instanceof PrivateKey)) {
                    throw new PKIException("decryptMessage failure: required PrivateKey");
                }
                decryptData = this.trySM2Decrypt(mechanism, (PrivateKey) key, encryptData);
            } else if (ExtendLibHelper.isRSAEncryptType(mechanism)) {
                if (!(key instanceof RSAPrivateKey)) {
                    throw new PKIException("decryptMessage failure: required RSAPrivateKey");
                }
                // RSA cipher text goes to the card unchanged, with no length or format check here.
                decryptData = this.rsaCard.decrypt((RSAPrivateKey) key, encryptData);
            } else if (ExtendLibHelper.isECCEncryptType(mechanism)) {
                throw new PKIException("decryptMessage failure: do not support ECC");
            } else {
                decryptData = this.softLib.decrypt(mechanism, key, encryptData);
            }
        } catch (Throwable e) {
            // Unlike the encrypt failure log, this one includes a dump of the cipher text.
            LoggerManager.exceptionLogger.error(
                    "decryptMessage failure: mechanism={},encryptDataLength={},encryptData={}", mechanism,
                    encryptDataLength, DataHelper.dump4KPartData(encryptData));
            throw new PKIException("decryptMessage failure", e);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > this.warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
                    "decryptMessage finished,mechanism={},encryptDataLength={},encryptData={},costTime={}", mechanism,
                    encryptDataLength, DataHelper.dump4KPartData(encryptData), costTime);
        } else {
            LoggerManager.systemLogger.info("decryptMessage accomplished, costTime={}", costTime);
        }
        return decryptData;
    }

    /**
     * SM2 data, at most 4096 bytes, is read to the end of the stream and encrypted in memory. RSA
     * reads the whole stream with FileHelper. Only the card output is written to out; out is
     * neither flushed nor closed here.
     */
    @Override
    public final void encrypt(Mechanism mechanism, Key key, InputStream sourceStream, OutputStream out) throws PKIException {
        // The length is taken before any reading and is used only in the log lines.
        final int sourceStreamLength = DataHelper.dataLength(sourceStream);
        final long strTime = System.currentTimeMillis();
        if (LoggerManager.systemLogger.isInfoEnabled()) {
            LoggerManager.systemLogger.info("encryptStream beginning: mechanism={},sourceStreamLength={}", mechanism,
                    sourceStreamLength);
        }
        try {
            if (ExtendLibHelper.isSM2EncryptType(mechanism)) {
                if (!(key instanceof PublicKey)) {
                    throw new PKIException("encryptStream failure: required PublicKey");
                }
                // readSM2PlainData refuses more than 4096 bytes, and confirmSM2EncryptDataLength
                // then refuses an empty result, so an empty stream fails here.
                byte[] sourceData = this.readSM2PlainData(sourceStream);
                byte[] encryptData = this.confirmSM2EncryptDataLength(this.sm2Card.encrypt((PublicKey) key, sourceData),
                        sourceData);
                // A write error gets its own message, and the outer catch then wraps it again as
                // encryptStream failure.
                try {
                    out.write(encryptData, 0, encryptData.length);
                } catch (Exception e) {
                    throw new PKIException("encryptStream stream failure: file write error", e);
                }
            } else if (ExtendLibHelper.isRSAEncryptType(mechanism)) {
                if (!(key instanceof RSAPublicKey)) {
                    throw new PKIException("encryptStream failure: required RSAPublicKey");
                }
                byte[] sourceData = FileHelper.read(sourceStream);
                byte[] encryptData = this.rsaCard.encrypt((RSAPublicKey) key, sourceData);
                // An RSA write failure has no inner message and is wrapped only by the outer
                // catch.
                out.write(encryptData, 0, encryptData.length);
            } else if (ExtendLibHelper.isECCEncryptType(mechanism)) {
                throw new PKIException("encryptStream failure: do not support ECC");
            } else {
                // Other mechanisms pass both streams unchanged to the soft library.
                this.softLib.encrypt(mechanism, key, sourceStream, out);
            }
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("encryptStream failure: mechanism={},sourceStreamLength={}", mechanism,
                    sourceStreamLength);
            throw new PKIException("encryptStream failure", e);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > this.warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("encryptStream finished,mechanism={},sourceStreamLength={},costTime={}",
                    mechanism, sourceStreamLength, costTime);
        } else {
            LoggerManager.systemLogger.info("encryptStream accomplished, costTime={}", costTime);
        }
    }

    /**
     * SM2 cipher text, at most 8320 bytes, is read to the end of the stream. RSA reads the whole
     * stream. Other mechanisms stream through the soft library.
     */
    @Override
    public final void decrypt(Mechanism mechanism, Key key, InputStream encryptStream, OutputStream out) throws PKIException {
        // The length is taken before the stream is read and is used only in the log lines.
        final int encryptStreamLength = DataHelper.dataLength(encryptStream);
        final long strTime = System.currentTimeMillis();
        if (LoggerManager.systemLogger.isInfoEnabled()) {
            LoggerManager.systemLogger.info("decryptStream beginning: mechanism={},encryptStreamLength={}", mechanism,
                    encryptStreamLength);
        }
        try {
            if (ExtendLibHelper.isSM2EncryptType(mechanism)) {
                if (!(key instanceof PrivateKey)) {
                    throw new PKIException("decryptStream failure: required PrivateKey");
                }
                // Reads at most 8320 bytes. Cipher text under 96 bytes is then refused inside
                // trySM2Decrypt.
                byte[] encryptData = this.readSM2CipherData(encryptStream);
                byte[] decryptData = this.trySM2Decrypt(mechanism, (PrivateKey) key, encryptData);
                try {
                    // The whole plain text is written in one call; out is neither flushed nor
                    // closed.
                    out.write(decryptData, 0, decryptData.length);
                } catch (Exception e) {
                    throw new PKIException("decryptStream stream failure: file write error", e);
                }
            } else if (ExtendLibHelper.isRSAEncryptType(mechanism)) {
                if (!(key instanceof RSAPrivateKey)) {
                    throw new PKIException("decryptStream failure: required RSAPrivateKey");
                }
                // RSA cipher text is read whole and handed to the card with no length check.
                byte[] encryptData = FileHelper.read(encryptStream);
                byte[] decryptData = this.rsaCard.decrypt((RSAPrivateKey) key, encryptData);
                out.write(decryptData, 0, decryptData.length);
            } else if (ExtendLibHelper.isECCEncryptType(mechanism)) {
                throw new PKIException("decryptStream failure: do not support ECC");
            } else {
                this.softLib.decrypt(mechanism, key, encryptStream, out);
            }
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("decryptStream failure: mechanism={},encryptStreamLength={}", mechanism,
                    encryptStreamLength);
            throw new PKIException("decryptStream failure", e);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > this.warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("decryptStream finished,mechanism={},encryptStreamLength={},costTime={}",
                    mechanism, encryptStreamLength, costTime);
        } else {
            LoggerManager.systemLogger.info("decryptStream accomplished, costTime={}", costTime);
        }
    }

    /**
     * Calls the SM2 handler, whatever mechanisms are in use. If SM2 is disabled, the dummy
     * instance receives the call.
     */
    @Override
    public final PublicKey exportEncPublicKey() throws PKIException {
        final long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("exportEncPublicKey beginning");
        PublicKey pubKey = null;
        try {
            // The handler's result is returned unchanged.
            pubKey = this.sm2Card.exportSM2ProtectKey();
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("exportEncPublicKey failure", e);
            throw new PKIException("exportEncPublicKey failure", e);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > this.warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("exportEncPublicKey finished,costTime={}", costTime);
        } else {
            LoggerManager.systemLogger.info("exportEncPublicKey accomplished, costTime={}", costTime);
        }
        return pubKey;
    }

    /**
     * encryptKeyData must be exactly 192 bytes. A null array or any other length fails before the
     * card is called, and like every failure here it is rethrown wrapped. The card's boolean is
     * returned as it is.
     */
    @Override
    public final boolean importSM2KeyPair(byte[] encryptKeyData, int keyIndex) throws PKIException {
        final long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("importSM2KeyPair beginning");
        boolean result = false;
        try {
            if (encryptKeyData == null || encryptKeyData.length != 192) {
                throw new PKIException("importSM2KeyPair failure encryptKeyData is not 192 bytes!");
            }
            // The argument order swaps here: the card method takes keyIndex first.
            result = this.sm2Card.importSM2EncryptKeyPair(keyIndex, encryptKeyData);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("importSM2KeyPair failure", e);
            throw new PKIException("importSM2KeyPair failure", e);
        }

        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > this.warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("importSM2KeyPair finished,costTime={}", costTime);
        } else {
            LoggerManager.systemLogger.info("importSM2KeyPair accomplished, costTime={}", costTime);
        }
        return result;
    }

    /**
     * Probes the SM2 handler and then the RSA handler; the ECC handler is not probed. A false
     * probe counts an error and the method goes on, but an exception stops it at once, so a
     * throwing SM2 probe means RSA is never tested. Returns true only when no probe reported
     * failure.
     */
    @Override
    public boolean checkIdleTest() throws PKIException {
        final long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("checkIdleTest beginning");
        int checkIdleErrors = 0;

        try {
            if (this.sm2Card != null) {
                if (!this.sm2Card.idleTest()) {
                    LoggerManager.exceptionLogger.error("checkIdleTest[sm2Card] failure");
                    checkIdleErrors++;
                }
            }
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("checkIdleTest[sm2Card] failure", e);
            throw new PKIException("checkIdleTest[sm2Card] failure", e);
        }
        try {
            if (this.rsaCard != null) {
                if (!this.rsaCard.idleTest()) {
                    LoggerManager.exceptionLogger.error("checkIdleTest[rsaCard] failure");
                    checkIdleErrors++;
                }
            }
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("checkIdleTest[rsaCard] failure", e);
            throw new PKIException("checkIdleTest[rsaCard] failure", e);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > this.warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("checkIdleTest finished,costTime={}", costTime);
        } else {
            LoggerManager.systemLogger.info("checkIdleTest accomplished, costTime={}", costTime);
        }
        return checkIdleErrors == 0;
    }

    /**
     * Provider and provider name come from the soft library, whatever cards are enabled.
     */
    @Override
    public final Provider getProvider() {
        return softLib.getProvider();
    }

    @Override
    public final String getProviderName() {
        return softLib.getProviderName();
    }

    /**
     * 卡操作sm2解密数据：ASN1格式先转换；RAW格式先按C1C3C2解密，失败后按C1C2C3转换再解密
     *
     * @param mechanism  mechanism
     * @param privateKey privateKey
     * @param p1EncryptData    p1EncryptData
     * @return byte[]
     * @throws PKIException    e
     * @throws CryptoException e
     */
    final byte[] trySM2Decrypt(Mechanism mechanism, PrivateKey privateKey, byte[] p1EncryptData) throws PKIException, CryptoException {
        // Input under 96 bytes is refused before any format detection.
        if (p1EncryptData == null || p1EncryptData.length < SM2_MIN_CIPHER_LENGTH) {
            throw new PKIException("SM2Decrypt Failure with encryptData shortage");
        }
        byte[] cardP1EncryptData = null;
        byte[] decryptBytes = null;
        // Target layout for both conversions below: the card is given cipher text in C1C3C2 order.
        int cardRAWC1C3C2Format = ASN1SM2Cipher.C1C3C2;

        // asn1
        if (ASN1SM2Cipher.isASN1EncryptType(p1EncryptData)) {
            // ASN.1 input gets one attempt only. It is converted to raw C1C3C2 and decrypted, and
            // a failure propagates without a retry in raw form.
            LoggerManager.systemLogger.info("SM2Decrypt::::::::ASN1(C1C3C2): Running");
            cardP1EncryptData = new ASN1SM2Cipher(p1EncryptData, ASN1SM2Cipher.ASN1).getEncryptedBytes(cardRAWC1C3C2Format);
            decryptBytes = this.SM2CardDecrypt(privateKey, cardP1EncryptData);
            LoggerManager.systemLogger.info("SM2Decrypt::::::::ASN1(C1C3C2): Finished");
            return decryptBytes;
        }
        // raw
        try {
            // Raw input is first sent unchanged, as C1C3C2. Any Exception from that attempt,
            // whether a card rejection or the length check, leads to a second attempt that reads
            // the bytes as C1C2C3 and reorders them. An Error is not caught, and a failure of the
            // second attempt propagates.
            LoggerManager.systemLogger.info("SM2Decrypt:::::::: RAW(C1C3C2): Running");
            cardP1EncryptData = p1EncryptData;
            decryptBytes = this.SM2CardDecrypt(privateKey, cardP1EncryptData);
            LoggerManager.systemLogger.info("SM2Decrypt:::::::: RAW(C1C3C2): Finished");
        } catch (Exception e) {
            LoggerManager.systemLogger.info("SM2Decrypt:::::::: RAW(C1C2C3): Running");
            cardP1EncryptData = new ASN1SM2Cipher(p1EncryptData, ASN1SM2Cipher.C1C2C3).getEncryptedBytes(cardRAWC1C3C2Format);
            decryptBytes = this.SM2CardDecrypt(privateKey, cardP1EncryptData);
            LoggerManager.systemLogger.info("SM2Decrypt:::::::: RAW(C1C2C3): Finished");
        }
        return decryptBytes;
    }

    /**
     * SM2CardDecrypt
     *
     * @param privateKey  privateKey
     * @param p1EncryptData p1EncryptData
     * @return byte[]
     * @throws PKIException    e
     * @throws CryptoException e
     */
    final byte[] SM2CardDecrypt(PrivateKey privateKey, byte[] p1EncryptData) throws PKIException, CryptoException {
        // Checks the length for every card decryption, including arrays produced by format
        // conversion in trySM2Decrypt.
        if (p1EncryptData == null || p1EncryptData.length < SM2_MIN_CIPHER_LENGTH) {
            throw new PKIException("SM2Decrypt Failure with sm2EncryptData shortage");
        }
        return this.sm2Card.decrypt(privateKey, p1EncryptData);
    }

    /**
     * confirmSM3HashValueLength
     *
     * @param sm3HashValue sm3HashValue
     * @return byte[]
     * @throws CryptoException e
     */
    private final byte[] confirmSM3HashValueLength(byte[] sm3HashValue) throws CryptoException {
        // A null or empty digest and a digest of the wrong length get separate messages. Only the
        // length is checked, so any 32-byte value passes.
        if (sm3HashValue == null || sm3HashValue.length == 0) {
            throw new CryptoException("Missing SM3HashValue");
        }
        if (sm3HashValue.length != ExtendLib.SM3_HASH_LENGTH) {
            throw new CryptoException("Require SM3HashValueLength=" + SM3_HASH_LENGTH);
        }
        return sm3HashValue;

    }

    /**
     * confirmSM2SignWithRawRS
     *
     * @param sm2SignValue sm2SignValue
     * @return byte[]
     * @throws CryptoException e
     */
    private final byte[] confirmSM2SignWithRawRS(byte[] sm2SignValue) throws CryptoException {
        // Exactly 64 bytes are taken as raw R||S unchanged, and anything longer must be ASN.1 DER.
        // Values shorter than 64 bytes are refused up front; a longer value that is not ASN.1 is
        // refused in the last branch.
        byte[] rawRSSignValue = null;
        if (sm2SignValue == null || sm2SignValue.length == 0) {
            throw new CryptoException("SM2SignValue missing");
        }
        if (sm2SignValue.length < SM2_SIGN_RAW_LENGTH) {
            throw new CryptoException("SM2SignValue less than " + SM2_SIGN_RAW_LENGTH);
        }
        if (sm2SignValue.length == SM2_SIGN_RAW_LENGTH) {
            rawRSSignValue = sm2SignValue;
        } else if (ASN1SM2Signature.isASN1SignType(sm2SignValue)) {
            ASN1SM2Signature sm2Signature = new ASN1SM2Signature(sm2SignValue);
            rawRSSignValue = new byte[SM2_SIGN_RAW_LENGTH];
            // R fills bytes 0 to 31 and S bytes 32 to 63, each as an unsigned big-endian value
            // left-padded with zeros. For example, an R of 31 significant bytes gets one leading
            // zero byte.
            int rsLength = SM2_SIGN_RAW_LENGTH / 2;
            System.arraycopy(
                    BigIntegers.asUnsignedByteArray(rsLength, sm2Signature.getR()
                            .getPositiveValue()), 0, rawRSSignValue, 0, rsLength);
            System.arraycopy(
                    BigIntegers.asUnsignedByteArray(rsLength, sm2Signature.getS()
                            .getPositiveValue()), 0, rawRSSignValue, rsLength, rsLength);
        } else {
            throw new CryptoException("SM2Signature data is null or neither asn1 nor "
                    + SM2_SIGN_RAW_LENGTH + " bytes!");
        }
        return rawRSSignValue;
    }

    /**
     * confirmSM2SignValueLength
     *
     * @param sm2SignValue sm2SignValue
     * @return byte[]
     * @throws CryptoException e
     */
    private final byte[] confirmSM2SignValueLength(byte[] sm2SignValue) throws CryptoException {
        // A card signature must be exactly 64 bytes. ASN.1 output is not converted here, so any
        // other length fails.
        if (sm2SignValue == null || sm2SignValue.length == 0) {
            throw new CryptoException("SM2SignValue missing");
        }
        if (sm2SignValue.length != SM2_SIGN_RAW_LENGTH) {
            throw new CryptoException("SM2SignValue not equal with " + SM2_SIGN_RAW_LENGTH);
        }
        return sm2SignValue;
    }

    /**
     * confirmSM2EncryptDataLength
     *
     * @param encryptData encryptData
     * @param sourceData  sourceData
     * @return byte[]
     * @throws CryptoException e
     */
    private final byte[] confirmSM2EncryptDataLength(byte[] encryptData, byte[] sourceData) throws CryptoException {
        byte[] outEncryptData;
        // Empty plain text fails first, so SM2 encryption of zero bytes is never accepted.
        if (sourceData == null || sourceData.length == 0) {
            throw new CryptoException("Missing sourceData");
        }
        if (encryptData == null || encryptData.length == 0) {
            throw new CryptoException("Missing encryptData");
        }
        // Cipher text must be exactly 96 bytes longer than the plain text. With 16 plain bytes,
        // 112 passes, while 111 or 113 is refused and both lengths are reported.
        if ((encryptData.length - sourceData.length) != SM2_MIN_CIPHER_LENGTH) {
            throw new CryptoException("Require encryptDataLength-sourceDatalength=" + SM2_MIN_CIPHER_LENGTH
                    + "<<<<<<" + encryptData.length + "," + sourceData.length + ">>>>>>");
        }
        // Card output is read as raw C1C3C2 and re-emitted in the format that
        // CompatibleConfig.SM2OutputFormatEncryptedBytes selects.
        ASN1SM2Cipher asn1 = new ASN1SM2Cipher(encryptData, ASN1SM2Cipher.C1C3C2);
        outEncryptData = asn1.getEncryptedBytes(CompatibleConfig.SM2OutputFormatEncryptedBytes);
        return outEncryptData;
    }

    /**
     * readSM2PlainData
     *
     * @param sourceStream sourceStream
     * @return byte[]
     * @throws PKIException e
     */
    private final byte[] readSM2PlainData(InputStream sourceStream) throws PKIException {
        // The stream is read until its end or until the buffer is full.
        if (sourceStream == null) {
            throw new PKIException("SM2EncryptStream stream failure: sourceStream is null");
        }
        byte[] buffer;
        byte[] sourceData;
        // rLength counts bytes read so far. The loop handles short reads and stops at end of
        // stream or when the 4224-byte buffer is full.
        int rLength = 0;
        try {
            // The buffer is 128 bytes longer than the limit. A stream longer than the limit is
            // then detected and rejected instead of silently truncated.
            buffer = new byte[SM2_MAX_PLAIN_LENGTH + 128];
            int readLength;
            while (rLength < buffer.length && (readLength = sourceStream.read(buffer, rLength, buffer.length - rLength)) != -1) {
                rLength += readLength;
            }
        } catch (Exception e) {
            throw new PKIException("SM2EncryptStream stream failure: stream read error", e);
        }
        // Examples: a 100-byte stream gives a 100-byte array, and exactly 4096 bytes is accepted.
        // A 4097-byte stream is refused, and so is a 5000-byte one, which stops after filling all
        // 4224 buffer bytes.
        if (rLength > SM2_MAX_PLAIN_LENGTH) {
            throw new PKIException("SM2EncryptStream stream failure: stream more than " + SM2_MAX_PLAIN_LENGTH);
        }
        // The result is trimmed to the bytes actually read. An empty stream gives an empty array,
        // which the caller later refuses.
        sourceData = new byte[rLength];
        System.arraycopy(buffer, 0, sourceData, 0, sourceData.length);
        return sourceData;
    }

    /**
     * readSM2CipherData
     *
     * @param encryptStream encryptStream
     * @return byte[]
     * @throws PKIException e
     */
    private final byte[] readSM2CipherData(InputStream encryptStream) throws PKIException {
        // The stream is read until its end or until the buffer is full.
        if (encryptStream == null) {
            throw new PKIException("SM2DecryptStream stream failure: encryptStream is null");
        }
        byte[] buffer;
        byte[] encryptData;
        // The same bounded read as readSM2PlainData, but with an 8448-byte buffer.
        int rLength = 0;
        try {
            // The extra 128 bytes let an over-limit stream be detected and rejected rather than cut
            // at the limit.
            buffer = new byte[ExtendLib.SM2_MAX_CIPHER_LENGTH + 128];
            int readLength;
            while (rLength < buffer.length && (readLength = encryptStream.read(buffer, rLength, buffer.length - rLength)) != -1) {
                rLength += readLength;
            }
        } catch (Exception e) {
            throw new PKIException("SM2DecryptStream stream failure: file read error", e);
        }
        // At most 8320 bytes are accepted, and 8321 or more is refused. A short result is not
        // checked here; trySM2Decrypt refuses fewer than 96 bytes.
        if (rLength > SM2_MAX_CIPHER_LENGTH) {
            throw new PKIException("SM2DecryptStream stream failure: message more than " + SM2_MAX_CIPHER_LENGTH);
        }
        encryptData = new byte[rLength];
        System.arraycopy(buffer, 0, encryptData, 0, encryptData.length);
        return encryptData;
    }

    /**
     * A fixed device name, whichever cards are enabled.
     */
    @Override
    public final String getDeviceName() {
        return "JCARD_LIB";
    }

    /**
     * A fixed device type code, returned whatever the configuration.
     */
    @Override
    public final int getDeviceType() {
        return 3;
    }

    /**
     * Always reports native JNI operation, even when every card is a dummy.
     */
    @Override
    public final boolean useJniNativeOperation() throws PKIException {
        return true;
    }

    /**
     * Returns the bridge's device list, or null when the card was disabled at construction. The
     * list is formatted one entry per line only when info logging is on.
     */
    @Override
    public DeviceInfo[] getDeviceInfos() throws PKIException {
        if (LoggerManager.systemLogger.isInfoEnabled()) {
            LoggerManager.systemLogger.info("ExtendLib getDeviceInfos running");
        }
        try {
            DeviceInfo[] values = this.cryptoAPI == null ? null : this.cryptoAPI.getDeviceInfos();
            if (LoggerManager.systemLogger.isInfoEnabled()) {
                String info = null;
                if (values != null) {
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < values.length; i++) {
                        builder.append("\n").append(values[i]);
                    }
                    builder.append("\n");
                    info = builder.toString();
                } else {
                    info = "none";
                }
                LoggerManager.systemLogger.info("ExtendLib getDeviceInfos values: {}", info);
            }
            return values;
        } catch (CryptoException e) {
            LoggerManager.exceptionLogger.error("ExtendLib getDeviceInfos failure", e);
            throw new PKIException("ExtendLib getDeviceInfos failure", e);
        }
    }

}
