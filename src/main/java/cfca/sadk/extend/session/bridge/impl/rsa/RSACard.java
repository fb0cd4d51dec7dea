/*
 * Performs RSA key generation, signing, verification, encryption and decryption on a card reached
 * through ICryptoBridge, whose raw operations fill output buffers the same length as their input.
 * Signing and encryption first pad the input with RSACardP1Decoder and then run the raw card
 * operation. Verification and decryption run the raw operation and then check and strip the
 * padding. Keys cross the bridge as fixed-layout byte buffers handled by offset, length, get and
 * put. A private key is either a card-resident RSACardInternalPrivateKey, named by index and
 * usage, or any other RSAPrivateKey whose full material is sent with each call.
 */
package cfca.sadk.extend.session.bridge.impl.rsa;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoParameterException;
import cfca.sadk.extend.session.IExtendRSA;
import cfca.sadk.extend.session.bridge.CryptoConstant;
import cfca.sadk.extend.session.bridge.ICryptoBridge;
import cfca.sadk.extend.session.util.DataHelper;
import cfca.sadk.jcajce.provider.SADKProvider;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTBigIntegerUtil;
import cfca.sadk.system.logging.LoggerManager;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

/**
 * RSACard<br>
 * 聚合对RSA密码运算设备的操作封装, 基于门面{@link ICryptoBridge}的裸运算完成相关操作,
 * PKCS#1填充及DigestInfo在本模块完成.<br>
 * 密钥对(可导出|内部), 签名+验签(输入为DigestInfo), 加密+解密.<br>
 * 接口调用过程中抛出的异常使用"CryptoException".
 */
public final class RSACard implements IExtendRSA, CryptoConstant {

	/** 卡密钥数据中 n, e, d 各占的字节数; CRT参数各占一半 */
	private static final int FIELD = 512;

	/**
	 * Every card call in this class goes through this field, and the constructor refuses null, so
	 * later methods do not check it again.
	 */
	private final ICryptoBridge cryptoAPI;

	/**
	 * @param cryptoAPI : 不允许为null, 外部必须显式指定对应的底层接口.
	 */
	public RSACard(ICryptoBridge cryptoAPI) throws CryptoException {
		super();
		if (cryptoAPI == null) {
			throw new CryptoException("RSACard construct failed: cryptoAPI is NULL");
		}
		this.cryptoAPI = cryptoAPI;
	}

	/**
	 * 卡内私钥: 只保存索引, 用途及其公钥; 私钥指数不出卡
	 */
	static final class RSACardInternalPrivateKey implements RSAPrivateKey {

		private static final long serialVersionUID = 8231564012784693322L;

		/**
		 * These are the card slot and usage that privateKeyOperation passes back to the card; the
		 * private exponent itself is not held here.
		 */
		final int keyIndex;
		final int keyUsage;
		/**
		 * This supplies the modulus, so moduleLength and the padding steps work for card keys
		 * without reading any private material.
		 */
		final RSAPublicKey publicKey;

		RSACardInternalPrivateKey(int keyIndex, int keyUsage, RSAPublicKey publicKey) {
			this.keyIndex = keyIndex;
			this.keyUsage = keyUsage;
			this.publicKey = publicKey;
		}

		public BigInteger getModulus() {
			return publicKey.getModulus();
		}

		/**
		 * This throws because the exponent is not held. privateKeyOperation must therefore test
		 * for this class before its generic RSAPrivateKey branch, because privateKeyData would
		 * call this method.
		 */
		public BigInteger getPrivateExponent() {
			throw new UnsupportedOperationException("RSACardInternalPrivateKey#getPrivateExponent");
		}

		public String getAlgorithm() {
			return "RSA";
		}

		public String getFormat() {
			return null;
		}

		public byte[] getEncoded() {
			return null;
		}

		@Override
		public String toString() {
			return "RSACardInternalPrivateKey [keyIndex=" + keyIndex + ",keyUsage=" + keyUsage + "]";
		}
	}

	// ==============================================================================================================

