/*
 * Holds static hashing and hash-formatting routines shared by the ECC card bridge. The two hash
 * overloads validate their input and delegate to HashUtil's JNI-backed digests, one for a byte
 * array and one for a stream. formatHashData checks that the key's curve is card-supported and,
 * when asked, fits a digest to the curve order length before signing or verifying.
 */
package cfca.sadk.extend.session.bridge.impl.ecc;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.ECCCurveId;
import cfca.sadk.org.bouncycastle.util.BigIntegers;
import cfca.sadk.util.HashUtil;

import java.io.InputStream;
import java.math.BigInteger;

final class ECCCardHashHelper {
	
	/**
	 * Private so the helper is never instantiated.
	 */
	private ECCCardHashHelper() {
	}
	
	static final byte[] hash(Mechanism mechanism,
			byte[] sourceData) throws CryptoException {
		if(mechanism == null) throw new CryptoException("hash missing mechanism");
		if(sourceData == null) throw new CryptoException("hash missing sourceData");

		try {
			return HashUtil.RSAHashMessageByJNI(sourceData, mechanism, false);
		} catch (Exception e) {
			throw new CryptoException("hash failure", e);
		} catch (Throwable e) {
			throw new CryptoException("hash failure", e);
		}
	}

	static final byte[] hash(Mechanism mechanism,
			InputStream sourceStream) throws CryptoException {
		if(mechanism == null) throw new CryptoException("hash missing mechanism");
		if(sourceStream == null) throw new CryptoException("hash missing sourceStream");

		try {
			return HashUtil.RSAHashFileByJNI(sourceStream, mechanism, false);
		} catch (Exception e) {
			throw new CryptoException("hash failure", e);
		} catch (Throwable e) {
			throw new CryptoException("hash failure", e);
		}
	}

	// ============ ECCCard format signByHash/verifyByHash data ============

	static final byte[] formatHashData(ECCCardKey eccKey, byte[] hashValue, boolean shiftRight) throws CryptoException {
		if (eccKey == null)
			throw new CryptoException("ECCCard formatHashData failed: eccKey=null");
		if (hashValue == null)
			throw new CryptoException("ECCCard formatHashData failed: hashValue=null");
		if (!ECCCurveId.isCardSupport(eccKey.getCurveId()))
			throw new CryptoException("ECCCard do not support: eccKey/curveName->" + eccKey.getCurveId());

		// With shiftRight false, the caller's array is returned as is, not copied.
		if (!shiftRight)
			return hashValue;

		int expectedHashLength = eccKey.getCurveByteLength();
		int log2n = eccKey.getCurveId().getCurveNBitLength();
		int messageBitLength = hashValue.length * 8;
		byte[] hashData = null;
		// A digest longer than the order keeps only its leftmost log2n bits: 32 bytes is 256 bits,
		// so with log2n of 192 it shifts right by 64 bits and is padded to expectedHashLength
		// bytes.
		if (log2n < messageBitLength) {
			BigInteger e = new BigInteger(1, hashValue);
			e = e.shiftRight(messageBitLength - log2n);
			hashData = BigIntegers.asUnsignedByteArray(expectedHashLength, e);
		} else {
			// Otherwise the digest is right-aligned in a zero-filled array of the curve's byte
			// length; for example, 20 bytes land at offsets 12 to 31 of a 32-byte array.
			hashData = new byte[expectedHashLength];
			System.arraycopy(hashValue, 0, hashData, (hashData.length - hashValue.length), hashValue.length);
		}
		return hashData;
	}

}
