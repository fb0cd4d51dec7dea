/*
 * Wraps an in-memory RSA CRT private key and delegates every key accessor to it. At construction
 * it also computes the modulus byte length and a DER PKCS#1 RSAPrivateKey encoding of all eight
 * components for the local suite.
 */
package cfca.sadk.extend.session.bridge.impl.rsa;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.org.bouncycastle.asn1.pkcs.RSAPrivateKey;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;

/**
 * 内存RSA私钥: 模长及本地套件使用的PKCS#1编码(非CRT私钥的CRT参数为0)
 */
final class RSACardDummyPrivateKey implements RSAPrivateCrtKey {

	private static final long serialVersionUID = 3164217386436771316L;

	private final RSAPrivateCrtKey key;

	/** 模数的字节长度 */
	final int moduleBytesLength;

	/** 本地套件使用的私钥编码(PKCS#1 RSAPrivateKey) */
	final byte[] jniEncodedBytes;

	RSACardDummyPrivateKey(RSAPrivateCrtKey key) throws CryptoException {
		this.key = key;
		// Uses the same rounding as RSACard.moduleLength, so a 2048-bit modulus gives 256.
		this.moduleBytesLength = (key.getModulus().bitLength() + 7) / 8;
		try {
			// The encoding is built once here. Any failure aborts construction as a
			// CryptoException, so every instance that exists has its encoding set.
			this.jniEncodedBytes = new RSAPrivateKey(key.getModulus(), key.getPublicExponent(), key.getPrivateExponent(),
					key.getPrimeP(), key.getPrimeQ(), key.getPrimeExponentP(), key.getPrimeExponentQ(),
					key.getCrtCoefficient()).getEncoded("DER");
		} catch (Exception e) {
			throw new CryptoException("RSACardDummyPrivateKey encoding failure", e);
		}
	}

	/**
	 * @return 私钥引用, 本地套件据此直接运算而不再解码jniEncodedBytes
	 */
	RSAPrivateCrtKey getPrivateKeyRef() {
		return key;
	}

	/**
	 * Uses the shared formatter in RSACardDummyPublicKey, so both key types print in the same
	 * form.
	 */
	String dumpPublicKey() {
		return RSACardDummyPublicKey.dumpPublicKey(getModulus(), getPublicExponent());
	}

	public BigInteger getModulus() {
		return key.getModulus();
	}

	public BigInteger getPublicExponent() {
		return key.getPublicExponent();
	}

	public BigInteger getPrivateExponent() {
		return key.getPrivateExponent();
	}

	public BigInteger getPrimeP() {
		return key.getPrimeP();
	}

	public BigInteger getPrimeQ() {
		return key.getPrimeQ();
	}

	public BigInteger getPrimeExponentP() {
		return key.getPrimeExponentP();
	}

	public BigInteger getPrimeExponentQ() {
		return key.getPrimeExponentQ();
	}

	public BigInteger getCrtCoefficient() {
		return key.getCrtCoefficient();
	}

	public String getAlgorithm() {
		return "RSA";
	}

	public String getFormat() {
		return key.getFormat();
	}

	/**
	 * Returns the wrapped key's own encoding, not jniEncodedBytes.
	 */
	public byte[] getEncoded() {
		return key.getEncoded();
	}
}