	@Override
	public KeyPair generateKeyPair(boolean isExport, int bitLength, int keyIndex, int keyUsage) throws CryptoException {
		// The public buffer is 4 + 2*512 = 1028 bytes. n sits at offset 4 and e at offset 516, and
		// each takes 512 bytes.
		final byte[] pubKeyData = new byte[4 + 2 * FIELD];
		try {
			// The private buffer is 4 + 3*512 + 5*256 = 2820 bytes. It holds n, e, d, p, q, dP, dQ
			// and the CRT coefficient as fields 0 to 7, in the order RSAPrivateCrtKeySpec reads
			// them below.
			final byte[] priKeyData = new byte[4 + 3 * FIELD + 5 * FIELD / 2];
			final int returnValue;
			// For exportable pairs the card generates the key and both halves come back. Otherwise
			// the key already at keyIndex is used, and bitLength is ignored.
			if (isExport) {
				returnValue = this.cryptoAPI.generateKeyPairRSA(bitLength, pubKeyData, priKeyData);
			} else if (keyUsage == 1 || keyUsage == 2) {
				// Internal keys stay on the card; only the public half at this index and usage is exported.
				returnValue = this.cryptoAPI.exportPublicKeyRSA(keyIndex, keyUsage, pubKeyData);
			} else {
				throw new CryptoParameterException("RSACard generateKeyPair rejected with keyUsage=" + keyUsage);
			}
			// One check covers both branches, so a failed public-key export is reported under the
			// same operation name as generation.
			checkReturnValue("generateKeyPairRSA", returnValue);
			final KeyFactory keyFactory = KeyFactory.getInstance("RSA", SADKProvider.INSTANCE());
			// Fields are read as unsigned big-endian numbers, so the leading zero bytes of a
			// 512-byte field do not change the value.
			final RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(new RSAPublicKeySpec(get(pubKeyData, 0), get(pubKeyData, 1)));
			final PrivateKey privateKey;
			if (isExport) {
				privateKey = keyFactory.generatePrivate(new RSAPrivateCrtKeySpec(get(priKeyData, 0), get(priKeyData, 1), get(priKeyData, 2),
						get(priKeyData, 3), get(priKeyData, 4), get(priKeyData, 5), get(priKeyData, 6), get(priKeyData, 7)));
			} else {
				// This object carries no secret, only what privateKeyOperation needs to address
				// the key on the card.
				privateKey = new RSACardInternalPrivateKey(keyIndex, keyUsage, publicKey);
			}
			return new KeyPair(publicKey, privateKey);
		} catch (final CryptoException e) {
			// A CryptoException is logged and rethrown unchanged. The next catch wraps every other
			// error, such as a KeyFactory failure, in a new CryptoException.
			LoggerManager.exceptionLogger.error("RSACard generateKeyPair failure: isExport={},bitLength={},keyIndex={},keyUsage={}", isExport, bitLength, keyIndex, keyUsage, e);
			throw e;
		} catch (final Throwable e) {
			LoggerManager.exceptionLogger.error("RSACard generateKeyPair failure: isExport={},bitLength={},keyIndex={},keyUsage={}", isExport, bitLength, keyIndex, keyUsage, e);
			throw new CryptoException("RSACard generateKeyPair failure", e);
		}
	}

	/**
	 * Builds a type-1 block the size of the modulus around the caller's DigestInfo and runs the
	 * private operation on it. For a 2048-bit key the DigestInfo may be at most 256 - 11 = 245
	 * bytes, otherwise the padding step throws.
	 */
	@Override
	public byte[] signByHash(PrivateKey privateKey, byte[] digestInfoBytes) throws CryptoException {
		if (digestInfoBytes == null || digestInfoBytes.length == 0) {
			throw new CryptoParameterException("RSACard signByHash missing hashValue");
		}
		final int moduleLength = moduleLength(privateKey);
		return privateKeyOperation(privateKey, RSACardP1Decoder.addPKCS1Padding(digestInfoBytes, moduleLength, true));
	}

	@Override
	public boolean verifyByHash(PublicKey publicKey, byte[] digestInfoBytes, byte[] signData) throws CryptoException {
		if (digestInfoBytes == null || digestInfoBytes.length == 0) {
			throw new CryptoParameterException("RSACard verifyByHash missing hashValue");
		}
		final int moduleLength = moduleLength(publicKey);
		// The raw public operation only accepts a signature one modulus long, for example exactly
		// 256 bytes for a 2048-bit key.
		if (signData == null || signData.length != moduleLength) {
			throw new CryptoParameterException("RSACard verifyByHash invalid signedLength, moduleLength=" + moduleLength);
		}
		final byte[] decryptData = publicKeyOperation(publicKey, signData);
		final boolean verifyResult;
		try {
			// The result is true only when the stripped payload equals the expected DigestInfo
			// byte for byte. A malformed padding is logged and reported as false rather than
			// thrown.
			verifyResult = Arrays.equals(digestInfoBytes, RSACardP1Decoder.delPKCS1Padding(decryptData, moduleLength, true));
		} catch (final CryptoException e) {
			LoggerManager.exceptionLogger.warn("RSACard verifyByHash PKCS1Padding decode failure: signData={}", DataHelper.dump4KPartData(signData), e);
			return false;
		}
		if (!verifyResult) {
			LoggerManager.exceptionLogger.warn("RSACard verifyByHash returnFalse, digestInfoBytes={}", DataHelper.dump4KPartData(digestInfoBytes));
		}
		return verifyResult;
	}

