package cfca.sadk.system;

/**
 * 兼容配置
 */
public final class CompatibleConfig {

    /** SM2加密结果的格式: 1 = ASN.1, 4 = C1C3C2, 16 = C1C2C3 */
    public static int SM2OutputFormatEncryptedBytes = 1;

    private CompatibleConfig() {
    }
}
