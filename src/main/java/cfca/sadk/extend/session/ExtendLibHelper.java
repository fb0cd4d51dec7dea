/*
 * Classifies a Mechanism by its type string. The key pair, signature and encryption tests either
 * compare the string with the Mechanism constants, ignoring case, or check an upper-cased suffix.
 */
package cfca.sadk.extend.session;

import cfca.sadk.algorithm.common.Mechanism;

/**
 * 按算法机制名称判断ExtendLib的运算类别
 */
final class ExtendLibHelper {

    private ExtendLibHelper() {
    }

    private static String type(Mechanism mechanism) {
        // Maps a null mechanism or a null type to "", so every predicate returns false instead of
        // throwing.
        return mechanism == null || mechanism.getMechanismType() == null ? "" : mechanism.getMechanismType();
    }

    /** SM2密钥对 */
    static boolean isSM2Type(Mechanism mechanism) {
        return Mechanism.SM2.equalsIgnoreCase(type(mechanism));
    }

    /** ECC密钥对 */
    static boolean isECCType(Mechanism mechanism) {
        return Mechanism.ECC.equalsIgnoreCase(type(mechanism));
    }

    /** RSA密钥对 */
    static boolean isRSAType(Mechanism mechanism) {
        return Mechanism.RSA.equalsIgnoreCase(type(mechanism));
    }

    /** SM3withSM2 */
    static boolean isSM2SignType(Mechanism mechanism) {
        return Mechanism.SM3_SM2.equalsIgnoreCase(type(mechanism));
    }

    /** 如 SHA256withECDSA */
    static boolean isECCSignType(Mechanism mechanism) {
        // The suffix test runs after upper-casing, so "sha256WithEcdsa" matches; "SM3withSM2"
        // matches neither this test nor the RSA suffix.
        return type(mechanism).toUpperCase().endsWith("WITHECDSA");
    }

    /** 如 SHA256withRSA */
    static boolean isRSASignType(Mechanism mechanism) {
        return type(mechanism).toUpperCase().endsWith("WITHRSA");
    }

    static boolean isSM2EncryptType(Mechanism mechanism) {
        // Same test as isSM2Type, so one "SM2" mechanism serves for both key generation and
        // encryption; isECCEncryptType likewise mirrors isECCType.
        return Mechanism.SM2.equalsIgnoreCase(type(mechanism));
    }

    /** RSA/ECB/PKCS1PADDING */
    static boolean isRSAEncryptType(Mechanism mechanism) {
        return Mechanism.RSA_PKCS.equalsIgnoreCase(type(mechanism));
    }

    static boolean isECCEncryptType(Mechanism mechanism) {
        return Mechanism.ECC.equalsIgnoreCase(type(mechanism));
    }
}