	/**
	 * Type-2 padding uses fresh random nonzero bytes, so encrypting the same data twice gives
	 * different ciphertexts. The input is limited to the modulus length minus 11 bytes.
	 */
	@Override
	public byte[] encrypt(PublicKey publicKey, byte[] sourceData) throws CryptoException {
		if (sourceData == null || sourceData.length == 0) {
			throw new CryptoParameterException("RSACard encrypt missing sourceData");
		}
		return publicKeyOperation(publicKey, RSACardP1Decoder.addPKCS1Padding(sourceData, moduleLength(publicKey), false));
	}

	@Override
	public byte[] decrypt(PrivateKey privateKey, byte[] encryptData) throws CryptoException {
		final int moduleLength = moduleLength(privateKey);
		// The ciphertext must be exactly one modulus long. The private result is then stripped of
		// its type-2 padding, and a bad header or a missing separator throws.
		if (encryptData == null || encryptData.length != moduleLength) {
			throw new CryptoParameterException("RSACard decrypt invalid encryptLength, moduleLength=" + moduleLength);
		}
		return RSACardP1Decoder.delPKCS1Padding(privateKeyOperation(privateKey, encryptData), moduleLength, false);
	}

	/**
	 * Hashing and DigestInfo construction happen in software through RSACardHashHelper, not on the
	 * card.
	 */
	@Override
	public byte[] hashDigestInfo(Mechanism mechanism, byte[] sourceData) throws CryptoException {
		return RSACardHashHelper.hashDigestInfo(mechanism, sourceData);
	}

	@Override
	public byte[] hashDigestInfo(Mechanism mechanism, InputStream sourceStream) throws CryptoException {
		return RSACardHashHelper.hashDigestInfo(mechanism, sourceStream);
	}

	@Override
	public byte[] buildDigestInfo(Mechanism mechanism, byte[] hashValue) throws CryptoException {
		return RSACardHashHelper.buildDigestInfo(mechanism, hashValue);
	}

	@Override
	public boolean idleTest() throws CryptoException {
		try {
			return this.cryptoAPI.idleTest();
		} catch (final Throwable e) {
			LoggerManager.exceptionLogger.error("RSACard idleTest failure", e);
			throw new CryptoException("RSACard idleTest failure", e);
		}
	}

	/**
	 * 不做校验, 直接返回指定的密钥号<br>
	 */
	@Override
	public int ensureKeyIndexValid(int keyIndex) throws CryptoException {
		// privateKeyOperation passes each card key index through this method before every internal
		// operation, so any range check placed here applies to all card private operations.
		return keyIndex;
	}

	// ==============================================================================================================

	private byte[] privateKeyOperation(PrivateKey privateKey, byte[] input) throws CryptoException {
		// The output has the input's length, which is the modulus length for every caller in this
		// class, because the bridge writes one result block of that size.
		final byte[] output = new byte[input.length];
		try {
			final int returnValue;
			// RSACardInternalPrivateKey is itself an RSAPrivateKey, so this test must come first.
			// In the other branch, privateKeyData would reach its throwing getPrivateExponent.
			if (privateKey instanceof RSACardInternalPrivateKey) {
				final RSACardInternalPrivateKey cardKey = (RSACardInternalPrivateKey) privateKey;
				returnValue = this.cryptoAPI.internalPrivateKeyOperationRSA(ensureKeyIndexValid(cardKey.keyIndex), cardKey.keyUsage, input, input.length, output);
			} else if (privateKey instanceof RSAPrivateKey) {
				// Keys that are not on the card are serialized in full and sent with each call.
				returnValue = this.cryptoAPI.externalPrivateKeyOperationRSA(privateKeyData((RSAPrivateKey) privateKey), input, input.length, output);
			} else {
				throw new CryptoParameterException("invalid privateKey(required RSAPrivateKey)");
			}
			checkReturnValue("privateKeyOperationRSA", returnValue);
			return output;
		} catch (final CryptoException e) {
			LoggerManager.exceptionLogger.error("RSACard privateKeyOperation failure: privateKey={}", privateKey, e);
			throw e;
		} catch (final Throwable e) {
			LoggerManager.exceptionLogger.error("RSACard privateKeyOperation failure: privateKey={}", privateKey, e);
			throw new CryptoException("RSACard privateKeyOperation failure", e);
		}
	}

