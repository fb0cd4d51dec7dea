/*
 * Wraps an in-memory RSA public key. It caches the modulus byte length and the key's encoding for
 * the local suite, and delegates n and e to the wrapped key.
 */
package cfca.sadk.extend.session.bridge.impl.rsa;

import cfca.sadk.extend.session.util.DataHelper;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

/**
 * 内存RSA公钥: 模长及本地套件使用的X.509编码
 */
final class RSACardDummyPublicKey implements RSAPublicKey {

	private static final long serialVersionUID = -4431683380011744577L;

	private final RSAPublicKey key;

	/** 模数的字节长度 */
	final int moduleBytesLength;

	/** 本地套件使用的公钥编码(X.509) */
	final byte[] jniEncodedBytes;

	RSACardDummyPublicKey(RSAPublicKey key) {
		this.key = key;
		this.moduleBytesLength = (key.getModulus().bitLength() + 7) / 8;
		// The encoding is captured once at construction, and getEncoded hands out copies so
		// callers cannot alter the cached bytes.
		this.jniEncodedBytes = key.getEncoded();
	}

	String dumpPublicKey() {
		return dumpPublicKey(getModulus(), getPublicExponent());
	}

	static String dumpPublicKey(BigInteger modulus, BigInteger publicExponent) {
		// BigInteger.toByteArray keeps a sign byte, so a 2048-bit modulus with its top bit set
		// prints as 257 bytes with a leading 00. The exponent prints as plain hex, for example
		// 10001 for 65537.
		return String.format("N|E=%s|%s", DataHelper.toHexString(modulus.toByteArray()), publicExponent.toString(16));
	}

	public BigInteger getModulus() {
		return key.getModulus();
	}

	public BigInteger getPublicExponent() {
		return key.getPublicExponent();
	}

	public String getAlgorithm() {
		return "RSA";
	}

	public String getFormat() {
		return "X.509";
	}

	public byte[] getEncoded() {
		return jniEncodedBytes.clone();
	}
}
