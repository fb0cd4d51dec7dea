/*
 * Performs SM2 key generation, signing, verification, encryption and decryption, plus SM3 hashing,
 * entirely in memory with the SADK provider and relocated BouncyCastle classes. Public methods
 * check their arguments first. They then turn the key into a scalar d or a point Q through
 * privateKeyD and publicKeyQ, and pass it to the static encrypt/decrypt helpers or to BCSoftSM2.
 * Bad arguments raise CryptoParameterException and library failures become CryptoException;
 * generateKeyPair, signByHash and verifyByHash also log the failure. The only shared state is the
 * static SM2 domain and the lazily built singleton, and each call makes its own engine, digest and
 * random source.
 */
package cfca.sadk.extend.session.bridge.impl.sm2;

import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.algorithm.sm2.SM3Digest;
import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoParameterException;
import cfca.sadk.extend.session.IExtendSM2;
import cfca.sadk.extend.session.util.DataHelper;
import cfca.sadk.jcajce.provider.SADKProvider;
import cfca.sadk.lib.crypto.bcsoft.BCSoftSM2;
import cfca.sadk.org.bouncycastle.crypto.engines.SM2Engine;
import cfca.sadk.org.bouncycastle.crypto.params.ECDomainParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ParametersWithRandom;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTKey;
import cfca.sadk.org.bouncycastle.math.ec.ECPoint;
import cfca.sadk.org.bouncycastle.util.Arrays;
import cfca.sadk.system.SecureRandoms;
import cfca.sadk.system.logging.LoggerManager;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;

/**
 * Software-only implementation of IExtendSM2: exportable keys are generated and used in memory;
 * signatures are raw r||s and cipher texts are in the card's C1C3C2 format (X||Y||C3||C2).
 */
public final class SM2CardDummy implements IExtendSM2 {

	/**
	 * Holder class so the shared instance is created only when first used.
	 */
	public static class Dummy {
		/**
		 * Holds no per-call state, only static final data, so one instance can serve every caller;
		 * the JVM runs this initialiser only when Dummy is first touched.
		 */
		public static final SM2CardDummy INSTANCE = new SM2CardDummy();
	}

	/**
	 * Curve, base point and order from GMTKey.SM2_PARAMS, bound once here and reused by the engine
	 * key parameters built in encrypt and decrypt.
	 */
	static final ECDomainParameters SM2_DOMAIN = new ECDomainParameters(GMTKey.SM2_PARAMS);

	//================================ KeyPair ================================

	@Override
	public KeyPair generateKeyPair(boolean isExport, int keyIndex, int keyUsage) throws CryptoException {
		// Keys made here live only in memory, so a non-exportable key is refused.
		if (!isExport) throw new CryptoException("SM2CardDummy do not support isExport=false");
		try {
			KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("EC", SADKProvider.INSTANCE());
			// Requests the named curve sm2p256v1 with a fresh random source for this key pair.
			keyPairGen.initialize(new ECGenParameterSpec("sm2p256v1"), SecureRandoms.getInstance().newSecureRandom());
			KeyPair keyPair = keyPairGen.generateKeyPair();
			// Re-parses the provider's encodings into SM2PublicKey and SM2PrivateKey, so callers
			// receive the SDK's SM2 key classes rather than the provider's own.
			return new KeyPair(new SM2PublicKey(keyPair.getPublic().getEncoded()), new SM2PrivateKey(keyPair.getPrivate().getEncoded()));
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("SM2CardDummy generateKeyPair failure", e);
			throw new CryptoException("SM2CardDummy generateKeyPair failure", e);
		}
	}

	//================================ SIGN/VERIFY ================================

