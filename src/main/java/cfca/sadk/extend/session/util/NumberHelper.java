/*
 * Formats integers as fixed-width hex and hashes several byte arrays as one MD5 input.
 */
package cfca.sadk.extend.session.util;

import cfca.sadk.org.bouncycastle.crypto.digests.MD5Digest;

/**
 * 数值输出及摘要辅助
 */
public final class NumberHelper {

    private NumberHelper() {
    }

    public static String hex(int value) {
        // Eight lowercase digits, two's complement for negatives: 255 gives 0x000000ff and -1
        // gives 0xffffffff.
        return String.format("0x%08x", value);
    }

    /**
     * @return 各段数据依次拼接后的MD5值
     */
    public static byte[] md5(byte[]... parts) {
        MD5Digest digest = new MD5Digest();
        // Null parts are skipped and part boundaries are not recorded, so md5("ab","c") equals
        // md5("a","bc"); no parts gives the MD5 of empty input.
        for (byte[] part : parts) {
            if (part != null) {
                digest.update(part, 0, part.length);
            }
        }
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }
}
