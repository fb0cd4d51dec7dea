/*
 * Reads the JVM system property that enables a second SM2 verification with a hash that leaves out
 * Z. Only the value "true", in any letter case, turns it on.
 */
package cfca.sadk.system;

/**
 * 算法兼容开关
 */
public final class CompatibleAlgorithm {

    /** 系统属性: 为true时, SM2验签失败后再按不含Z值的杂凑验签一次 */
    public static final String SM2_WITHOUT_Z = "cfca.sadk.compatibleSM2WithoutZ";

    private CompatibleAlgorithm() {
    }

    public static boolean isCompatibleSM2WithoutZ() {
        return Boolean.getBoolean(SM2_WITHOUT_Z);
    }
}
