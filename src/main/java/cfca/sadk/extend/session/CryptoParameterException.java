/*
 * Subtype of CryptoException for invalid arguments, so callers catching CryptoException also catch
 * it; CryptoInfoFactory throws it for a null path.
 */
package cfca.sadk.extend.session;

/**
 * 密码设备操作的参数异常
 */
public class CryptoParameterException extends CryptoException {

    private static final long serialVersionUID = -6092367318786426165L;

    public CryptoParameterException(String message) {
        super(message);
    }

    public CryptoParameterException(String message, Throwable cause) {
        super(message, cause);
    }
}