	private byte[] publicKeyOperation(PublicKey publicKey, byte[] input) throws CryptoException {
		final byte[] output = new byte[input.length];
		try {
			// A key that is not an RSAPublicKey fails this cast, and the catch below reports it as
			// a wrapped CryptoException.
			final RSAPublicKey rsaKey = (RSAPublicKey) publicKey;
			// This uses the same 1028-byte layout that generateKeyPair reads, with n in field 0
			// and e in field 1.
			final byte[] pubKeyData = new byte[4 + 2 * FIELD];
			put(pubKeyData, 0, rsaKey.getModulus());
			put(pubKeyData, 1, rsaKey.getPublicExponent());
			checkReturnValue("externalPublicKeyOperationRSA", this.cryptoAPI.externalPublicKeyOperationRSA(pubKeyData, input, input.length, output));
			return output;
		} catch (final CryptoException e) {
			LoggerManager.exceptionLogger.error("RSACard publicKeyOperation failure: publicKey={}", publicKey, e);
			throw e;
		} catch (final Throwable e) {
			LoggerManager.exceptionLogger.error("RSACard publicKeyOperation failure: publicKey={}", publicKey, e);
			throw new CryptoException("RSACard publicKeyOperation failure", e);
		}
	}

	/**
	 * Rounds the modulus bit length up to whole bytes: 2048 bits gives (2048 + 7) / 8 = 256, and
	 * 1025 bits gives 129.
	 */
	private static int moduleLength(Object key) throws CryptoException {
		if (key instanceof RSAPublicKey) {
			return (((RSAPublicKey) key).getModulus().bitLength() + 7) / 8;
		} else if (key instanceof RSAPrivateKey) {
			return (((RSAPrivateKey) key).getModulus().bitLength() + 7) / 8;
		}
		throw new CryptoParameterException("invalid key(required RSA key)");
	}

	/**
	 * For a key without CRT values only n and d are set, and e and fields 3 to 7 stay zero-filled
	 * from allocation.
	 */
	private static byte[] privateKeyData(RSAPrivateKey key) {
		final byte[] priKeyData = new byte[4 + 3 * FIELD + 5 * FIELD / 2];
		put(priKeyData, 0, key.getModulus());
		put(priKeyData, 2, key.getPrivateExponent());
		if (key instanceof RSAPrivateCrtKey) {
			final RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey) key;
			put(priKeyData, 1, crtKey.getPublicExponent());
			put(priKeyData, 3, crtKey.getPrimeP());
			put(priKeyData, 4, crtKey.getPrimeQ());
			put(priKeyData, 5, crtKey.getPrimeExponentP());
			put(priKeyData, 6, crtKey.getPrimeExponentQ());
			put(priKeyData, 7, crtKey.getCrtCoefficient());
		}
		return priKeyData;
	}

	/**
	 * Zero is the only success code. Any other value becomes a CryptoException that names the
	 * operation and shows the code as eight hex digits.
	 */
	private static void checkReturnValue(String operation, int returnValue) throws CryptoException {
		if (returnValue != 0) {
			throw new CryptoException(String.format("cryptoAPI.%s returnValue=0x%08x", operation, returnValue));
		}
	}

	/** 卡密钥数据的第field个字段: 前3个各FIELD字节, 其后各FIELD/2字节, 起始于4字节的比特长度之后 */
	private static int offset(int field) {
		// Worked offsets: field 0 starts at 4, field 1 at 516, field 2 at 1028, field 3 at 1540,
		// field 4 at 1796 and field 7 at 2564. The last field ends at 2564 + 256 = 2820, which is
		// the private buffer size.
		return 4 + (field < 3 ? field * FIELD : 3 * FIELD + (field - 3) * FIELD / 2);
	}

	private static int length(int field) {
		return field < 3 ? FIELD : FIELD / 2;
	}

	/**
	 * Copies the field's bytes and reads them as a positive number, so a high first byte is not
	 * taken as a sign bit.
	 */
	private static BigInteger get(byte[] keyData, int field) {
		return new BigInteger(1, Arrays.copyOfRange(keyData, offset(field), offset(field) + length(field)));
	}

	/**
	 * Writes the value as a fixed-width unsigned field of length(field) bytes at the field's
	 * offset, which get reads back unchanged.
	 */
	private static void put(byte[] keyData, int field, BigInteger value) {
		System.arraycopy(GMTBigIntegerUtil.asUnsignedNByteArray(value, length(field)), 0, keyData, offset(field), length(field));
	}
}
