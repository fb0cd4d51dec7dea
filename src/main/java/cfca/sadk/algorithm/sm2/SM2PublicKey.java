/*
 * SM2 public key built from X.509-encoded bytes; the GMTPublicKey constructor does all the
 * decoding and may throw.
 */
package cfca.sadk.algorithm.sm2;

import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey;

/**
 * SM2公钥
 */
public class SM2PublicKey extends GMTPublicKey {

    private static final long serialVersionUID = 2917542283931566573L;

    public SM2PublicKey(byte[] x509) throws Exception {
        super(x509);
    }
}
