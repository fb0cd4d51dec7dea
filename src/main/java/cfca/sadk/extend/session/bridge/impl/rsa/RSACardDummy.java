/*
 * Runs RSA key generation, signing and verifying of ready-made DigestInfo bytes, and encryption
 * and decryption in memory through native JNI calls, behind the same interface a hardware card
 * would implement. Each key operation first turns the caller's key into the class's own key
 * wrapper, then checks input lengths against the modulus byte length. It then adds or removes
 * PKCS1 padding with RSACardP1Decoder and runs the raw RSA operation natively into a buffer the
 * size of the modulus. Input problems raise CryptoParameterException; native or padding failures
 * are logged and rethrown as CryptoException. Hashing and DigestInfo building are passed straight
 * to RSACardHashHelper.
 */
package cfca.sadk.extend.session.bridge.impl.rsa;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoParameterException;
import cfca.sadk.extend.session.IExtendRSA;
import cfca.sadk.extend.session.util.DataHelper;
import cfca.sadk.lib.crypto.jni.JNIRSA;
import cfca.sadk.jcajce.provider.SADKProvider;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.rsa.BCRSAPrivateCrtKey;
import cfca.sadk.system.logging.LoggerManager;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Arrays;

/**
 * 虚假的RSA密码卡，用以内存计算RSA的运算要求
 */
public final class RSACardDummy implements IExtendRSA {

	// 内部静态持有单例，用以延迟加载
	public static class Dummy {
		/**
		 * The JVM creates this instance when Dummy is first initialized, so it is not built until
		 * INSTANCE is first read, and class initialization runs it only once.
		 */
		public static final RSACardDummy INSTANCE = new RSACardDummy();
	}

	/**
	 * 参与签名hash值的最小长度
	 */
	private final int minHashLength = 16;

	/**
	 * 参与签名hash值的第一个字节大多是 sequence ASN1的tag=0x30
	 */
	private final int sequenceAsn1Tag = 0x30;

	/**
	 * 根据PKCS1的要求，编码之时的最小填充长度
	 */
	private final int minPaddingLength = 11;

	/**
	 * 仅支持isExport=true，密钥对在内存中生成
	 */
	public KeyPair generateKeyPair(final boolean isExport, final int bitLength, final int keyIndex, final int keyUsage)
			throws CryptoException {
		// Only exportable in-memory key pairs are supported; a false flag reaches the throw below,
		// and keyIndex and keyUsage are ignored.
		if (isExport) {
			try {
				// bitLength is passed to the native generator without any check here; a rejected
				// length comes back as an exception and is wrapped below.
				final KeyPair keypair = JNIRSA.RSAGenerateKeyPair(bitLength);
				// The casts expect the native call to return an RSAPublicKey and an
				// RSAPrivateCrtKey; a different type raises ClassCastException, which the catch
				// below turns into CryptoException.
				return new KeyPair(
						new RSACardDummyPublicKey((RSAPublicKey) keypair.getPublic()),
						new RSACardDummyPrivateKey((RSAPrivateCrtKey) keypair.getPrivate()));
			} catch (final Exception e) {
				LoggerManager.exceptionLogger.error("RSACardDummy generateKeyPair failure", e);
				throw new CryptoException("RSACardDummy generateKeyPair failure", e);
			} catch (final Throwable e) {
				LoggerManager.exceptionLogger.error("RSACardDummy generateKeyPair failure", e);
				throw new CryptoException("RSACardDummy generateKeyPair failure", e);
			}
		} else {
			throw new CryptoException("RSACardDummy do not support isExport=false");
		}
	}

