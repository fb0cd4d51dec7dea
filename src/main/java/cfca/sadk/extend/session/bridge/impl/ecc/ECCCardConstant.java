package cfca.sadk.extend.session.bridge.impl.ecc;

/**
 * ECC卡数据结构的约定, 见{@link cfca.sadk.extend.session.bridge.ICryptoBridgePartECC}
 */
public interface ECCCardConstant {
}
