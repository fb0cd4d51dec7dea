package cfca.sadk.extend.session.bridge;

/**
 * 密码卡调用的公共约定: 返回码0表示成功, 其余为设备错误码
 */
public interface CryptoConstant {
}