	/**
	 * 根据外面算好的hash值进行sign
	 */
	public final byte[] signByHash(final PrivateKey privateKey, final byte[] digestInfoBytes) throws CryptoException {

		// The key is converted first, so a null or non-RSA key is rejected before the digest is
		// looked at.
		final RSACardDummyPrivateKey dummyPrivateKey = this.convertPrivateKey(privateKey);
		final int moduleLength = dummyPrivateKey.moduleBytesLength;

		// check hashValue
		if (digestInfoBytes == null || digestInfoBytes.length == 0) {
			throw new CryptoParameterException("RSACardDummy signByHash missing hashValue");
		}
		// Input must be at least 16 bytes and start with the DER SEQUENCE tag that a DigestInfo
		// starts with, so a bare hash value is rejected here.
		if (digestInfoBytes.length < minHashLength || digestInfoBytes[0] != sequenceAsn1Tag) {
			throw new CryptoParameterException("RSACardDummy signByHash invalid hashValue: " +
					DataHelper.dump4KPartData(digestInfoBytes));
		}
		// The PKCS1 padding needs 11 bytes of the block. For a 2048-bit key the modulus is 256
		// bytes, so the limit is 245; a SHA-256 DigestInfo of 51 bytes fits.
		final int limitLength = moduleLength - minPaddingLength;
		if (digestInfoBytes.length > limitLength) {
			throw new CryptoParameterException("RSACardDummy signByHash invalid hashLength: " +
					digestInfoBytes.length + ",limitLength=" + limitLength);
		}

		byte[] pkcs1Encoding = null;
		try {
			// The true flag is the same one verifyByHash passes when removing the padding, while
			// encrypt and decrypt use false.
			pkcs1Encoding = RSACardP1Decoder.addPKCS1Padding(digestInfoBytes, moduleLength, true);
		} catch (final Exception e) {
			LoggerManager.exceptionLogger.error(
					"RSACardDummy signByHash PKCS1Padding encode failure, digestInfoBytes={},moduleLength={}",
					DataHelper.dump4KPartData(digestInfoBytes),
					moduleLength, e);
			throw new CryptoException("RSACardDummy signByHash PKCS1Padding encode failure", e);
		}

		// The native call writes into this buffer, so it must be exactly as long as the modulus;
		// the signature is therefore always moduleBytesLength bytes.
		final byte[] signData = new byte[dummyPrivateKey.moduleBytesLength];
		boolean operationResult;
		try {
			// The private key goes to the native side both as its encoded bytes and as the
			// reference held by the wrapper.
			operationResult = JNIRSA.dowithPrivateKey(
					pkcs1Encoding, dummyPrivateKey.jniEncodedBytes, signData, dummyPrivateKey.getPrivateKeyRef());
		} catch (final Exception e) {
			LoggerManager.exceptionLogger.error(
					"RSACardDummy signByHash failure, pkcs1Encoding={},dummyPrivateKey={}",
					DataHelper.dump4KPartData(pkcs1Encoding),
					dummyPrivateKey.dumpPublicKey(), e);
			throw new CryptoException("RSACardDummy signByHash failure", e);
		}
		// The native call can report failure by returning false without throwing, so that case
		// must be turned into an exception here.
		if (!operationResult) {
			LoggerManager.exceptionLogger.error(
					"RSACardDummy signByHash failure,operationResult={}, pkcs1Encoding={},dummyPrivateKey={}",
					operationResult, DataHelper.dump4KPartData(pkcs1Encoding),
					dummyPrivateKey.dumpPublicKey());
			throw new CryptoException("RSACardDummy signByHash failure: operationResult=" +
					operationResult);
		}

		return signData;
	}

