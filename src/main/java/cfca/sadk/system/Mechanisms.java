/*
 * Provides one shared Mechanism instance for SM3-with-SM2 signing.
 */
package cfca.sadk.system;

import cfca.sadk.algorithm.common.Mechanism;

/**
 * 常用算法机制
 */
public final class Mechanisms {

    public static final Mechanism M_SM3_SM2 = new Mechanism(Mechanism.SM3_SM2);

    private Mechanisms() {
    }
}
