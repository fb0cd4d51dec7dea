/*
 * Holds three SLF4J loggers under fixed names, one each for system events, exceptions and
 * timeouts. Logging configuration can therefore route or silence each category by its name.
 */
package cfca.sadk.system.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志: 系统运行, 异常, 超时
 */
public final class LoggerManager {

    public static final Logger systemLogger = LoggerFactory.getLogger("cfca.sadk.system");

    public static final Logger exceptionLogger = LoggerFactory.getLogger("cfca.sadk.exception");

    public static final Logger timeoutLogger = LoggerFactory.getLogger("cfca.sadk.timeout");

    private LoggerManager() {
    }
}
