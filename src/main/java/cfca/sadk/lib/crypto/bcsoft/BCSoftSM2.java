/*
 * Computes and checks SM2 signatures over a hash e that has already been computed, using the order
 * and base point of GMTKey.SM2_PARAMS. sign draws a fresh random k for each attempt and returns
 * either DER or raw 64-byte r||s. verify accepts only the raw layout together with a public point
 * Q.
 */
package cfca.sadk.lib.crypto.bcsoft;

import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.DERSequence;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTBigIntegerUtil;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTKey;
import cfca.sadk.org.bouncycastle.math.ec.ECPoint;
import cfca.sadk.system.SecureRandoms;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * SM2签名与验签(Java实现), 对给定的杂凑值e运算
 */
public final class BCSoftSM2 {

    private BCSoftSM2() {
    }

    /**
     * @param asn1 true: DER编码; false: r(32)||s(32)
     */
    public static byte[] sign(byte[] hash, BigInteger d, boolean asn1) throws Exception {
        final BigInteger n = GMTKey.SM2_PARAMS.getN();
        // The hash is read as an unsigned big-endian integer and is not reduced first; the later
        // mod n handles any size.
        final BigInteger e = new BigInteger(1, hash);
        final SecureRandom random = SecureRandoms.getInstance().newSecureRandom();
        BigInteger r;
        BigInteger s;
        do {
            BigInteger k;
            do {
                // Rejection sampling draws as many bits as n has and retries until 1 <= k < n.
                k = new BigInteger(n.bitLength(), random);
            } while (k.signum() == 0 || k.compareTo(n) >= 0);
            BigInteger x1 = GMTKey.SM2_PARAMS.getG().multiply(k).normalize().getAffineXCoord().toBigInteger();
            r = e.add(x1).mod(n);
            // r = 0 or r + k = n gives an unusable signature; setting s to zero and continuing
            // jumps to the loop test, which forces a new k.
            if (r.signum() == 0 || r.add(k).equals(n)) {
                s = BigInteger.ZERO;
                continue;
            }
            // s = (1 + d)^-1 * (k - r*d) mod n; BigInteger.mod keeps s non-negative even when k <
            // r*d.
            s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
        } while (s.signum() == 0);

        if (asn1) {
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new ASN1Integer(r));
            v.add(new ASN1Integer(s));
            return new DERSequence(v).getEncoded();
        }
        byte[] raw = new byte[64];
        // Each value is left-padded to exactly 32 bytes, so a 31-byte r still fills bytes 0 to 31.
        System.arraycopy(GMTBigIntegerUtil.asUnsignedNByteArray(r, 32), 0, raw, 0, 32);
        System.arraycopy(GMTBigIntegerUtil.asUnsignedNByteArray(s, 32), 0, raw, 32, 32);
        return raw;
    }

    /**
     * @param rs64 r(32)||s(32)
     */
    public static boolean verify(byte[] hash, byte[] rs64, ECPoint Q) throws Exception {
        final BigInteger n = GMTKey.SM2_PARAMS.getN();
        // copyOfRange zero-pads when rs64 has 32 to 63 bytes and throws when it has fewer than 32.
        final BigInteger r = new BigInteger(1, java.util.Arrays.copyOfRange(rs64, 0, 32));
        final BigInteger s = new BigInteger(1, java.util.Arrays.copyOfRange(rs64, 32, 64));
        // An out-of-range r or s means an invalid signature and is reported as false rather than
        // as an exception.
        if (r.signum() == 0 || r.compareTo(n) >= 0 || s.signum() == 0 || s.compareTo(n) >= 0) {
            return false;
        }
        final BigInteger t = r.add(s).mod(n);
        if (t.signum() == 0) {
            return false;
        }
        // Computes s*G + t*Q; importPoint moves Q onto this curve instance so that both points
        // belong to the same curve.
        ECPoint point = GMTKey.SM2_PARAMS.getG().multiply(s).add(GMTKey.SM2_PARAMS.getCurve().importPoint(Q).multiply(t)).normalize();
        if (point.isInfinity()) {
            return false;
        }
        // Valid exactly when (e + x1) mod n reproduces r.
        return new BigInteger(1, hash).add(point.getAffineXCoord().toBigInteger()).mod(n).equals(r);
    }
}
