/*
 * Builds an SM2 public key from X.509 SubjectPublicKeyInfo bytes through the SADK provider's EC
 * KeyFactory. It exposes the public point's affine x and y as 32-byte unsigned big-endian arrays,
 * and its Z value is computed from that point.
 */
package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm;

import cfca.sadk.jcajce.provider.SADKProvider;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

/**
 * SM2公钥, 由X.509编码构建
 */
public class GMTPublicKey extends BCECPublicKey implements GMTKey {

    private static final long serialVersionUID = -2203466302355424236L;

    public GMTPublicKey(byte[] x509) throws Exception {
        super("EC", (BCECPublicKey) KeyFactory.getInstance("EC", SADKProvider.INSTANCE()).generatePublic(new X509EncodedKeySpec(x509)));
    }

    public byte[] getPubXByBytes() {
        // The point is normalized before x is read. A coordinate shorter than 32 bytes is
        // left-padded with zeros.
        return GMTBigIntegerUtil.asUnsignedNByteArray(getQ().normalize().getAffineXCoord().toBigInteger(), 32);
    }

    public byte[] getPubYByBytes() {
        return GMTBigIntegerUtil.asUnsignedNByteArray(getQ().normalize().getAffineYCoord().toBigInteger(), 32);
    }

    @Override
    public byte[] getDefaultZ() {
        return Z.of(getQ());
    }
}
