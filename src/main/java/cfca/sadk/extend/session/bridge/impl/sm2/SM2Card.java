/*
 * Performs SM2 key generation, signing, verification, encryption and decryption on a card through
 * ICryptoBridge, along with protect-key export and encrypted key-pair import. Keys cross the
 * bridge as unsigned big-endian bytes: public keys as 64-byte X|Y and private keys as a 32-byte d.
 * These are converted to and from SADK key objects against the shared sm2p256v1 parameters. A
 * private key is either a card-resident SM2CardInternalPrivateKey, addressed by index, or an
 * in-memory key whose d is sent with each call. Verify and import report a nonzero card result as
 * false, while the other operations throw.
 */
package cfca.sadk.extend.session.bridge.impl.sm2;

import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoParameterException;
import cfca.sadk.extend.session.IExtendSM2;
import cfca.sadk.extend.session.bridge.CryptoConstant;
import cfca.sadk.extend.session.bridge.ICryptoBridge;
import cfca.sadk.extend.session.util.DataHelper;
import cfca.sadk.jcajce.provider.SADKProvider;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTBigIntegerUtil;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTKey;
import cfca.sadk.org.bouncycastle.jce.ECNamedCurveTable;
import cfca.sadk.org.bouncycastle.jce.spec.ECParameterSpec;
import cfca.sadk.org.bouncycastle.jce.spec.ECPrivateKeySpec;
import cfca.sadk.org.bouncycastle.jce.spec.ECPublicKeySpec;
import cfca.sadk.org.bouncycastle.math.ec.ECPoint;
import cfca.sadk.system.SADKDebugger;
import cfca.sadk.system.logging.LoggerManager;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

/**
 * SM2Card<br>
 * 聚合对SM2密码运算设备的操作封装, 基于门面{@link ICryptoBridge}完成相关操作.<br>
 * 密钥对(可导出|内部), SM3(含Z值), 签名+验签, 加密+解密, 保护密钥导出及加密密钥对导入.<br>
 * 接口调用过程中抛出的异常使用"CryptoException".
 */
public final class SM2Card implements IExtendSM2, CryptoConstant {

	/**
	 * Parsed once and shared by all key conversions. buildPublicKey also validates the card's
	 * points against this curve.
	 */
	private static final ECParameterSpec SM2_SPEC = ECNamedCurveTable.getParameterSpec("sm2p256v1");

	/**
	 * Every card call goes through this field, and the constructor refuses null.
	 */
	private final ICryptoBridge cryptoAPI;

	/**
	 * @param cryptoAPI : 不允许为null, 外部必须显式指定对应的底层接口.
	 */
	public SM2Card(ICryptoBridge cryptoAPI) throws CryptoException {
		super();
		if (cryptoAPI == null) {
			throw new CryptoException("SM2Card construct failed: cryptoAPI is NULL");
		}
		this.cryptoAPI = cryptoAPI;
	}

	/**
	 * 卡内私钥: 只保存索引, 用途及其公钥
	 */
	static final class SM2CardInternalPrivateKey implements PrivateKey, GMTKey {

		private static final long serialVersionUID = -5208712468413829402L;

		/**
		 * This is the slot used by internal sign and decrypt. keyUsage is recorded, but those two
		 * calls pass only keyIndex.
		 */
		final int keyIndex;
		final int keyUsage;
		/**
		 * Kept so that getDefaultZ, and so Z-value hashing with this key, works without the
		 * private scalar.
		 */
		final GMTKey publicKey;

		SM2CardInternalPrivateKey(int keyIndex, int keyUsage, GMTKey publicKey) {
			this.keyIndex = keyIndex;
			this.keyUsage = keyUsage;
			this.publicKey = publicKey;
		}

		public byte[] getDefaultZ() {
			return publicKey.getDefaultZ();
		}

		public String getAlgorithm() {
			return "SM2";
		}

		public String getFormat() {
			return null;
		}

		public byte[] getEncoded() {
			return null;
		}

		@Override
		public String toString() {
			return "SM2CardInternalPrivateKey [keyIndex=" + keyIndex + ",keyUsage=" + keyUsage + "]";
		}
	}