	@Override
	public byte[] signByHash(PrivateKey privateKey, byte[] hashValue) throws CryptoException {
		// An empty hash is refused here; BCSoftSM2.sign would otherwise read it as e = 0.
		if (hashValue == null || hashValue.length == 0) throw new CryptoParameterException("SM2CardDummy signByHash missing hashValue");
		// Resolved before the try, so an unusable key surfaces as CryptoParameterException instead
		// of being caught and wrapped as a signing failure.
		BigInteger d = privateKeyD(privateKey);
		try {
			// false selects the raw 64-byte r||s layout instead of DER.
			return BCSoftSM2.sign(hashValue, d, false);
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("SM2CardDummy signByHash failure,hashValue={}", DataHelper.dump4KPartData(hashValue), e);
			throw new CryptoException("SM2CardDummy signByHash failure", e);
		}
	}

	@Override
	public boolean verifyByHash(PublicKey publicKey, byte[] hashValue, byte[] signValue) throws CryptoException {
		if (hashValue == null || hashValue.length == 0) throw new CryptoParameterException("SM2CardDummy verifyByHash missing hashValue");
		// Only the raw layout is accepted: exactly 32 bytes of r followed by 32 bytes of s.
		if (signValue == null || signValue.length != 64) throw new CryptoParameterException("SM2CardDummy verifyByHash required 64 bytes signValue");
		// Resolved outside the try for the same reason as the private key in signByHash.
		ECPoint Q = publicKeyQ(publicKey);
		try {
			// A well-formed but wrong signature returns false; only exceptions become
			// CryptoException.
			return BCSoftSM2.verify(hashValue, signValue, Q);
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("SM2CardDummy verifyByHash failure,hashValue={}", DataHelper.dump4KPartData(hashValue), e);
			throw new CryptoException("SM2CardDummy verifyByHash failure", e);
		}
	}

	//================================ SM3 ================================

	@Override
	public byte[] sm3(GMTKey key, byte[] sourceData) throws CryptoException {
		// Empty input is allowed and hashes to the digest of nothing, or of Z alone when a key is
		// given.
		if (sourceData == null) throw new CryptoParameterException("SM2CardDummy sm3 missing sourceData");
		// With a key, the digest is first fed the key's default Z value, so the result is SM3(Z ||
		// data); with a null key it is plain SM3(data).
		SM3Digest digest = newSM3(key);
		digest.update(sourceData, 0, sourceData.length);
		return doFinal(digest);
	}

	@Override
	public byte[] sm3(GMTKey key, InputStream sourceStream) throws CryptoException {
		if (sourceStream == null) throw new CryptoParameterException("SM2CardDummy sm3 missing sourceStream");
		SM3Digest digest = newSM3(key);
		try {
			byte[] buffer = new byte[64 * 1024];
			int length;
			// Reads 64 KiB chunks until read reports no more bytes; the stream is not closed here,
			// so the caller keeps ownership of it.
			while ((length = sourceStream.read(buffer)) > 0) {
				digest.update(buffer, 0, length);
			}
		} catch (Exception e) {
			// Read errors are wrapped but, unlike the signing paths, not logged.
			throw new CryptoException("SM2CardDummy sm3 read sourceStream failure", e);
		}
		return doFinal(digest);
	}

	//================================ ENCRYPT/DECRYPT ================================

	@Override
	public byte[] encrypt(PublicKey publicKey, byte[] sourceData) throws CryptoException {
		// Empty plaintext is refused; the result is 96 bytes longer than the input, e.g. 16 bytes
		// in gives 112 bytes out.
		if (sourceData == null || sourceData.length == 0) throw new CryptoParameterException("SM2CardDummy encrypt missing sourceData");
		return encrypt(publicKeyQ(publicKey), sourceData);
	}

	@Override
	public byte[] decrypt(PrivateKey privateKey, byte[] encryptData) throws CryptoException {
		// Needs at least 97 bytes: 64 for C1's coordinates, 32 for C3 and one or more for C2; a
		// 100-byte input decrypts to 4 bytes.
		if (encryptData == null || encryptData.length <= 96) throw new CryptoParameterException("SM2CardDummy decrypt encryptData shortage");
		return decrypt(privateKeyD(privateKey), encryptData);
	}

	//---- port func. -----

