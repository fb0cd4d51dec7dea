/*
 * Builds an SM2 private key by decoding PKCS#8 bytes through the SADK provider's EC KeyFactory and
 * copying the decoded key. It exposes the scalar d as a BigInteger or as 32 unsigned bytes. Its Z
 * value comes from the public point d·G, which is recomputed on every call.
 */
package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm;

import cfca.sadk.jcajce.provider.SADKProvider;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * SM2私钥, 由PKCS#8编码构建
 */
public class GMTPrivateKey extends BCECPrivateKey implements GMTKey {

    private static final long serialVersionUID = 4515826404069542484L;

    /**
     * Throws if the bytes do not decode, and throws ClassCastException if the provider's key is
     * not a BCECPrivateKey.
     */
    public GMTPrivateKey(byte[] pkcs8) throws Exception {
        super("EC", (BCECPrivateKey) KeyFactory.getInstance("EC", SADKProvider.INSTANCE()).generatePrivate(new PKCS8EncodedKeySpec(pkcs8)));
    }

    public byte[] getDByBytes() {
        return GMTBigIntegerUtil.asUnsignedNByteArray(getD(), 32);
    }

    public BigInteger getDByInt() {
        return getD();
    }

    @Override
    public byte[] getDefaultZ() {
        return Z.of(SM2_PARAMS.getG().multiply(getD()));
    }
}