	// ==============================================================================================================

	@Override
	public KeyPair generateKeyPair(boolean isExport, int keyIndex, int keyUsage) throws CryptoException {
		// The card fills X and then Y, 32 bytes each, and the private buffer below receives d in
		// 32 bytes.
		final byte[] pubKeyData = new byte[64];
		try {
			final int returnValue;
			final byte[] priKeyData = new byte[32];
			// For exportable pairs the card generates the key and both halves are returned.
			// Otherwise only the public key of the existing key at keyIndex is read back.
			if (isExport) {
				returnValue = this.cryptoAPI.generateKeyPairSM2(pubKeyData, priKeyData);
			} else if (keyUsage == 1 || keyUsage == 2) {
				// Internal keys stay on the card; only the public half at this index and usage is exported.
				returnValue = this.cryptoAPI.exportPublicKeySM2(keyIndex, keyUsage, pubKeyData);
			} else {
				throw new CryptoParameterException("SM2Card generateKeyPair rejected with keyUsage=" + keyUsage);
			}
			checkReturnValue("generateKeyPairSM2", returnValue);
			// The public key is built before the private key so that an internal key can carry it.
			// Coordinates that are not on the curve fail at this step.
			final SM2PublicKey publicKey = buildPublicKey(pubKeyData);
			final PrivateKey privateKey = isExport ? buildPrivateKey(priKeyData) : new SM2CardInternalPrivateKey(keyIndex, keyUsage, publicKey);
			return new KeyPair(publicKey, privateKey);
		} catch (final CryptoException e) {
			LoggerManager.exceptionLogger.error("SM2Card generateKeyPair failure: isExport={},keyIndex={},keyUsage={}", isExport, keyIndex, keyUsage, e);
			throw e;
		} catch (final Throwable e) {
			// For unexpected errors, such as a returned point that fails validation, the raw
			// public buffer is dumped to the log.
			LoggerManager.exceptionLogger.error("SM2Card generateKeyPair failure: pubKeyData={}", SADKDebugger.dump(pubKeyData), e);
			throw new CryptoException("SM2Card generateKeyPair failure", e);
		}
	}

	@Override
	public byte[] signByHash(PrivateKey privateKey, byte[] hashValue) throws CryptoException {
		// The card writes a fixed 64-byte signature into this buffer.
		final byte[] signData = new byte[64];
		try {
			final int returnValue;
			// Card keys must be tested first. Any other key goes through privateKeyData, which
			// relies on SM2CardDummy.privateKeyD to extract d.
			if (privateKey instanceof SM2CardInternalPrivateKey) {
				returnValue = this.cryptoAPI.internalSignSM2(((SM2CardInternalPrivateKey) privateKey).keyIndex, hashValue, hashValue.length, signData);
			} else {
				returnValue = this.cryptoAPI.externalSignSM2(privateKeyData(privateKey), hashValue, hashValue.length, signData);
			}
			checkReturnValue("signSM2", returnValue);
			return signData;
		} catch (final CryptoException e) {
			LoggerManager.exceptionLogger.error("SM2Card signByHash failure: hashValue={}", DataHelper.dump4KPartData(hashValue), e);
			throw e;
		} catch (final Throwable e) {
			LoggerManager.exceptionLogger.error("SM2Card signByHash failure: hashValue={}", DataHelper.dump4KPartData(hashValue), e);
			throw new CryptoException("SM2Card signByHash failure", e);
		}
	}

	@Override
	public boolean verifyByHash(PublicKey publicKey, byte[] hashValue, byte[] signValue) throws CryptoException {
		final int returnValue;
		try {
			// A null hashValue, or a key that cannot be converted, fails inside this try and is
			// thrown as a CryptoException, unlike a rejected signature.
			returnValue = this.cryptoAPI.externalVerifySM2(publicKeyData(publicKey), hashValue, hashValue.length, signValue);
		} catch (final Throwable e) {
			LoggerManager.exceptionLogger.error("SM2Card verifyByHash failure: hashValue={},signValue={}", DataHelper.dump4KPartData(hashValue), DataHelper.dump4KPartData(signValue), e);
			throw new CryptoException("SM2Card verifyByHash failure", e);
		}
		// A nonzero card result is not an error here: it is logged and reported as false.
		if (returnValue != 0) {
			LoggerManager.exceptionLogger.warn(String.format("cryptoAPI.externalVerifySM2 returnValue=0x%08x", returnValue));
		}
		return returnValue == 0;
	}

