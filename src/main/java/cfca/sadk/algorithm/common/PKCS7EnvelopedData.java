/*
 * Holds two fixed lookup tables between cipher transformation strings (symmetric, RSA and
 * password-based) and their PKCS object identifiers, built once when the class loads. Each builder
 * fills a ConcurrentHashMap and returns it wrapped as unmodifiable, so callers may read
 * concurrently but any put throws. The tables are not exact inverses: the OID-to-name table has
 * one extra key, SMS_CBC, which resolves to the same SM4 CBC name as SM4_CBC, while the name table
 * maps that name only to SM4_CBC.
 */
package cfca.sadk.algorithm.common;

import cfca.sadk.algorithm.common.ext.MechanismExt;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * PKCS7算法映射
 */
public class PKCS7EnvelopedData {

    /**
     * 算法名称 转换成 算法OID
     */
    public static final Map<String, ASN1ObjectIdentifier> MECH_OID = buildNameOidMap();

    /**
     * 算法OID 转换成 算法名称
     */
    public static final Map<ASN1ObjectIdentifier, String> OID_MECH = buildOidNameMap();

    /**
     * Thirteen entries, matched exactly and case-sensitively, so "aes/cbc/pkcs7padding" finds
     * nothing. ConcurrentHashMap refuses null keys and values, so a null constant here would fail
     * class initialisation.
     */
    private static Map<String, ASN1ObjectIdentifier> buildNameOidMap() {
        Map<String, ASN1ObjectIdentifier> MECH_OID = new ConcurrentHashMap<String, ASN1ObjectIdentifier>(16);
        MECH_OID.put("DESede/CBC/PKCS7Padding", PKCSObjectIdentifiers.des3CBCEncryption);// DESEDE/CBC
        MECH_OID.put("DESede/ECB/PKCS7Padding", PKCSObjectIdentifiers.des3Encryption);// DESEDE/ECB
        // RSA key-transport name, which the SymmetricParams tables do not carry.
        MECH_OID.put("RSA/ECB/PKCS1PADDING", PKCSObjectIdentifiers.rsaEncryption);// RSA
        MECH_OID.put("AES/ECB/PKCS7Padding", PKCSObjectIdentifiers.AES_ECB);// AES/ECB
        MECH_OID.put("AES/CBC/PKCS7Padding", PKCSObjectIdentifiers.AES_CBC);// AES/CBC
        MECH_OID.put("RC4", PKCSObjectIdentifiers.rc4Encryption); // RC4
        MECH_OID.put("PBEWithMD5AndDES", PKCSObjectIdentifiers.pbeWithMD5AndDES_CBC); //PBEWithMD5AndDES
        MECH_OID.put("PBEWithSHA1AndDES", PKCSObjectIdentifiers.pbeWithSHA1AndDES_CBC); //PBEWithSHA1AndDES
        MECH_OID.put("PBEWITHSHAAND2-KEYTRIPLEDES-CBC", PKCSObjectIdentifiers.pbeWithSHAAnd2DESCBC); //PBEWITHSHAAND2-KEYTRIPLEDES-CBC
        MECH_OID.put("PBEWITHSHAAND3-KEYTRIPLEDES-CBC", PKCSObjectIdentifiers.pbeWithSHAAnd3DESCBC); //PBEWITHSHAAND3-KEYTRIPLEDES-CBC
        MECH_OID.put(MechanismExt.SM4.SM4_CBC, PKCSObjectIdentifiers.SM4_CBC); //SM4/CBC
        MECH_OID.put(MechanismExt.SM4.SM4_ECB, PKCSObjectIdentifiers.SM4_ECB); //SM4/ECB
        MECH_OID.put(MechanismExt.SM4.SM4_OFB, PKCSObjectIdentifiers.SM4_OFB); //SM4/OFB
        return Collections.unmodifiableMap(MECH_OID);
    }

    /**
     * Fourteen entries: when reading an envelope, both SM4_CBC and SMS_CBC decode to the SM4 CBC
     * transformation, but encoding that name back through MECH_OID always yields SM4_CBC.
     */
    private static Map<ASN1ObjectIdentifier, String> buildOidNameMap() {
        Map<ASN1ObjectIdentifier, String> OID_MECH = new ConcurrentHashMap<ASN1ObjectIdentifier, String>(16);
        OID_MECH.put(PKCSObjectIdentifiers.des3CBCEncryption, "DESede/CBC/PKCS7Padding");// DESEDE/CBC
        OID_MECH.put(PKCSObjectIdentifiers.des3Encryption, "DESede/ECB/PKCS7Padding");// DESEDE/ECB
        OID_MECH.put(PKCSObjectIdentifiers.rsaEncryption, "RSA/ECB/PKCS1PADDING");// RSA
        OID_MECH.put(PKCSObjectIdentifiers.AES_ECB, "AES/ECB/PKCS7Padding");// AES/ECB
        OID_MECH.put(PKCSObjectIdentifiers.AES_CBC, "AES/CBC/PKCS7Padding");// AES/CBC
        OID_MECH.put(PKCSObjectIdentifiers.rc4Encryption, "RC4");// RC4
        OID_MECH.put(PKCSObjectIdentifiers.pbeWithMD5AndDES_CBC, "PBEWithMD5AndDES"); //PBEWithMD5AndDES
        OID_MECH.put(PKCSObjectIdentifiers.pbeWithSHA1AndDES_CBC, "PBEWithSHA1AndDES"); //PBEWithSHA1AndDES
        OID_MECH.put(PKCSObjectIdentifiers.pbeWithSHAAnd2DESCBC, "PBEWITHSHAAND2-KEYTRIPLEDES-CBC"); //PBEWITHSHAAND2-KEYTRIPLEDES-CBC
        OID_MECH.put(PKCSObjectIdentifiers.pbeWithSHAAnd3DESCBC, "PBEWITHSHAAND3-KEYTRIPLEDES-CBC"); //PBEWITHSHAAND3-KEYTRIPLEDES-CBC
        OID_MECH.put(PKCSObjectIdentifiers.SM4_CBC, MechanismExt.SM4.SM4_CBC); //SM4/CBC
        OID_MECH.put(PKCSObjectIdentifiers.SM4_ECB, MechanismExt.SM4.SM4_ECB); //SM4/ECB
        // Extra alias with no counterpart in buildNameOidMap.
        OID_MECH.put(PKCSObjectIdentifiers.SMS_CBC, MechanismExt.SM4.SM4_CBC); //SMS/CBC
        OID_MECH.put(PKCSObjectIdentifiers.SM4_OFB, MechanismExt.SM4.SM4_OFB); //SM4/OFB
        return Collections.unmodifiableMap(OID_MECH);
    }

}
