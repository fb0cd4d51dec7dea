/*
 * Holds a mutable, JVM-wide choice of SM2 ciphertext layout, defaulting to ASN.1. Code that
 * changes it should restore it afterwards, as the tests do.
 */
package cfca.sadk.system;

import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Cipher;

/**
 * 兼容配置
 */
public final class CompatibleConfig {

    /** SM2加密结果的格式: 1 = ASN.1, 4 = C1C3C2, 16 = C1C2C3 */
    public static int SM2OutputFormatEncryptedBytes = ASN1SM2Cipher.ASN1;

    private CompatibleConfig() {
    }
}
