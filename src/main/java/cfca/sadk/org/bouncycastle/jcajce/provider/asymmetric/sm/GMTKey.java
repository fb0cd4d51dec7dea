/*
 * Marks SM2 keys on the sm2p256v1 curve and supplies the Z value that SM2 signing hashes ahead of
 * the message. Z is computed with SM3 over the default user ID, the curve coefficients a and b,
 * the base point G and the key's public point. Both key classes reach the same computation by
 * passing their public point to Z.of. The private key first derives that point from d.
 */
package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm;

import cfca.sadk.org.bouncycastle.asn1.gm.GMNamedCurves;
import cfca.sadk.org.bouncycastle.asn1.x9.X9ECParameters;
import cfca.sadk.org.bouncycastle.crypto.digests.SM3Digest;
import cfca.sadk.org.bouncycastle.math.ec.ECPoint;

import java.security.Key;

/**
 * SM2密钥(曲线sm2p256v1)
 */
public interface GMTKey extends Key {

    /** 缺省的用户标识 */
    byte[] DEFAULT_USER_ID = "1234567812345678".getBytes();

    /** SM2曲线参数 */
    X9ECParameters SM2_PARAMS = GMNamedCurves.getByName("sm2p256v1");

    /**
     * @return 缺省用户标识下的Z值: SM3(ENTL||ID||a||b||xG||yG||xA||yA)
     */
    byte[] getDefaultZ();

    /**
     * Z值计算
     */
    final class Z {

        private Z() {
        }

        /**
         * Every field is fed in a fixed order. Reordering or re-encoding any of them changes Z,
         * and with it every SM2 hash that uses it.
         */
        static byte[] of(ECPoint Q) {
            final SM3Digest digest = new SM3Digest();
            final int bits = DEFAULT_USER_ID.length * 8;
            // The ID length is written as a 16-bit big-endian bit count. The 16-byte default ID
            // gives 128 bits, so the bytes are 0x00 then 0x80.
            digest.update((byte) (bits >> 8));
            digest.update((byte) bits);
            digest.update(DEFAULT_USER_ID, 0, DEFAULT_USER_ID.length);
            final ECPoint G = SM2_PARAMS.getG();
            // The point is normalized so its affine x and y can be read. A projective point would
            // give other coordinates.
            final ECPoint A = Q.normalize();
            final byte[][] parts = { SM2_PARAMS.getCurve().getA().getEncoded(), SM2_PARAMS.getCurve().getB().getEncoded(),
                    G.getAffineXCoord().getEncoded(), G.getAffineYCoord().getEncoded(),
                    A.getAffineXCoord().getEncoded(), A.getAffineYCoord().getEncoded() };
            for (byte[] part : parts) {
                digest.update(part, 0, part.length);
            }
            final byte[] z = new byte[digest.getDigestSize()];
            digest.doFinal(z, 0);
            return z;
        }
    }
}
