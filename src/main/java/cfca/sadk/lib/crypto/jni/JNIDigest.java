/*
 * Wraps a software SM3Digest behind the Digest interface, chosen by a numeric id of which only
 * NID_SM3 is accepted; every Digest method forwards to that wrapped instance.
 */
package cfca.sadk.lib.crypto.jni;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM3Digest;
import cfca.sadk.org.bouncycastle.crypto.Digest;

/**
 * 本地密码套件的杂凑算法, 以算法编号选择(922: SM3)
 */
public class JNIDigest implements Digest {

    public static final int NID_SM3 = 922;

    private final Digest digest;

    public JNIDigest(int nid) throws PKIException {
        // Any other id fails at construction, so an instance always holds SM3.
        if (nid != NID_SM3) {
            throw new PKIException("JNIDigest do not support nid=" + nid);
        }
        this.digest = new SM3Digest();
    }

    /**
     * 释放杂凑实例的资源, null 时不做处理
     */
    public static void destroy(Digest digest) {
        if (digest != null) {
            // Clears any buffered input so the digest starts over.
            digest.reset();
        }
    }

    @Override
    public String getAlgorithmName() {
        return digest.getAlgorithmName();
    }

    @Override
    public int getDigestSize() {
        return digest.getDigestSize();
    }

    @Override
    public void update(byte in) {
        digest.update(in);
    }

    @Override
    public void update(byte[] in, int inOff, int len) {
        digest.update(in, inOff, len);
    }

    @Override
    public int doFinal(byte[] out, int outOff) {
        return digest.doFinal(out, outOff);
    }

    @Override
    public void reset() {
        digest.reset();
    }
}
