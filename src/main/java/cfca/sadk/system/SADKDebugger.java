package cfca.sadk.system;

import cfca.sadk.extend.session.util.DataHelper;

/**
 * 调试输出
 */
public final class SADKDebugger {

    private SADKDebugger() {
    }

    /**
     * @return 数据的长度及十六进制内容
     */
    public static String dump(byte[] data) {
        return "(" + DataHelper.dataLength(data) + " bytes)" + DataHelper.dump4KPartData(data);
    }
}
