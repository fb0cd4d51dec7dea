/*
 * Checked exception for cryptographic service failures, carrying a message and optionally the
 * underlying cause.
 */
package cfca.sadk.algorithm.common;

/**
 * 密码服务异常
 */
public class PKIException extends Exception {

    private static final long serialVersionUID = -3183853064858931440L;

    public PKIException(String message) {
        super(message);
    }

    public PKIException(String message, Throwable cause) {
        super(message, cause);
    }
}
