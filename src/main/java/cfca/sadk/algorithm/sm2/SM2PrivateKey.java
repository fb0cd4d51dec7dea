/*
 * SM2 private key built from PKCS#8 bytes; construction is delegated entirely to GMTPrivateKey and
 * may throw any Exception.
 */
package cfca.sadk.algorithm.sm2;

import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPrivateKey;

/**
 * SM2私钥
 */
public class SM2PrivateKey extends GMTPrivateKey {

    private static final long serialVersionUID = -1526744196546282131L;

    public SM2PrivateKey(byte[] pkcs8) throws Exception {
        super(pkcs8);
    }
}
