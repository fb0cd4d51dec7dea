package cfca.sadk.algorithm.sm2;

/**
 * SM3杂凑算法(Java实现)
 */
public class SM3Digest extends cfca.sadk.org.bouncycastle.crypto.digests.SM3Digest {
}
