/*
 * Checked exception for crypto device failures; CryptoParameterException extends it for bad
 * arguments.
 */
package cfca.sadk.extend.session;

/**
 * 密码设备操作异常
 */
public class CryptoException extends Exception {

    private static final long serialVersionUID = 2390614851335410512L;

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
