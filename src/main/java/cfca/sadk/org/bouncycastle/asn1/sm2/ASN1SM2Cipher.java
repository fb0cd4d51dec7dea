/*
 * Holds one SM2 cipher text split into its four parts and converts it between three layouts: the
 * constructor parses one format and getEncryptedBytes writes another. The two raw layouts differ
 * only in whether C3 or C2 follows the 64 coordinate bytes, while the ASN.1 layout stores the
 * coordinates as INTEGERs. isASN1EncryptType and the ASN.1 constructor path share parse, which
 * accepts only a four-element SEQUENCE of the expected types.
 */
package cfca.sadk.org.bouncycastle.asn1.sm2;

import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import cfca.sadk.org.bouncycastle.asn1.ASN1Primitive;
import cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.DERSequence;
import cfca.sadk.org.bouncycastle.util.Arrays;
import cfca.sadk.org.bouncycastle.util.BigIntegers;

import java.io.IOException;
import java.math.BigInteger;

/**
 * SM2密文的三种格式:
 * <ul>
 * <li>1: ASN.1 SEQUENCE { INTEGER x, INTEGER y, OCTET STRING C3, OCTET STRING C2 }</li>
 * <li>4: X(32)||Y(32)||C3(32)||C2</li>
 * <li>16: X(32)||Y(32)||C2||C3(32)</li>
 * </ul>
 */
public class ASN1SM2Cipher {

    public static final int ASN1 = 1;

    public static final int C1C3C2 = 4;

    public static final int C1C2C3 = 16;

    /**
     * x and y are always 32 bytes once constructed; c3 is 32 bytes in the raw formats, but in the
     * ASN.1 path its length is taken as given.
     */
    private final byte[] x;

    private final byte[] y;

    private final byte[] c3;

    /**
     * Carries the payload and may be empty in the raw formats.
     */
    private final byte[] c2;

    public ASN1SM2Cipher(byte[] encrypted, int format) {
        if (format == ASN1) {
            ASN1Sequence sequence = parse(encrypted);
            if (sequence == null) {
                throw new IllegalArgumentException("ASN1SM2Cipher: not an ASN.1 SM2 cipher");
            }
            // DER integers drop leading zero bytes and may add a sign byte, so each coordinate is
            // normalised to 32 unsigned bytes.
            x = BigIntegers.asUnsignedByteArray(32, ((ASN1Integer) sequence.getObjectAt(0)).getPositiveValue());
            y = BigIntegers.asUnsignedByteArray(32, ((ASN1Integer) sequence.getObjectAt(1)).getPositiveValue());
            c3 = ((ASN1OctetString) sequence.getObjectAt(2)).getOctets();
            c2 = ((ASN1OctetString) sequence.getObjectAt(3)).getOctets();
        } else if (format == C1C3C2 || format == C1C2C3) {
            // Exactly 96 bytes is allowed and yields an empty C2.
            if (encrypted == null || encrypted.length < 96) {
                throw new IllegalArgumentException("ASN1SM2Cipher: raw cipher shorter than 96 bytes");
            }
            int c2Length = encrypted.length - 96;
            // Example with 100 bytes: C1C3C2 puts C3 at 64..96 and C2 at 96..100, while C1C2C3
            // puts C2 at 64..68 and C3 at 68..100.
            int c2Offset = format == C1C3C2 ? 96 : 64;
            x = Arrays.copyOfRange(encrypted, 0, 32);
            y = Arrays.copyOfRange(encrypted, 32, 64);
            c2 = Arrays.copyOfRange(encrypted, c2Offset, c2Offset + c2Length);
            c3 = format == C1C3C2 ? Arrays.copyOfRange(encrypted, 64, 96) : Arrays.copyOfRange(encrypted, 64 + c2Length, encrypted.length);
        } else {
            throw new IllegalArgumentException("ASN1SM2Cipher: unknown format " + format);
        }
    }

    /**
     * @return 是否为ASN.1格式的SM2密文
     */
    public static boolean isASN1EncryptType(byte[] encrypted) {
        // The check is structural only: any input that DER-parses to such a sequence counts as
        // ASN.1, and unparsable input returns false without throwing.
        return parse(encrypted) != null;
    }

    public byte[] getEncryptedBytes(int format) {
        if (format == ASN1) {
            ASN1EncodableVector v = new ASN1EncodableVector();
            // BigInteger(1, ...) keeps the values positive, so DER strips leading zeros; parsing
            // back pads them to 32 bytes again.
            v.add(new ASN1Integer(new BigInteger(1, x)));
            v.add(new ASN1Integer(new BigInteger(1, y)));
            v.add(new DEROctetString(c3));
            v.add(new DEROctetString(c2));
            try {
                return new DERSequence(v).getEncoded();
            } catch (IOException e) {
                throw new IllegalStateException("ASN1SM2Cipher: DER encoding failure", e);
            }
        } else if (format == C1C3C2) {
            return Arrays.concatenate(Arrays.concatenate(x, y), c3, c2);
        } else if (format == C1C2C3) {
            return Arrays.concatenate(Arrays.concatenate(x, y), c2, c3);
        }
        throw new IllegalArgumentException("ASN1SM2Cipher: unknown format " + format);
    }

    private static ASN1Sequence parse(byte[] encrypted) {
        try {
            // Any exception while parsing, including one from null input, is swallowed and
            // reported as null.
            ASN1Sequence sequence = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(encrypted));
            if (sequence.size() == 4 && sequence.getObjectAt(0) instanceof ASN1Integer
                    && sequence.getObjectAt(1) instanceof ASN1Integer && sequence.getObjectAt(2) instanceof ASN1OctetString
                    && sequence.getObjectAt(3) instanceof ASN1OctetString) {
                return sequence;
            }
        } catch (Exception e) {
            // not ASN.1
        }
        return null;
    }
}
