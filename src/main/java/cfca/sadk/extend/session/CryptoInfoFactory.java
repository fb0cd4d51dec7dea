/*
 * Builds a CryptoInfo either from a properties file or as an all-disabled default. Loading from a
 * file reads five keys, treating missing flags as false and a missing threshold as 3000 ms.
 */
package cfca.sadk.extend.session;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * 由配置文件构建{@link CryptoInfo}. 配置项: enableCard, enableSM2Card, enableRSACard, enableECCCard
 * (true/false), warningLongTimeThreshold(毫秒)
 */
public final class CryptoInfoFactory {

    /** 未配置时的耗时告警阈值(毫秒) */
    static final long DEFAULT_WARNING_LONG_TIME_THRESHOLD = 3000;

    private CryptoInfoFactory() {
    }

    public static CryptoInfo buildWithConfigFile(String configFilePath) throws CryptoException {
        // Checked before the try block, so this CryptoParameterException reaches the caller
        // unwrapped.
        if (configFilePath == null) {
            throw new CryptoParameterException("CryptoInfoFactory required configFilePath not null");
        }
        Properties properties = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(configFilePath);
            properties.load(in);
            // Any open, load or parse failure, such as a non-numeric threshold like "3s", is
            // wrapped in a CryptoException that names the path.
            return new CryptoInfo(flag(properties, "enableCard"), flag(properties, "enableSM2Card"), flag(properties, "enableRSACard"),
                    flag(properties, "enableECCCard"), Long.parseLong(properties.getProperty("warningLongTimeThreshold",
                            String.valueOf(DEFAULT_WARNING_LONG_TIME_THRESHOLD)).trim()));
        } catch (Exception e) {
            throw new CryptoException("CryptoInfoFactory read config failure: " + configFilePath, e);
        } finally {
            if (in != null) {
                try {
                    // A failure on close is ignored so it cannot replace the returned result or
                    // the original exception.
                    in.close();
                } catch (Exception e) {
                    // nothing more to do
                }
            }
        }
    }

    /**
     * @return 不启用密码卡的配置
     */
    public static CryptoInfo buildDefaultCryptoInfo() {
        return new CryptoInfo(false, false, false, false, DEFAULT_WARNING_LONG_TIME_THRESHOLD);
    }

    private static boolean flag(Properties properties, String key) {
        // Missing keys default to "false"; parseBoolean accepts only "true" in any letter case, so
        // "yes" or "1" yield false.
        return Boolean.parseBoolean(properties.getProperty(key, "false").trim());
    }
}
