/*
 * Encodes a BigInteger as unsigned big-endian bytes, left-padded with zeros to a fixed length, by
 * passing the call to BigIntegers.
 */
package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm;

import cfca.sadk.org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;

/**
 * 国密大整数编码辅助
 */
public final class GMTBigIntegerUtil {

    private GMTBigIntegerUtil() {
    }

    /**
     * 无符号大端编码, 左补零到length字节
     */
    public static byte[] asUnsignedNByteArray(BigInteger value, int length) {
        return BigIntegers.asUnsignedByteArray(length, value);
    }
}
