/*
 * Null-checks an argument and returns it, so the check can sit inside an assignment; null raises
 * CryptoParameterException naming the argument.
 */
package cfca.sadk.extend.session.util;

import cfca.sadk.extend.session.CryptoParameterException;

/**
 * 参数检查
 */
public final class Args {

    private Args() {
    }

    public static <T> T notNull(T value, String name) throws CryptoParameterException {
        if (value == null) {
            throw new CryptoParameterException(name + " required not null");
        }
        return value;
    }
}
