/*
 * Adapts fixed 32-byte buffers to BCSoftSM2: sign splits the raw 64-byte signature into
 * caller-supplied r and s arrays, and verify rebuilds r||s and the public point from x and y.
 */
package cfca.sadk.lib.crypto.jni;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.bcsoft.BCSoftSM2;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTKey;

import java.math.BigInteger;

/**
 * 本地密码套件的SM2签名接口: 定长32字节的 d, r, s, x, y
 */
public final class JNISM2 {

    private JNISM2() {
    }

    public static void sign(byte[] hash, byte[] d32, byte[] r32, byte[] s32) throws PKIException {
        try {
            // d32 is read as unsigned big-endian; r32 and s32 must hold at least 32 bytes,
            // otherwise the copy fails and is reported as PKIException.
            byte[] rs = BCSoftSM2.sign(hash, new BigInteger(1, d32), false);
            System.arraycopy(rs, 0, r32, 0, 32);
            System.arraycopy(rs, 32, s32, 0, 32);
        } catch (Exception e) {
            throw new PKIException("JNISM2 sign failure", e);
        }
    }

    public static boolean verify(byte[] r32, byte[] s32, byte[] x32, byte[] y32, byte[] hash) throws PKIException {
        try {
            byte[] rs = new byte[64];
            System.arraycopy(r32, 0, rs, 0, 32);
            System.arraycopy(s32, 0, rs, 32, 32);
            // A non-matching signature returns false; only errors such as short buffers throw.
            return BCSoftSM2.verify(hash, rs, GMTKey.SM2_PARAMS.getCurve().createPoint(new BigInteger(1, x32), new BigInteger(1, y32)));
        } catch (Exception e) {
            throw new PKIException("JNISM2 verify failure", e);
        }
    }
}
