/*
 * Converts between the card's fixed 132-byte signature and a DER SEQUENCE of two INTEGERs.
 * Encoding reads two 66-byte unsigned halves. Decoding reduces each integer to its magnitude and
 * left-pads it back to 66 bytes, so both directions keep the card width whatever the curve. The
 * curveId argument is only checked for null.
 */
package cfca.sadk.extend.session.bridge.impl.ecc;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.ECCCurveId;
import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import cfca.sadk.org.bouncycastle.asn1.DERSequence;
import cfca.sadk.org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;

/**
 * 卡签名值 r(66)|s(66) 与标准 DER SEQUENCE { INTEGER r, INTEGER s } 的相互转换
 */
final class ECCCardSignValue {

	private static final int MAX_STRENGTH = 66;

	private ECCCardSignValue() {
	}

	static byte[] encodeToStdAsn1(ECCCurveId curveId, byte[] cardSignValue) throws CryptoException {
		// The length must be exactly 132 bytes, even for a 256-bit curve whose values use only the
		// low 32 bytes of each half.
		if (curveId == null || cardSignValue == null || cardSignValue.length != 2 * MAX_STRENGTH) {
			throw new CryptoException("ECCCardSignValue encode rejected: curveId=" + curveId);
		}
		try {
			ASN1EncodableVector v = new ASN1EncodableVector();
			// The sign argument 1 reads the bytes as unsigned, so a high first byte still gives a
			// positive value.
			v.add(new ASN1Integer(new BigInteger(1, ECCCardBigIntegers.parseBytes(cardSignValue, 0, MAX_STRENGTH))));
			v.add(new ASN1Integer(new BigInteger(1, ECCCardBigIntegers.parseBytes(cardSignValue, MAX_STRENGTH, MAX_STRENGTH))));
			return new DERSequence(v).getEncoded("DER");
		} catch (java.io.IOException e) {
			throw new CryptoException("ECCCardSignValue encode failure", e);
		}
	}

	static byte[] decodeFromStdAsn1(ECCCurveId curveId, byte[] signValue) throws CryptoException {
		if (curveId == null) {
			throw new CryptoException("ECCCardSignValue decode rejected: curveId=null");
		}
		final ASN1Sequence sequence;
		try {
			sequence = ASN1Sequence.getInstance(signValue);
		} catch (Exception e) {
			throw new CryptoException("ECCCardSignValue decode failure: not DER", e);
		}
		// Any other element count, such as a three-element sequence, is rejected before anything
		// is read.
		if (sequence.size() != 2) {
			throw new CryptoException("ECCCardSignValue decode failure: required SEQUENCE{r,s}");
		}
		byte[] cardSignValue = new byte[2 * MAX_STRENGTH];
		byte[] r = BigIntegers.asUnsignedByteArray(ASN1Integer.getInstance(sequence.getObjectAt(0)).getPositiveValue());
		byte[] s = BigIntegers.asUnsignedByteArray(ASN1Integer.getInstance(sequence.getObjectAt(1)).getPositiveValue());
		// fillBytes throws if r or s has more than 66 significant bytes; otherwise a 32-byte r,
		// for example, lands in bytes 34..65.
		ECCCardBigIntegers.copyBytes("ECC#r", ECCCardBigIntegers.fillBytes("ECC#r", r, MAX_STRENGTH), cardSignValue, 0);
		ECCCardBigIntegers.copyBytes("ECC#s", ECCCardBigIntegers.fillBytes("ECC#s", s, MAX_STRENGTH), cardSignValue, MAX_STRENGTH);
		return cardSignValue;
	}
}
