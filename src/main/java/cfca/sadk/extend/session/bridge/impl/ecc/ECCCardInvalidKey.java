/*
 * Singleton ECCCardKey for keys not held on the card. It reports not internal, index and usage 0,
 * no curve and null coordinates, and keyData throws. Because getCurveId is null,
 * ECCCurveId.isCardSupport rejects it.
 */
package cfca.sadk.extend.session.bridge.impl.ecc;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.ECCCurveId;

/**
 * 非卡密钥的占位: 没有曲线, 任何卡运算都会被拒绝
 */
final class ECCCardInvalidKey implements ECCCardKey {

	static final ECCCardInvalidKey INSTANCE = new ECCCardInvalidKey();

	private ECCCardInvalidKey() {
	}

	public boolean isInternalKey() {
		return false;
	}

	public int getKeyIndex() {
		return 0;
	}

	public int getKeyUsage() {
		return 0;
	}

	public ECCCurveId getCurveId() {
		return null;
	}

	public int getCurveBitLength() {
		return 0;
	}

	public int getCurveByteLength() {
		return 0;
	}

	public String dumpPublicKey() {
		return "ECCCardInvalidKey";
	}

	public byte[] getPubX() {
		return null;
	}

	public byte[] getPubY() {
		return null;
	}

	public byte[] getPubH() {
		return null;
	}

	public byte[] keyData() throws CryptoException {
		// Throws instead of returning bytes, so packing this key for any card call fails.
		throw new CryptoException("ECCCardInvalidKey not support keyData()");
	}

	@Override
	public String toString() {
		return "ECCCardInvalidKey";
	}
}
