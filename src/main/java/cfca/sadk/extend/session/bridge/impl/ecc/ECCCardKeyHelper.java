/*
 * Turns EC keys that come from outside the card layer into the card wrapper types. It either
 * decodes X.509 or PKCS#8 bytes through a KeyFactory from the SADK provider, or wraps Bouncy
 * Castle key objects that already exist. Keys that are already wrapper types pass through
 * unchanged, and unsupported key classes raise CryptoException. Null input is rejected with
 * CryptoParameterException before any other work. dumpPublicKey produces the shared text form that
 * ECCCardPublicKey caches for its parameter string.
 */
package cfca.sadk.extend.session.bridge.impl.ecc;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoParameterException;
import cfca.sadk.extend.session.util.DataHelper;
import cfca.sadk.jcajce.provider.SADKProvider;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public final class ECCCardKeyHelper {

	private ECCCardKeyHelper() {
	}

	/**
	 * 从公钥数据解析ECC公钥对象(X.509编码)
	 * 
	 * @param x509SoftKeyData - X.509编码公钥数据
	 * @return - 公钥对象<b>ECCCardPublicKey</b>
	 * @throws CryptoException
	 * @see java.security.KeyFactory
	 * @see java.security.spec.X509EncodedKeySpec
	 */
	public static final PublicKey decodeECPublicKey(byte[] x509SoftKeyData) throws CryptoException {
		if (x509SoftKeyData == null) {
			throw new CryptoParameterException("ECCCard decodeECPublicKey failure with null publicKey");
		}

		try {
			// Each call looks up a new KeyFactory for the "EC" algorithm from the SADK provider
			// instance.
			KeyFactory kf = KeyFactory.getInstance("EC", SADKProvider.INSTANCE());
			X509EncodedKeySpec x509spec = new X509EncodedKeySpec(x509SoftKeyData);

			PublicKey pubKey = kf.generatePublic(x509spec);
			// The decoded key is cast to BCECPublicKey and wrapped; the wrapper's constructor
			// derives the curve from the key's parameters and throws CryptoException when no
			// ECCCurveId matches.
			return new ECCCardPublicKey((BCECPublicKey) pubKey);
		}
		catch (NoSuchAlgorithmException e) {
			throw new CryptoParameterException("ECCCard decodeECPublicKey failure with NoSuchAlgorithm", e);
		}
		catch (InvalidKeySpecException e) {
			throw new CryptoParameterException("ECCCard decodeECPublicKey failure with InvalidKeySpec", e);
		}
	}

	/**
	 * 从私钥数据解析ECC私钥对象(PKCS#8编码)
	 * 
	 * @param pkcs8SoftKeyData - PKCS#8编码私钥数据
	 * @return - 私钥对象<b>PrivateKey</b>
	 * @throws CryptoException
	 * @see java.security.KeyFactory
	 * @see java.security.spec.PKCS8EncodedKeySpec
	 */
	public static final PrivateKey decodeECPrivateKey(byte[] pkcs8SoftKeyData) throws CryptoException {
		if (pkcs8SoftKeyData == null) {
			throw new CryptoParameterException("ECCCard decodeECPrivateKey failure with null privateKey");
		}

		try {
			KeyFactory           kf = KeyFactory.getInstance("EC", SADKProvider.INSTANCE());
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(pkcs8SoftKeyData);

			PrivateKey privKey = kf.generatePrivate(keySpec);
			// The decoded key is cast to BCECPrivateKey and wrapped in ECCCardExternalPrivateKey,
			// so this method never returns a card-internal key.
			return new ECCCardExternalPrivateKey((BCECPrivateKey) privKey);
		}
		catch (NoSuchAlgorithmException e) {
			throw new CryptoParameterException("ECCCard decodeECPrivateKey failure with NoSuchAlgorithm", e);
		}
		catch (InvalidKeySpecException e) {
			throw new CryptoParameterException("ECCCard decodeECPrivateKey failure with InvalidKeySpec", e);
		}
	}

	/**
	 * 构建公钥对象
	 * 
	 * @param publicKey - 外部公钥(软件公钥对象)
	 * @return - 公钥对象<b>ECCCardPublicKey</b>
	 * @throws CryptoException
	 */
	public static final PublicKey buildPublicKey(PublicKey publicKey) throws CryptoException {
		if (publicKey == null) {
			throw new CryptoParameterException("ECCCard buildExternalPublicKey failure with null publicKey");
		}

		final BCECPublicKey pubKey;
		// The ECCCardPublicKey test must come first: that class extends BCECPublicKey, so checking
		// BCECPublicKey first would wrap an already wrapped key a second time.
		if (publicKey instanceof ECCCardPublicKey) {
			pubKey = ((ECCCardPublicKey) publicKey);
		}
		else if (publicKey instanceof BCECPublicKey) {
			pubKey = new ECCCardPublicKey((BCECPublicKey) publicKey);
		}
		else {
			// Unsupported types get a plain CryptoException rather than the parameter subclass
			// used for null, and the message names the rejected class.
			throw new CryptoException("ECCCard buildExternalPublicKey failure with not support key: " + publicKey.getClass());
		}
		return pubKey;
	}

	/**
	 * 构建私钥对象
	 * 
	 * @param privateKey - 外部私钥(软件私钥对象)
	 * @return - 私钥对象<b>ECCCardInternalPrivateKey</b>或<b>ECCCardExternalPrivateKey</b>
	 * @throws CryptoException
	 */
	public static final PrivateKey buildPrivateKey(PrivateKey privateKey) throws CryptoException {
		if (privateKey == null) {
			throw new CryptoParameterException("ECCCard buildExternalPrivateKey failure with null privateKey");
		}

		final PrivateKey privKey;
		// Both card wrapper types are returned as the same object, so an internal key keeps its
		// card index and usage.
		if (privateKey instanceof ECCCardInternalPrivateKey || privateKey instanceof ECCCardExternalPrivateKey) {
			privKey = privateKey;
		}
		else if (privateKey instanceof BCECPrivateKey) {
			privKey = new ECCCardExternalPrivateKey((BCECPrivateKey) privateKey);
		}
		else {
			throw new CryptoException("ECCCard buildExternalPrivateKey failure with not support key: " + privateKey.getClass());
		}
		return privKey;
	}

	/**
	 * 获取公钥值参数字符串
	 *
	 * @param pubX - 公钥参数<b>pubX</b>
	 * @param pubY - 公钥参数<b>pubY</b>
	 * @param pubH - 公钥参数<b>pubH</b>
	 * @return - 公钥参数字符串
	 */
	public static final String dumpPublicKey(byte[] pubX, byte[] pubY, byte[] pubH) {
		// The result has the form "X|Y|H=<hex X>|<hex Y>|<hex H>", with each array turned to hex
		// by DataHelper.toHexString.
		return String.format("X|Y|H=%s|%s|%s", DataHelper.toHexString(pubX), DataHelper.toHexString(pubY), DataHelper.toHexString(pubH));
	}
}