	@Override
	public byte[] sm3(GMTKey key, byte[] sourceData) throws CryptoException {
		// SM3 with the key's Z value is computed in software by the shared SM2CardDummy instance,
		// not by the card.
		return SM2CardDummy.Dummy.INSTANCE.sm3(key, sourceData);
	}

	@Override
	public byte[] sm3(GMTKey key, InputStream sourceStream) throws CryptoException {
		return SM2CardDummy.Dummy.INSTANCE.sm3(key, sourceStream);
	}

	@Override
	public byte[] encrypt(PublicKey publicKey, byte[] sourceData) throws CryptoException {
		if (sourceData == null || sourceData.length == 0) {
			throw new CryptoParameterException("SM2Card encrypt rejected: sourceData = null");
		}
		// The output is sized at a fixed 96 bytes above the plaintext, so 10 bytes in gives a
		// 106-byte buffer; decrypt subtracts the same amount.
		final byte[] encryptData = new byte[sourceData.length + 96];
		try {
			checkReturnValue("externalEncryptSM2", this.cryptoAPI.externalEncryptSM2(publicKeyData(publicKey), sourceData, sourceData.length, encryptData));
			return encryptData;
		} catch (final CryptoException e) {
			LoggerManager.exceptionLogger.error("SM2Card encrypt failure: sourceDataLength={}", sourceData.length, e);
			throw e;
		} catch (final Throwable e) {
			LoggerManager.exceptionLogger.error("SM2Card encrypt failure: sourceDataLength={}", sourceData.length, e);
			throw new CryptoException("SM2Card encrypt failure", e);
		}
	}

	@Override
	public byte[] decrypt(PrivateKey privateKey, byte[] encryptData) throws CryptoException {
		// At least 97 bytes are required so that the plaintext buffer has one or more bytes.
		if (encryptData == null || encryptData.length <= 96) {
			throw new CryptoParameterException("SM2Card decrypt rejected: encryptData shortage");
		}
		final byte[] decryptData = new byte[encryptData.length - 96];
		try {
			final int returnValue;
			// Card-resident keys decrypt inside the card by index, while other keys send their d
			// with the call.
			if (privateKey instanceof SM2CardInternalPrivateKey) {
				returnValue = this.cryptoAPI.internalDecryptSM2(((SM2CardInternalPrivateKey) privateKey).keyIndex, encryptData, encryptData.length, decryptData);
			} else {
				returnValue = this.cryptoAPI.externalDecryptSM2(privateKeyData(privateKey), encryptData, encryptData.length, decryptData);
			}
			checkReturnValue("decryptSM2", returnValue);
			return decryptData;
		} catch (final CryptoException e) {
			LoggerManager.exceptionLogger.error("SM2Card decrypt failure: encryptData={}", DataHelper.dump4KPartData(encryptData), e);
			throw e;
		} catch (final Throwable e) {
			LoggerManager.exceptionLogger.error("SM2Card decrypt failure: encryptData={}", DataHelper.dump4KPartData(encryptData), e);
			throw new CryptoException("SM2Card decrypt failure", e);
		}
	}

	@Override
	public PublicKey exportSM2ProtectKey() throws CryptoException {
		final byte[] pubKeyData = new byte[64];
		try {
			// The Throwable catch also catches the CryptoException from checkReturnValue, so a
			// nonzero code arrives wrapped in a second CryptoException.
			checkReturnValue("exportProtectKeySM2", this.cryptoAPI.exportProtectKeySM2(pubKeyData));
			return buildPublicKey(pubKeyData);
		} catch (final Throwable e) {
			LoggerManager.exceptionLogger.error("SM2Card exportSM2ProtectKey failure", e);
			throw new CryptoException("SM2Card exportSM2ProtectKey failure", e);
		}
	}

