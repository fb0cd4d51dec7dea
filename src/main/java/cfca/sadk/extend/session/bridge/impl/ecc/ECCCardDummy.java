/*
 * Implements the extended ECC interface entirely in software through a private Bouncy Castle
 * provider, with no card or device behind it. Keys are generated as exportable EC pairs and
 * wrapped as card key types. Each sign, verify, encrypt and decrypt call first turns the caller's
 * key into one of those types through ECCCardKeyHelper, then runs a provider Signature or Cipher.
 * For signing, the hash passes through ECCCardHashHelper.formatHashData unchanged, since
 * shiftRight is false, after a curve-support check. Device-oriented calls such as the idle tests
 * and the key-index check succeed without doing any work.
 */
package cfca.sadk.extend.session.bridge.impl.ecc;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoParameterException;
import cfca.sadk.extend.session.ECCCurveId;
import cfca.sadk.extend.session.IExtendECC;
import cfca.sadk.extend.session.util.DataHelper;
import cfca.sadk.extend.session.util.NumberHelper;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import cfca.sadk.org.bouncycastle.jce.provider.BouncyCastleProvider;
import cfca.sadk.org.bouncycastle.jce.spec.ECNamedCurveGenParameterSpec;
import cfca.sadk.system.logging.LoggerManager;

import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;

public final class ECCCardDummy implements IExtendECC {

	/**
	 * Holds the shared instance and provider; because they are nested, both are created when this
	 * holder class is first touched rather than when ECCCardDummy itself loads.
	 */
	public static class Dummy {
		public static final ECCCardDummy INSTANCE = new ECCCardDummy();

		/**
		 * One provider object is passed explicitly to every getInstance call below, so those
		 * lookups do not depend on which providers are installed globally.
		 */
		private static final BouncyCastleProvider SADK_PROVIDER = new BouncyCastleProvider();

	}
	
    //================================ KeyPair ================================
	
	//生成椭圆曲线密钥对
	@Override
	public KeyPair generateKeyPair(boolean isExport, int keyIndex, int keyUsage, int curveId) throws CryptoException {
		// Only exportable keys can be made here, because the pair is generated in memory and
		// returned whole, so a non-exportable request is refused before any work.
		if(!isExport)throw new CryptoException("ECCCardDummy do not support isExport=false");

		// ensure curveName support for card
		String hexCurveId = NumberHelper.hex(curveId);
		// Unknown ids stop here; the curve name from ECCCurveId drives generation, while the raw
		// curveId is stored in both wrappers.
		ECCCurveId eccCurveId = ECCCurveId.findECCCurveId(curveId);
		if (eccCurveId == null) {
			LoggerManager.exceptionLogger.error("ECCCardDummy generateKeypair failure: invalid curveId={}", hexCurveId);
			throw new CryptoException("ECCCardDummy generateKeypair failure: invalid curveId=" + hexCurveId);
		}

		try {
			AlgorithmParameterSpec params = new ECNamedCurveGenParameterSpec(eccCurveId.getCurveName());
			KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("EC", Dummy.SADK_PROVIDER);
			// A fresh SecureRandom seeds each generation.
			keyPairGen.initialize(params, new SecureRandom());
			KeyPair keyPair = keyPairGen.generateKeyPair();
			ECCCardPublicKey pubKey = new ECCCardPublicKey((BCECPublicKey) keyPair.getPublic(), curveId);
			// The private-key wrapper recomputes its own public key from d and serializes its key
			// data at construction, so a failure there also lands in the generic catch below.
			ECCCardExternalPrivateKey priKey = new ECCCardExternalPrivateKey((BCECPrivateKey) keyPair.getPrivate(), curveId);
			return new KeyPair(pubKey, priKey);
		} catch (NoSuchAlgorithmException e) {
			LoggerManager.exceptionLogger.error("ECCCardDummy generateKeypair failure: NoSuchAlgorithm for curveId={}", hexCurveId);
			throw new CryptoException("ECCCardDummy generateKeypair failure: NoSuchAlgorithm for curveId=" + hexCurveId, e);
		} catch (InvalidAlgorithmParameterException e) {
			LoggerManager.exceptionLogger.error("ECCCardDummy generateKeypair failure:  InvalidAlgorithmParameter for curveId={}", hexCurveId);
			throw new CryptoException("ECCCardDummy generateKeypair failure: InvalidAlgorithmParameter for curveId=" + hexCurveId, e);
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("ECCCardDummy generateKeypair failure: curveId={}", hexCurveId);
			throw new CryptoException("ECCCardDummy generateKeypair failure: curveId=" + NumberHelper.hex(curveId), e);
		}
	}
	
