/*
 * Constant object identifiers for RSA, DES variants, RC4, AES, PBE and SM4 algorithms. As
 * interface fields they are implicitly public static final and are built once when the interface
 * is initialized, so callers compare against these shared instances.
 */
package cfca.sadk.algorithm.common;

import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * 对称及数字信封算法的OID
 */
public interface PKCSObjectIdentifiers {

    ASN1ObjectIdentifier rsaEncryption = new ASN1ObjectIdentifier("1.2.840.113549.1.1.1");

    ASN1ObjectIdentifier des3CBCEncryption = new ASN1ObjectIdentifier("1.2.840.113549.3.7");

    ASN1ObjectIdentifier des3Encryption = new ASN1ObjectIdentifier("1.3.14.3.2.17");

    ASN1ObjectIdentifier rc4Encryption = new ASN1ObjectIdentifier("1.2.840.113549.3.4");

    ASN1ObjectIdentifier AES_ECB = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.1.41");

    ASN1ObjectIdentifier AES_CBC = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.1.42");

    ASN1ObjectIdentifier pbeWithMD5AndDES_CBC = new ASN1ObjectIdentifier("1.2.840.113549.1.5.3");

    ASN1ObjectIdentifier pbeWithSHA1AndDES_CBC = new ASN1ObjectIdentifier("1.2.840.113549.1.5.10");

    ASN1ObjectIdentifier pbeWithSHAAnd3DESCBC = new ASN1ObjectIdentifier("1.2.840.113549.1.12.1.3");

    ASN1ObjectIdentifier pbeWithSHAAnd2DESCBC = new ASN1ObjectIdentifier("1.2.840.113549.1.12.1.4");

    /**
     * The SM4 entries share one arc and differ only in the last component, which selects ECB, CBC
     * or OFB as the field names show.
     */
    ASN1ObjectIdentifier SM4_ECB = new ASN1ObjectIdentifier("1.2.156.10197.1.104.1");

    ASN1ObjectIdentifier SM4_CBC = new ASN1ObjectIdentifier("1.2.156.10197.1.104.2");

    ASN1ObjectIdentifier SM4_OFB = new ASN1ObjectIdentifier("1.2.156.10197.1.104.3");

    /** 早期的SM4-CBC标识 */
    ASN1ObjectIdentifier SMS_CBC = new ASN1ObjectIdentifier("1.2.156.10197.1.104");
}