	/**
	 * 根据外面算好的hash值进行verify
	 */
	public final boolean verifyByHash(final PublicKey publicKey, final byte[] digestInfoBytes, final byte[] signData)
			throws CryptoException {

		// Same key conversion as signing, so a null or non-RSA public key fails before any checks.
		final RSACardDummyPublicKey dummyPublicKey = this.convertPublicKey(publicKey);
		final int moduleLength = dummyPublicKey.moduleBytesLength;

		// check hashValue
		if (digestInfoBytes == null || digestInfoBytes.length == 0) {
			throw new CryptoParameterException("RSACardDummy verifyByHash missing hashValue");
		}
		// These digest checks match signByHash, so any input that signByHash accepts also passes
		// here.
		if (digestInfoBytes.length < minHashLength || digestInfoBytes[0] != sequenceAsn1Tag) {
			throw new CryptoParameterException("RSACardDummy verifyByHash invalid hashValue: " +
					DataHelper.dump4KPartData(digestInfoBytes));
		}
		final int limitLength = moduleLength - minPaddingLength;
		if (digestInfoBytes.length > limitLength) {
			throw new CryptoParameterException("RSACardDummy verifyByHash invalid hashLength: " +
					digestInfoBytes.length + ",limitLength=" + limitLength);
		}
		// check signdata
		if (signData == null || signData.length == 0) {
			throw new CryptoParameterException("RSACardDummy verifyByHash missing signedData");
		}
		// The signature must be exactly as long as the modulus, e.g. 256 bytes for a 2048-bit key;
		// a signature with its leading zero bytes removed is rejected, not padded back.
		if (signData.length != moduleLength) {
			throw new CryptoParameterException("RSACardDummy verifyByHash invalid signedLength: " +
					signData.length + ",moduleLength=" + moduleLength);
		}

		final byte[] decryptData = new byte[moduleLength];
		boolean operationResult;
		try {
			// This public-key operation uses the JNIRSA class in the cryptokit.jni package, not
			// the imported one used for private-key operations.
			operationResult = cryptokit.jni.JNIRSA.dowithPublicKey(signData, dummyPublicKey.jniEncodedBytes, decryptData);
		} catch (final Exception e) {
			LoggerManager.exceptionLogger.error("RSACardDummy verifyByHash failure, signData={},dummyPublicKey={}",
					DataHelper.dump4KPartData(signData), dummyPublicKey.dumpPublicKey(), e);
			throw new CryptoException("RSACardDummy verifyByHash failure", e);
		}
		if (!operationResult) {
			LoggerManager.exceptionLogger.error(
					"RSACardDummy verifyByHash failure,operationResult={}, pkcs1Encoding={},dummyPublicKey={}",
					operationResult, DataHelper.dump4KPartData(signData), dummyPublicKey.dumpPublicKey());
			throw new CryptoException("RSACardDummy verifyByHash failure: operationResult=" + operationResult);
		}

		// 解PKCS1Padding
		byte[] returnDecryptBytes = null;
		try {
			// A signature that does not decrypt to valid padding throws CryptoException here,
			// instead of returning false.
			returnDecryptBytes = RSACardP1Decoder.delPKCS1Padding(decryptData, moduleLength, true);
		} catch (final Exception e) {
			LoggerManager.exceptionLogger.error(
					"RSACardDummy verifyByHash PKCS1Padding decode failure, decryptData={},moduleLength={}, signData={},dummyPublicKey={}",
					DataHelper.dump4KPartData(decryptData), moduleLength, DataHelper.dump4KPartData(signData),
					dummyPublicKey.dumpPublicKey(), e);
			throw new CryptoException("RSACardDummy verifyByHash PKCS1Padding decode failure", e);
		}

		// The whole DigestInfo is compared byte for byte, so a matching hash under a different
		// algorithm identifier still returns false.
		final boolean verifyResult = Arrays.equals(digestInfoBytes, returnDecryptBytes);
		// A mismatch is only logged; the caller gets false, not an exception.
		if (!verifyResult) {
			LoggerManager.exceptionLogger.error(
					"RSACardDummy verifyByHash returnFalse, digestInfoBytes={},decryptData={}, signData={},dummyPublicKey={}",
					DataHelper.dump4KPartData(digestInfoBytes), DataHelper.dump4KPartData(decryptData),
					DataHelper.dump4KPartData(signData), dummyPublicKey.dumpPublicKey());
		}
		return verifyResult;
	}

