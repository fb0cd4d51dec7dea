/*
 * Holds an SM2 signature as its two integers r and s. It accepts either exactly 64 raw bytes,
 * split into two 32-byte unsigned halves, or a DER SEQUENCE of two INTEGERs, and it can write the
 * pair back out as 64 raw bytes. The raw form is tried first, so a 64-byte input is never parsed
 * as DER. parse is shared by the constructor and isASN1SignType, so both apply the same shape
 * check.
 */
package cfca.sadk.org.bouncycastle.asn1.sm2;

import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.ASN1Primitive;
import cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import cfca.sadk.org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;

/**
 * SM2签名值: DER编码的 SEQUENCE { INTEGER r, INTEGER s } 或 r(32)||s(32)
 */
public class ASN1SM2Signature {

    private final ASN1Integer r;

    private final ASN1Integer s;

    /**
     * A null input skips the raw branch. parse then catches the decoding failure and returns null,
     * so the constructor throws IllegalArgumentException. Any length other than 64 must be a valid
     * two-INTEGER DER sequence.
     */
    public ASN1SM2Signature(byte[] signature) {
        if (signature != null && signature.length == 64) {
            // new BigInteger(1, ...) reads each half as unsigned, so a leading byte of 0x80 or
            // above still gives a positive r or s.
            this.r = new ASN1Integer(new BigInteger(1, copy(signature, 0)));
            this.s = new ASN1Integer(new BigInteger(1, copy(signature, 32)));
        } else {
            ASN1Sequence sequence = parse(signature);
            if (sequence == null) {
                throw new IllegalArgumentException("ASN1SM2Signature: neither DER nor 64 raw bytes");
            }
            this.r = (ASN1Integer) sequence.getObjectAt(0);
            this.s = (ASN1Integer) sequence.getObjectAt(1);
        }
    }

    /**
     * @return 是否为DER编码的 SEQUENCE { INTEGER r, INTEGER s }
     */
    public static boolean isASN1SignType(byte[] signature) {
        return parse(signature) != null;
    }

    public ASN1Integer getR() {
        return r;
    }

    public ASN1Integer getS() {
        return s;
    }

    public byte[] getRSRaw64Bytes() {
        byte[] raw = new byte[64];
        // Each value is left-padded with zeros to 32 bytes. For example, an r with 31 significant
        // bytes lands at offsets 1..31 with a zero at offset 0.
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, r.getPositiveValue()), 0, raw, 0, 32);
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, s.getPositiveValue()), 0, raw, 32, 32);
        return raw;
    }

    private static byte[] copy(byte[] raw, int offset) {
        byte[] part = new byte[32];
        System.arraycopy(raw, offset, part, 0, 32);
        return part;
    }

    private static ASN1Sequence parse(byte[] signature) {
        try {
            ASN1Sequence sequence = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(signature));
            // A sequence with another element count or element type returns null, exactly as
            // undecodable bytes do, so callers cannot tell the two cases apart.
            if (sequence.size() == 2 && sequence.getObjectAt(0) instanceof ASN1Integer
                    && sequence.getObjectAt(1) instanceof ASN1Integer) {
                return sequence;
            }
        } catch (Exception e) {
            // not DER
        }
        return null;
    }
}
