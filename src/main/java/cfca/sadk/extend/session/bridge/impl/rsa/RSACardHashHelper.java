/*
 * Produces the DigestInfo bytes that RSACard signs and verifies, either by hashing a byte array or
 * a stream with HashUtil, or by wrapping a hash computed elsewhere. Each method turns any
 * Exception into a CryptoException.
 */
package cfca.sadk.extend.session.bridge.impl.rsa;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.util.HashUtil;

import java.io.InputStream;

/**
 * RSA签名所需的DigestInfo: 由原文计算, 或由外部算好的杂凑值组成
 */
final class RSACardHashHelper {

	private RSACardHashHelper() {
	}

	static byte[] hashDigestInfo(Mechanism mechanism, byte[] sourceData) throws CryptoException {
		try {
			return HashUtil.RSAHashMessageByJNI(sourceData, mechanism, true);
		} catch (Exception e) {
			throw new CryptoException("RSACard hashDigestInfo failure", e);
		}
	}

	static byte[] hashDigestInfo(Mechanism mechanism, InputStream sourceStream) throws CryptoException {
		try {
			return HashUtil.RSAHashFileByJNI(sourceStream, mechanism, true);
		} catch (Exception e) {
			throw new CryptoException("RSACard hashDigestInfo failure", e);
		}
	}

	static byte[] buildDigestInfo(Mechanism mechanism, byte[] hashValue) throws CryptoException {
		try {
			// The hash value is passed on as given, and HashUtil decides whether it fits the
			// mechanism.
			return HashUtil.buildDigestInfo(mechanism, hashValue);
		} catch (Exception e) {
			throw new CryptoException("RSACard buildDigestInfo failure", e);
		}
	}
}
