/*
 * Formats bytes for log messages and hex: dumps are capped at 4096 bytes, lengths use -1 for null,
 * and hex work goes through BouncyCastle's Hex.
 */
package cfca.sadk.extend.session.util;

import cfca.sadk.org.bouncycastle.util.encoders.Hex;

import java.io.IOException;
import java.io.InputStream;

/**
 * 数据长度, 十六进制编码及日志输出辅助
 */
public final class DataHelper {

    /** 日志中最多输出的数据字节数 */
    private static final int DUMP_LIMIT = 4096;

    private DataHelper() {
    }

    /**
     * @return 十六进制串, 超过4K字节时只输出前4K并注明总长度
     */
    public static String dump4KPartData(byte[] data) {
        if (data == null) {
            return "null";
        }
        if (data.length <= DUMP_LIMIT) {
            return toHexString(data);
        }
        // Example: 5000 bytes yield 8192 hex characters followed by "...(5000 bytes)".
        return Hex.toHexString(data, 0, DUMP_LIMIT) + "...(" + data.length + " bytes)";
    }

    /**
     * @return 数据长度, null时为-1
     */
    public static int dataLength(byte[] data) {
        return data == null ? -1 : data.length;
    }

    /**
     * @return 流中可读的字节数(不读取数据), null或不可读时为-1
     */
    public static int dataLength(InputStream stream) {
        try {
            // available() counts only what can be read without blocking, which may be less than
            // the remaining length; an IOException also gives -1.
            return stream == null ? -1 : stream.available();
        } catch (IOException e) {
            return -1;
        }
    }

    public static String toHexString(byte[] data) {
        return data == null ? "null" : Hex.toHexString(data);
    }

    public static byte[] decodeHexString(String hex) {
        return Hex.decode(hex);
    }
}
