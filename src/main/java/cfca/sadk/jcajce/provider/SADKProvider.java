/*
 * Keeps one BouncyCastleProvider, created when the class loads, which callers pass straight into
 * JCA getInstance calls.
 */
package cfca.sadk.jcajce.provider;

import cfca.sadk.org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.Provider;

/**
 * 本库使用的JCE Provider: 重定位后的BouncyCastle, 全局唯一实例, 不注册到Security
 */
public final class SADKProvider {

    private static final Provider PROVIDER = new BouncyCastleProvider();

    private SADKProvider() {
    }

    public static Provider INSTANCE() {
        return PROVIDER;
    }
}