	/**
	 * encrypt单独考虑源文不需要进行hash的需求，但rsa最大可以encrypt (moduleLength - minPaddingLength)字节
	 */
	public byte[] encrypt(final PublicKey publicKey, final byte[] sourceData) throws CryptoException {

		// Encryption takes raw data, so none of the DigestInfo checks apply; only length is
		// checked.
		final RSACardDummyPublicKey dummyPublicKey = this.convertPublicKey(publicKey);
		final int moduleLength = dummyPublicKey.moduleBytesLength;

		// check source
		if (sourceData == null || sourceData.length == 0) {
			throw new CryptoParameterException("RSACardDummy encrypt missing sourceData");
		}
		// At most moduleLength minus 11 bytes can be encrypted, e.g. 245 bytes with a 2048-bit
		// key; longer data must be split by the caller.
		final int limitLength = moduleLength - minPaddingLength;
		if (sourceData.length > limitLength) {
			throw new CryptoParameterException("RSACardDummy encrypt invalid sourceLength: " +
					sourceData.length + ",limitLength=" + limitLength);
		}

		byte[] pkcs1Encoding = null;
		try {
			// The false flag selects the padding mode that decrypt removes with the same flag.
			pkcs1Encoding = RSACardP1Decoder.addPKCS1Padding(sourceData, moduleLength, false);
		} catch (final Exception e) {
			LoggerManager.exceptionLogger.error(
					"RSACardDummy encrypt PKCS1Padding encode failure, sourceData={},moduleLength={}",
					DataHelper.dump4KPartData(sourceData), moduleLength, e);
			throw new CryptoException("RSACardDummy encrypt PKCS1Padding encode failure", e);
		}

		// The ciphertext is always exactly moduleLength bytes, which is the length decrypt
		// requires.
		final byte[] encryptData = new byte[moduleLength];
		boolean operationResult;
		try {
			operationResult = cryptokit.jni.JNIRSA.dowithPublicKey(pkcs1Encoding, dummyPublicKey.jniEncodedBytes, encryptData);
		} catch (final Exception e) {
			LoggerManager.exceptionLogger.error("RSACardDummy encrypt failure, pkcs1Encoding={},dummyPublicKey={}",
					DataHelper.dump4KPartData(pkcs1Encoding), dummyPublicKey.dumpPublicKey(), e);
			throw new CryptoException("RSACardDummy encrypt failure", e);
		}
		if (!operationResult) {
			LoggerManager.exceptionLogger.error(
					"RSACardDummy encrypt failure, operationResult={},pkcs1Encoding={},dummyPublicKey={}",
					operationResult, DataHelper.dump4KPartData(pkcs1Encoding),
					dummyPublicKey.dumpPublicKey());
			throw new CryptoException("RSACardDummy encrypt: operationResult=" + operationResult);
		}

		return encryptData;
	}

	/**
	 * decrypt强调了需要清除PKCS1Padding
	 */
	public byte[] decrypt(final PrivateKey privateKey, final byte[] encryptData) throws CryptoException {

		final RSACardDummyPrivateKey dummyPrivateKey = this.convertPrivateKey(privateKey);
		final int moduleLength = dummyPrivateKey.moduleBytesLength;

		// check encryptData
		if (encryptData == null || encryptData.length == 0) {
			throw new CryptoParameterException("RSACardDummy decrypt missing encryptData");
		}
		// The ciphertext must be exactly modulus-length, matching what encrypt produces.
		if (encryptData.length != moduleLength) {
			throw new CryptoParameterException("RSACardDummy decrypt invalid encryptLength: " +
					encryptData.length + ",moduleLength=" + moduleLength);
		}

		final byte[] decryptData = new byte[moduleLength];
		boolean operationResult;
		try {
			// Raw private-key operation over the whole block; the padding is still in decryptData
			// afterwards.
			operationResult = JNIRSA.dowithPrivateKey(
					encryptData, dummyPrivateKey.jniEncodedBytes, decryptData, dummyPrivateKey.getPrivateKeyRef());
		} catch (final Exception e) {
			LoggerManager.exceptionLogger.error("RSACardDummy decrypt failure, encryptData={},dummyPrivateKey={}",
					DataHelper.dump4KPartData(encryptData), dummyPrivateKey.dumpPublicKey(), e);
			throw new CryptoException("RSACardDummy decrypt failure", e);
		}
		if (!operationResult) {
			LoggerManager.exceptionLogger.error(
					"RSACardDummy decrypt failure, operationResult={},encryptData={},dummyPrivateKey={}",
					operationResult, DataHelper.dump4KPartData(encryptData),
					dummyPrivateKey.dumpPublicKey());
			throw new CryptoException("RSACardDummy decrypt failure: operationResult=" + operationResult);
		}

		// 解PKCS1Padding
		try {
			// Removing the padding gives the original plaintext; a malformed block, e.g. from a
			// wrong key, becomes CryptoException.
			return RSACardP1Decoder.delPKCS1Padding(decryptData, moduleLength, false);
		} catch (final Exception e) {
			LoggerManager.exceptionLogger.error(
					"RSACardDummy decrypt PKCS1Padding decode failure, decryptData={},moduleLength={},encryptData={},dummyPrivateKey={}",
					DataHelper.dump4KPartData(decryptData), moduleLength, DataHelper.dump4KPartData(encryptData),
					dummyPrivateKey.dumpPublicKey(), e);
			throw new CryptoException("RSACardDummy decrypt PKCS1Padding decode failure", e);
		}
	}