	@Override
	public PublicKey exportSM2ProtectKey() throws CryptoException {
		// There is no device to hold a protection key or receive an imported pair, so this and
		// importSM2EncryptKeyPair always throw.
		throw new CryptoException("SM2CardDummy do not support exportSM2ProtectKey");
	}

	@Override
	public boolean importSM2EncryptKeyPair(int keyIndex, byte[] encryptKeyData) throws CryptoException {
		throw new CryptoException("SM2CardDummy do not support importSM2EncryptKeyPair");
	}

	@Override
	public boolean idleTest() throws CryptoException {
		// No device exists to probe, so the idle test always passes.
		return true;
	}

	// ----------------- helper methods, shared with SM2Card -----------------

	static BigInteger privateKeyD(PrivateKey privateKey) throws CryptoException {
		// Any ECPrivateKey is accepted and its scalar is taken as d; null and other key types fail
		// the instanceof test and are rejected.
		if (privateKey instanceof ECPrivateKey) {
			return ((ECPrivateKey) privateKey).getS();
		}
		throw new CryptoParameterException("SM2CardDummy invalid privateKey(required exportable SM2 privateKey)");
	}

	static ECPoint publicKeyQ(PublicKey publicKey) throws CryptoException {
		// Fast path for keys that already expose a BouncyCastle point; other keys are rebuilt from
		// their encoded form.
		if (publicKey instanceof cfca.sadk.org.bouncycastle.jce.interfaces.ECPublicKey) {
			return ((cfca.sadk.org.bouncycastle.jce.interfaces.ECPublicKey) publicKey).getQ();
		}
		try {
			// A null key throws NullPointerException here, which the catch turns into
			// CryptoParameterException like any unparsable encoding.
			return new SM2PublicKey(publicKey.getEncoded()).getQ();
		} catch (Exception e) {
			throw new CryptoParameterException("SM2CardDummy invalid publicKey(required SM2 publicKey)", e);
		}
	}

	/**
	 * @return C1C3C2: X(32)||Y(32)||C3(32)||C2
	 */
	static byte[] encrypt(ECPoint Q, byte[] sourceData) throws CryptoException {
		try {
			SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
			// Encryption needs fresh randomness for the ephemeral point C1, so a new random source
			// is attached on each call.
			engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(Q, SM2_DOMAIN), SecureRandoms.getInstance().newSecureRandom()));
			// The engine emits 04||X||Y||C3||C2, i.e. 97 + n bytes for n bytes of plaintext.
			byte[] encrypted = engine.processBlock(sourceData, 0, sourceData.length);
			// drop the point encoding's leading 0x04
			return Arrays.copyOfRange(encrypted, 1, encrypted.length);
		} catch (Exception e) {
			throw new CryptoException("SM2 encrypt failure", e);
		}
	}

	static byte[] decrypt(BigInteger d, byte[] encryptData) throws CryptoException {
		try {
			SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
			engine.init(false, new ECPrivateKeyParameters(d, SM2_DOMAIN));
			// Restores the 0x04 point marker that encrypt strips, because the engine expects a
			// full point encoding; a C3 mismatch makes processBlock throw, which is reported as a
			// decrypt failure.
			byte[] encrypted = Arrays.prepend(encryptData, (byte) 0x04);
			return engine.processBlock(encrypted, 0, encrypted.length);
		} catch (Exception e) {
			throw new CryptoException("SM2 decrypt failure", e);
		}
	}

	private static SM3Digest newSM3(GMTKey key) {
		// A new digest per call, so concurrent calls share nothing.
		SM3Digest digest = new SM3Digest();
		if (key != null) {
			byte[] z = key.getDefaultZ();
			digest.update(z, 0, z.length);
		}
		return digest;
	}

	private static byte[] doFinal(SM3Digest digest) {
		byte[] hash = new byte[digest.getDigestSize()];
		// Writes the 32-byte SM3 result into a buffer sized by the digest itself.
		digest.doFinal(hash, 0);
		return hash;
	}
}
