/*
 * Logs the Java version and the provider's info to the system logger, but only when the debugger
 * system property is "true" in any case. It also formats a byte array as a length prefix followed
 * by DataHelper's dump of its content, for use in log messages.
 */
package cfca.sadk.system;

import cfca.sadk.extend.session.util.DataHelper;
import cfca.sadk.jcajce.provider.SADKProvider;
import cfca.sadk.system.logging.LoggerManager;

/**
 * 调试输出
 */
public final class SADKDebugger {

    /** 系统属性: 为true时在系统日志中记录运行环境 */
    public static final String DEBUGGER = "cfca.sadk.debugger";

    private SADKDebugger() {
    }

    /**
     * 按系统属性启用调试: 记录Java版本及Provider
     */
    public static void setDebugger() {
        if (Boolean.getBoolean(DEBUGGER)) {
            LoggerManager.systemLogger.info("SADKDebugger: java.version={},provider={}", System.getProperty("java.version"),
                    SADKProvider.INSTANCE().getInfo());
        }
    }

    /**
     * @return 数据的长度及十六进制内容
     */
    public static String dump(byte[] data) {
        return "(" + DataHelper.dataLength(data) + " bytes)" + DataHelper.dump4KPartData(data);
    }
}