    //================================ SIGN/VERIFY indexKey ================================

	//只支持软件模拟密钥SoftKey进行签名操作,签名杂凑数据
	@Override
	public byte[] signByHash(PrivateKey privateKey, byte[] hashValue) throws CryptoException {
		// An empty or null digest is rejected up front with CryptoParameterException, before any
		// key conversion.
		if(hashValue == null || hashValue.length == 0) throw new CryptoParameterException("ECCCardDummy signByHash missing hashValue");

		ECCCardExternalPrivateKey cardKey = convertPrivateKey(privateKey);
		// With shiftRight false, formatHashData only checks that the curve is card-supported and
		// returns the same array, so the signer sees the caller's bytes exactly.
		byte[] hashData = ECCCardHashHelper.formatHashData(cardKey, hashValue, false);
		byte[] signData = null;
		try {
			// NONEwithECDSA applies no digest of its own, so hashValue must already be the message
			// digest; the wrapper key works directly because it extends BCECPrivateKey.
			Signature ecdsaSigner = Signature.getInstance("NONEwithECDSA", Dummy.SADK_PROVIDER);
			ecdsaSigner.initSign(cardKey);
			ecdsaSigner.update(hashData);
			signData = ecdsaSigner.sign();
		} catch (Exception e) {
			// Provider errors are logged with a dump of the hash and the key's public coordinates,
			// then rethrown wrapped.
			LoggerManager.exceptionLogger.error("ECCCardDummy signByHash failure,hashValue={},privateKey={}", DataHelper.dump4KPartData(hashValue), cardKey.dumpPublicKey(), e);
			throw new CryptoException("ECCCardDummy signByHash failure", e);
		}
		return signData;
	}


	//只支持软件模拟密钥SoftKey进行验签操作,签名杂凑数据验签
	@Override
	public boolean verifyByHash(PublicKey publicKey, byte[] hashValue, byte[] signValue) throws CryptoException {
		if(hashValue == null || hashValue.length == 0) throw new CryptoParameterException("ECCCardDummy verifyByHash missing hashValue");
		if(signValue == null || signValue.length == 0) throw new CryptoParameterException("ECCCardDummy verifyByHash missing signData");

		// The public key is normalised to ECCCardPublicKey so the same curve check in
		// formatHashData applies on both the signing and the verifying side.
		ECCCardPublicKey cardKey = convertPublicKey(publicKey);
		byte[] hashData = ECCCardHashHelper.formatHashData(cardKey, hashValue, false);

		boolean operationResult = false;
		try {
			Signature ecdsaSigner = Signature.getInstance("NONEwithECDSA", Dummy.SADK_PROVIDER);
			ecdsaSigner.initVerify(cardKey);
			ecdsaSigner.update(hashData);
			// verify returns false for a well-formed signature that does not match; a malformed
			// signature may instead throw and be wrapped below.
			operationResult = ecdsaSigner.verify(signValue);
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("ECCCardDummy verifyByHash failure,hashValue={},privateKey={}", DataHelper.dump4KPartData(hashValue), cardKey.dumpPublicKey(), e);
			throw new CryptoException("ECCCardDummy verifyByHash failure", e);
		}
		// A mismatch is raised as CryptoException rather than returned, so a normal return always
		// yields true and callers must catch to detect a bad signature.
		if (!operationResult) {
			LoggerManager.exceptionLogger.error("ECCCardDummy verifyByHash failure,operationResult={},hashValue={},privateKey={}", operationResult, DataHelper.dump4KPartData(hashValue), cardKey.dumpPublicKey());
			throw new CryptoException("ECCCardDummy verifyByHash failure: operationResult=" + operationResult);
		}
		return operationResult;
	}

    //================================ ENCRYPT/DECRYPT indexKey ================================