	/**
	 * @param encryptKeyData 192 = 保护密钥加密的d(128)|X|Y(64)
	 */
	@Override
	public boolean importSM2EncryptKeyPair(int keyIndex, byte[] encryptKeyData) throws CryptoException {
		final int returnValue;
		try {
			// encryptKeyData goes to the card as given, and its length and content are left for
			// the card to judge.
			returnValue = this.cryptoAPI.importKeyPairSM2(keyIndex, encryptKeyData);
		} catch (final Throwable e) {
			LoggerManager.exceptionLogger.error("SM2Card importSM2EncryptKeyPair failure: keyIndex={}", keyIndex, e);
			throw new CryptoException("SM2Card importSM2EncryptKeyPair failure", e);
		}
		// A nonzero code is logged and reported as false, and only exceptions from the bridge call
		// are thrown.
		if (returnValue != 0) {
			LoggerManager.exceptionLogger.error(String.format("cryptoAPI.importKeyPairSM2 returnValue=0x%08x", returnValue));
		}
		return returnValue == 0;
	}

	@Override
	public boolean idleTest() throws CryptoException {
		try {
			return this.cryptoAPI.idleTest();
		} catch (final Throwable e) {
			LoggerManager.exceptionLogger.error("SM2Card idleTest failure", e);
			throw new CryptoException("SM2Card idleTest failure", e);
		}
	}

	// ==============================================================================================================

	private static void checkReturnValue(String operation, int returnValue) throws CryptoException {
		if (returnValue != 0) {
			throw new CryptoException(String.format("cryptoAPI.%s returnValue=0x%08x", operation, returnValue));
		}
	}

	/**
	 * @return X(32)|Y(32)
	 */
	private static byte[] publicKeyData(PublicKey publicKey) throws CryptoException {
		// The point is normalized first so its affine coordinates can be read, and each coordinate
		// is then written as 32 unsigned bytes.
		final ECPoint Q = SM2CardDummy.publicKeyQ(publicKey).normalize();
		final byte[] pubKeyData = new byte[64];
		System.arraycopy(GMTBigIntegerUtil.asUnsignedNByteArray(Q.getAffineXCoord().toBigInteger(), 32), 0, pubKeyData, 0, 32);
		System.arraycopy(GMTBigIntegerUtil.asUnsignedNByteArray(Q.getAffineYCoord().toBigInteger(), 32), 0, pubKeyData, 32, 32);
		return pubKeyData;
	}

	private static byte[] privateKeyData(PrivateKey privateKey) throws CryptoException {
		// d is written as exactly 32 unsigned bytes, the same width generateKeyPair receives from
		// the card.
		return GMTBigIntegerUtil.asUnsignedNByteArray(SM2CardDummy.privateKeyD(privateKey), 32);
	}

	private static SM2PublicKey buildPublicKey(byte[] pubKeyData) throws Exception {
		// validatePoint rejects coordinates that are not on the SM2 curve before any key object is
		// created.
		final ECPoint Q = SM2_SPEC.getCurve().validatePoint(new BigInteger(1, Arrays.copyOfRange(pubKeyData, 0, 32)),
				new BigInteger(1, Arrays.copyOfRange(pubKeyData, 32, 64)));
		final KeyFactory keyFactory = KeyFactory.getInstance("EC", SADKProvider.INSTANCE());
		// The EC key is encoded through SADKProvider, and that encoding is then read back as an
		// SM2PublicKey.
		return new SM2PublicKey(keyFactory.generatePublic(new ECPublicKeySpec(Q, SM2_SPEC)).getEncoded());
	}

	private static SM2PrivateKey buildPrivateKey(byte[] priKeyData) throws Exception {
		final KeyFactory keyFactory = KeyFactory.getInstance("EC", SADKProvider.INSTANCE());
		// d is read as unsigned, so a first byte of 0x80 or more still gives a positive scalar.
		return new SM2PrivateKey(keyFactory.generatePrivate(new ECPrivateKeySpec(new BigInteger(1, priKeyData), SM2_SPEC)).getEncoded());
	}
}
