/*
 * Non-instantiable holder exposing one shared SM4Mode instance as a constant.
 */
package cfca.sadk.algorithm.common.ext;

/**
 * 扩展算法机制
 */
public final class MechanismExt {

    public static final SM4Mode SM4 = new SM4Mode();

    private MechanismExt() {
    }
}
