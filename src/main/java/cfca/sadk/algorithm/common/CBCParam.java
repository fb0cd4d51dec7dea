/*
 * Holds an IV array; getIv returns the same reference that was passed in, without copying.
 */
package cfca.sadk.algorithm.common;

/**
 * 对称算法的初始向量参数
 */
public class CBCParam {

    private final byte[] iv;

    public CBCParam(byte[] iv) {
        this.iv = iv;
    }

    public byte[] getIv() {
        return iv;
    }
}
