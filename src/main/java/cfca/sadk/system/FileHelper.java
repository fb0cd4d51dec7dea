/*
 * Reads an InputStream to its end into one byte array. It copies 8 KB chunks into a growing
 * in-memory buffer, so the whole content must fit in memory.
 */
package cfca.sadk.system;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 流读取辅助
 */
public final class FileHelper {

    private FileHelper() {
    }

    /**
     * @return 流中剩余的全部数据(流不关闭)
     */
    public static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
        return out.toByteArray();
    }
}
