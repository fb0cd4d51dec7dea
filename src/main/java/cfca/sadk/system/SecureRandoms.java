/*
 * Singleton whose only method builds a new default SecureRandom on each call, so no generator
 * instance is shared between callers.
 */
package cfca.sadk.system;

import java.security.SecureRandom;

/**
 * 随机数来源
 */
public final class SecureRandoms {

    private static final SecureRandoms INSTANCE = new SecureRandoms();

    private SecureRandoms() {
    }

    public static SecureRandoms getInstance() {
        return INSTANCE;
    }

    public SecureRandom newSecureRandom() {
        return new SecureRandom();
    }
}