	/**
	 * 转换成RSACardDummy支持的privateKey
	 */
	private final RSACardDummyPrivateKey convertPrivateKey(final PrivateKey privateKey) throws CryptoException {
		if (privateKey == null) {
			throw new CryptoParameterException("missing privateKey");
		}
		RSACardDummyPrivateKey outputPrivateKey = null;
		// An existing wrapper is used as it is, so keys made by generateKeyPair skip conversion.
		if (privateKey instanceof RSACardDummyPrivateKey) {
			outputPrivateKey = (RSACardDummyPrivateKey) privateKey;
		} else if (privateKey instanceof RSAPrivateCrtKey) {
			outputPrivateKey = new RSACardDummyPrivateKey((RSAPrivateCrtKey) privateKey);
		} else if (privateKey instanceof RSAPrivateKey) {
			// 非CRT私钥：仅保留模数和私钥指数，其余CRT参数置零
			final RSAPrivateKey rsaKey = (RSAPrivateKey) privateKey;
			final BCRSAPrivateCrtKey crtKey;
			try {
				// The public exponent is also set to zero, since a plain RSAPrivateKey does not
				// carry it; the result is then wrapped the same way as a real CRT key.
				crtKey = (BCRSAPrivateCrtKey) KeyFactory.getInstance("RSA", SADKProvider.INSTANCE()).generatePrivate(
					new RSAPrivateCrtKeySpec(rsaKey.getModulus(),
							BigInteger.ZERO, rsaKey.getPrivateExponent(),
							BigInteger.ZERO, BigInteger.ZERO,
							BigInteger.ZERO, BigInteger.ZERO,
							BigInteger.ZERO));
			} catch (final GeneralSecurityException e) {
				// Only GeneralSecurityException from the key factory is mapped here.
				throw new CryptoParameterException("invalid privateKey(non-CRT)", e);
			}
			outputPrivateKey = new RSACardDummyPrivateKey(crtKey);
		} else {
			// Non-RSA private keys are rejected.
			throw new CryptoParameterException("invalid privateKey(required RSAPrivateKey)");
		}
		return outputPrivateKey;
	}

	/**
	 * 转换成RSACardDummy支持的publicKey
	 */
	private final RSACardDummyPublicKey convertPublicKey(final PublicKey publicKey) throws CryptoException {
		if (publicKey == null) {
			throw new CryptoParameterException("missing publicKey");
		}
		RSACardDummyPublicKey outputPublicKey = null;
		// Wrappers are reused; any other RSAPublicKey is wrapped fresh on every call.
		if (publicKey instanceof RSACardDummyPublicKey) {
			outputPublicKey = (RSACardDummyPublicKey) publicKey;
		} else if (publicKey instanceof RSAPublicKey) {
			outputPublicKey = new RSACardDummyPublicKey((RSAPublicKey) publicKey);
		} else {
			throw new CryptoParameterException("invalid publicKey(required RSAPublicKey)");
		}
		return outputPublicKey;
	}

	/**
	 * 看看接口是否通畅，总是返回true
	 */
	public boolean idleTest() throws CryptoException {
		// No native or key state is checked, since there is no device to reach.
		return true;
	}

	/**
	 * 为了实现接口，直接返回keyIndex
	 */
	public int ensureKeyIndexValid(final int keyIndex) throws CryptoException {
		// Keys live in memory rather than in card slots, so any index is accepted unchanged.
		return keyIndex;
	}

	/**
	 * 外部hash实现入口
	 */
	public byte[] hashDigestInfo(final Mechanism mechanism, final byte[] sourceData) throws CryptoException {
		// Hashes the data and wraps it as DigestInfo, which is the form signByHash and
		// verifyByHash accept.
		return RSACardHashHelper.hashDigestInfo(mechanism, sourceData);
	}

	/**
	 * 外部hash实现入口
	 */
	public byte[] hashDigestInfo(final Mechanism mechanism, final InputStream sourceStream) throws CryptoException {
		// Stream form of the same hashing; reading the stream is left to RSACardHashHelper.
		return RSACardHashHelper.hashDigestInfo(mechanism, sourceStream);
	}

	/**
	 * 外部DigestInfo组成接口
	 */
	public byte[] buildDigestInfo(final Mechanism mechanism, final byte[] hashValue) throws CryptoException {
		// Wraps a hash the caller already computed into DigestInfo for use with signByHash or
		// verifyByHash.
		return RSACardHashHelper.buildDigestInfo(mechanism, hashValue);
	}
}