	//公钥加密
	@Override
	public byte[] encrypt(PublicKey publicKey, byte[] sourceData, AlgorithmParameterSpec params) throws CryptoException {
		if(sourceData == null || sourceData.length == 0) throw new CryptoParameterException("ECCCardDummy encrypt missing sourceData");

		ECCCardPublicKey cardKey = convertPublicKey(publicKey);
		byte[] encryptData = null;
		boolean operationResult = false;
		try {
			// ECIES with AES-CBC encrypts to the recipient's public key; params are passed to init
			// as given, and the provider decides which spec types it accepts.
			Cipher cipher = Cipher.getInstance("ECIESwithAES-CBC", Dummy.SADK_PROVIDER);
			cipher.init(Cipher.ENCRYPT_MODE, cardKey, params);
			encryptData = cipher.doFinal(sourceData);
			// operationResult becomes true only after doFinal returns; any exception leaves
			// through the catch first.
			operationResult = true;
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("ECCCardDummy encrypt failure,sourceDataLength={},publicKey={}", sourceData.length, cardKey.dumpPublicKey(), e);
			throw new CryptoException("ECCCardDummy encrypt failure", e);
		}
		if (!operationResult) {
			LoggerManager.exceptionLogger.error("ECCCardDummy encrypt failure,operationResult={},sourceDataLength={},publicKey={}", operationResult, sourceData.length, cardKey.dumpPublicKey());
			throw new CryptoException("ECCCardDummy encrypt failure: operationResult=" + operationResult);
		}
		return encryptData;
	}
	
	//私钥解密
	@Override
	public byte[] decrypt(PrivateKey privateKey, byte[] eccEncryptData, AlgorithmParameterSpec params) throws CryptoException {
		// Empty or null ciphertext is rejected before the key is converted.
		if(eccEncryptData == null || eccEncryptData.length == 0) throw new CryptoParameterException("ECCCardDummy decrypt missing eccEncryptData");

		ECCCardExternalPrivateKey cardKey = convertPrivateKey(privateKey);
		byte[] decryptData = null;
		boolean operationResult = false;
		try {
			// Decryption uses the same cipher name as encrypt and forwards params unchanged, so
			// the caller supplies parameters compatible with those used to encrypt.
			Cipher cipher = Cipher.getInstance("ECIESwithAES-CBC", Dummy.SADK_PROVIDER);
			cipher.init(Cipher.DECRYPT_MODE, cardKey, params);
			decryptData = cipher.doFinal(eccEncryptData);
			operationResult = true;
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("ECCCardDummy encrypt failure,encryptDataLength={},publicKey={}", eccEncryptData.length, cardKey.dumpPublicKey(), e);
			throw new CryptoException("ECCCardDummy encrypt failure", e);
		}
		if (!operationResult) {
			LoggerManager.exceptionLogger.error("ECCCardDummy encrypt failure,operationResult={},encryptDataLength={},publicKey={}", operationResult, eccEncryptData.length, cardKey.dumpPublicKey());
			throw new CryptoException("ECCCardDummy encrypt failure: operationResult=" + operationResult);
		}
		return decryptData;
	}

    // ----------------- helper methods -----------------

    //---- cardKey bridge func. -----
	private static final ECCCardExternalPrivateKey convertPrivateKey(PrivateKey privateKey) throws CryptoException {
		// Delegates to ECCCardKeyHelper and casts, so a non-null result of another type fails with
		// ClassCastException.
		return (ECCCardExternalPrivateKey) ECCCardKeyHelper.buildPrivateKey(privateKey);
	}

	private final ECCCardPublicKey convertPublicKey(PublicKey publicKey) throws CryptoException {
		return (ECCCardPublicKey) ECCCardKeyHelper.buildPublicKey(publicKey);
	}

	//---- port func. -----

	@Override
	public boolean checkIdleTest() throws CryptoException {
		// With no device to probe, both idle checks report ready.
		return true;
	}

	@Override
	public boolean idleTest() throws CryptoException {
		return true;
	}

	@Override
	public int ensureKeyIndexValid(int keyIndex) throws CryptoException {
		// No slot lookup is done, so any key index is returned unchanged.
		return keyIndex;
	}

    //---- hash/digest func. -----

	@Override
	public byte[] hash(Mechanism mechanism, byte[] sourceData) throws CryptoException {
		// Both hash overloads defer to ECCCardHashHelper, which rejects a null mechanism or
		// source.
		return ECCCardHashHelper.hash(mechanism, sourceData);
	}

	@Override
	public byte[] hash(Mechanism mechanism, InputStream sourceStream) throws CryptoException {
		return ECCCardHashHelper.hash(mechanism, sourceStream);
	}
}
