/*
 * Bundles a symmetric cipher choice with its key and optional IV, and derives from the
 * transformation name a numeric type, a Mechanism and an ASN.1 AlgorithmIdentifier for PKCS#7
 * envelopes. Static tables, filled once at class load, drive every lookup: name to numeric type,
 * name to block size, and name to OID with its reverse. generateSecretKey picks key and IV lengths
 * from the name, draws both from one random buffer and builds an instance. buildCipherParameters
 * then turns the stored key, and the IV when asked, into cipher parameters. Fields are final, but
 * the key and IV arrays are stored as passed in, not copied.
 */
package cfca.sadk.algorithm.util;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKCSObjectIdentifiers;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.common.ext.MechanismExt;
import cfca.sadk.org.bouncycastle.asn1.ASN1Encodable;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.DERNull;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.org.bouncycastle.crypto.CipherParameters;
import cfca.sadk.org.bouncycastle.crypto.params.KeyParameter;
import cfca.sadk.org.bouncycastle.crypto.params.ParametersWithIV;
import cfca.sadk.system.SecureRandoms;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public final class SymmetricParams {

    /**
     * Numeric type per transformation. Names not listed read as 0 in the constructor, the same
     * value the SM4 ECB and OFB entries hold.
     */
    private static final Map<String, Integer> MECH_NIDTYPE = new HashMap<String, Integer>(8);

    /**
     * Block length in bytes, used by getBlockSize. RC4 is a stream cipher and maps to 0, and the
     * PBE names are absent.
     */
    private static final Map<String, Integer> MECH_BLOCKSIZE = new HashMap<String, Integer>(8);

    private static final Map<String, ASN1ObjectIdentifier> ENVELOPE_MECH_OID = new HashMap<String, ASN1ObjectIdentifier>(16);

    /**
     * Reverse of ENVELOPE_MECH_OID plus the SMS_CBC alias. Both tables are plain HashMaps written
     * only in this static block and only read afterwards.
     */
    private static final Map<ASN1ObjectIdentifier, String> ENVELOPE_OID_MECH = new HashMap<ASN1ObjectIdentifier, String>(16);

    static {
        // SMS4
        MECH_NIDTYPE.put(MechanismExt.SM4.SM4_CBC, 923);// sms4-cbc
        MECH_NIDTYPE.put(MechanismExt.SM4.SM4_ECB, 0);// sms4-ecb
        MECH_NIDTYPE.put(MechanismExt.SM4.SM4_OFB, 0);// sms4-ofb
        MECH_NIDTYPE.put("DESede/CBC/PKCS7Padding", 44);// des-ede3-cbc
        MECH_NIDTYPE.put("DESede/ECB/PKCS7Padding", 33);// des-ede3-ecb
        MECH_NIDTYPE.put("RC4", 5);// rc4

        // SMS4
        MECH_BLOCKSIZE.put(MechanismExt.SM4.SM4_CBC, 16);
        MECH_BLOCKSIZE.put(MechanismExt.SM4.SM4_ECB, 16);
        MECH_BLOCKSIZE.put(MechanismExt.SM4.SM4_OFB, 16);
        MECH_BLOCKSIZE.put("AES/CBC/PKCS7Padding", 16);
        MECH_BLOCKSIZE.put("AES/ECB/PKCS7Padding", 16);
        MECH_BLOCKSIZE.put("DESede/CBC/PKCS7Padding", 8);
        MECH_BLOCKSIZE.put("DESede/ECB/PKCS7Padding", 8);
        MECH_BLOCKSIZE.put("RC4", 0);

        // SMS4
        ENVELOPE_MECH_OID.put(MechanismExt.SM4.SM4_CBC, PKCSObjectIdentifiers.SM4_CBC); // SM4/CBC
        ENVELOPE_MECH_OID.put(MechanismExt.SM4.SM4_ECB, PKCSObjectIdentifiers.SM4_ECB); // SM4/ECB
        ENVELOPE_MECH_OID.put(MechanismExt.SM4.SM4_OFB, PKCSObjectIdentifiers.SM4_OFB); // SM4/OFB
        ENVELOPE_MECH_OID.put("AES/ECB/PKCS7Padding", PKCSObjectIdentifiers.AES_ECB);// AES/ECB
        ENVELOPE_MECH_OID.put("AES/CBC/PKCS7Padding", PKCSObjectIdentifiers.AES_CBC);// AES/CBC
        ENVELOPE_MECH_OID.put("DESede/CBC/PKCS7Padding", PKCSObjectIdentifiers.des3CBCEncryption);// DESEDE/CBC
        ENVELOPE_MECH_OID.put("DESede/ECB/PKCS7Padding", PKCSObjectIdentifiers.des3Encryption);// DESEDE/ECB
        ENVELOPE_MECH_OID.put("RC4", PKCSObjectIdentifiers.rc4Encryption); // RC4
        ENVELOPE_MECH_OID.put("PBEWithMD5AndDES", PKCSObjectIdentifiers.pbeWithMD5AndDES_CBC); //PBEWithMD5AndDES
        ENVELOPE_MECH_OID.put("PBEWithSHA1AndDES", PKCSObjectIdentifiers.pbeWithSHA1AndDES_CBC); //PBEWithSHA1AndDES
        ENVELOPE_MECH_OID.put("PBEWITHSHAAND2-KEYTRIPLEDES-CBC", PKCSObjectIdentifiers.pbeWithSHAAnd2DESCBC); //PBEWITHSHAAND2-KEYTRIPLEDES-CBC
        ENVELOPE_MECH_OID.put("PBEWITHSHAAND3-KEYTRIPLEDES-CBC", PKCSObjectIdentifiers.pbeWithSHAAnd3DESCBC); //PBEWITHSHAAND3-KEYTRIPLEDES-CBC

        // SMS4
        ENVELOPE_OID_MECH.put(PKCSObjectIdentifiers.SMS_CBC, MechanismExt.SM4.SM4_CBC); //SM4/CBC

        // Fills the reverse table after the alias is added. SMS_CBC is not a value in the forward
        // table, so the loop never overwrites it, and the 12 forward entries plus the alias give
        // 13 reverse keys.
        for (Map.Entry<String, ASN1ObjectIdentifier> entry : ENVELOPE_MECH_OID.entrySet()) {
            ENVELOPE_OID_MECH.put(entry.getValue(), entry.getKey());
        }
    }

    public final String mechanismType;

    public final int nidType;

    public final byte[] symmetricKey;

    public final byte[] iv;

    public final Mechanism mechanism;

    public final AlgorithmIdentifier algorithmId;

    // -----------------------------------Building------------------------------------
    public static final SymmetricParams build(String mechanismType, byte[] symmetricKey, byte[] iv) {
        return new SymmetricParams(mechanismType, symmetricKey, iv);
    }

    SymmetricParams(String mechanismType, byte[] symmetricKey) {
        this(mechanismType, symmetricKey, null);
    }

    /**
     * Never rejects input: an unknown name leaves nidType 0 and algorithmId null. Callers that
     * encode algorithmId must therefore validate the name first, for example through
     * getSymmetricAlgorithmOID.
     */
    public SymmetricParams(String mechanismType, byte[] symmetricKey, byte[] iv) {
        ASN1ObjectIdentifier oid = ENVELOPE_MECH_OID.get(mechanismType);
        Integer encType = MECH_NIDTYPE.get(mechanismType);

        this.mechanismType = mechanismType;
        this.nidType = encType == null ? 0 : encType.intValue();
        this.symmetricKey = symmetricKey;
        this.iv = iv;
        // Any non-null IV is wrapped as CBCParam, also for OFB, and the same IV goes into the
        // AlgorithmIdentifier parameters.
        this.mechanism = new Mechanism(mechanismType, (iv == null ? null : new CBCParam(iv)));
        // Without an IV the algorithm parameters are an ASN.1 NULL; with one, they are the IV as
        // an OCTET STRING.
        ASN1Encodable param = iv == null ? DERNull.INSTANCE : new DEROctetString(iv);
        this.algorithmId = oid == null ? null : new AlgorithmIdentifier(oid, param);
    }

    // ----------------------------------Initializing-----------------------------------
    CipherParameters buildCipherParameters(boolean forIV) throws PKIException {
        if (this.symmetricKey == null) {
            throw new PKIException("symmetricBlockEncryptInit symmetricKey required not null!");
        }

        CipherParameters params = null;
        if (forIV) {
            if (this.iv == null) {
                throw new PKIException("symmetricBlockEncryptInit iv required not null!");
            }
            params = new ParametersWithIV(new KeyParameter(this.symmetricKey), this.iv);
        } else {
            params = new KeyParameter(this.symmetricKey);
        }
        return params;
    }

    /**
     * 根据OID获取相应的对称算法
     *
     * @param symmetricAlgorithm OID
     * @return 算法
     */
    public static final String getSymmetricAlgorithmName(ASN1ObjectIdentifier symmetricAlgorithm) {
        // Returns null for an unlisted OID; SMS_CBC and SM4_CBC both give the SM4 CBC name.
        return ENVELOPE_OID_MECH.get(symmetricAlgorithm);
    }

    /**
     * 根据对称算法名称，获取OID
     *
     * @param symmetricAlgorithm 算法名称
     *
     * @return OID
     */
    public static final ASN1ObjectIdentifier getSymmetricAlgorithmOID(String symmetricAlgorithm) {
        // Exact, case-sensitive lookup that returns null for unknown names; generateSecretKey
        // relies on this null to reject them.
        return ENVELOPE_MECH_OID.get(symmetricAlgorithm);
    }

    /**
     * 产生对称算法及密钥
     *
     * @param symmetricAlgorithm 算法名称
     *
     * @return 算法及密钥
     *
     */
    public static final SymmetricParams generateSecretKey(String symmetricAlgorithm) throws PKIException {
        if (symmetricAlgorithm == null) {
            throw new PKIException("required symmetricAlgorithm");
        }

        ASN1ObjectIdentifier tOID = SymmetricParams.getSymmetricAlgorithmOID(symmetricAlgorithm);
        if (tOID == null) {
            throw new PKIException("invalid [PKCS7Enveloped]symmetricAlgorithm: " + symmetricAlgorithm);
        }

        int keyLength = 0;
        int ivLength = 0;
        // Upper-casing only steers the length choice; the original string goes to the constructor
        // so that table lookups still match. The family tests run in order. Listed names
        // containing none of RC4, SM4, DESEDE or AES, such as the four PBE names, pass the OID
        // check but end in the final exception.
        String contentEncryptionAlg = symmetricAlgorithm.toUpperCase();
        if (contentEncryptionAlg.indexOf("RC4") != -1) {
            keyLength = 16;
        } else if (contentEncryptionAlg.indexOf("SM4") != -1) {
            keyLength = 16;
            // The upper-cased name contains CBC or OFB past index 0, e.g. "SM4/CBC/PKCS7PADDING"
            // finds CBC at 4. So SM4 CBC and OFB get a 16-byte IV and ECB gets none.
            ivLength = MechanismExt.SM4.isNeedIV(contentEncryptionAlg) ? 16 : 0;
        } else if (contentEncryptionAlg.indexOf("DESEDE") != -1) {
            keyLength = 24;
            ivLength = contentEncryptionAlg.indexOf("CBC") == -1 ? 0 : 8;
        } else if (contentEncryptionAlg.indexOf("AES") != -1) {
            keyLength = 32;
            ivLength = contentEncryptionAlg.indexOf("CBC") == -1 ? 0 : 16;
        } else {
            throw new PKIException("invalid symmetricAlgorithm: " + symmetricAlgorithm);
        }

        // One random draw serves both key and IV. For AES/CBC the buffer is 32 + 16 = 48 bytes:
        // bytes 0 to 31 become the key and 32 to 47 the IV. For DESede/ECB it is 24 bytes and the
        // IV stays null.
        byte[] buffer = new byte[keyLength + ivLength];
        SecureRandom random = SecureRandoms.getInstance().newSecureRandom();
        random.nextBytes(buffer);

        byte[] key = new byte[keyLength];
        System.arraycopy(buffer, 0, key, 0, key.length);

        byte[] iv = null;
        if (ivLength > 0) {
            iv = new byte[ivLength];
            System.arraycopy(buffer, key.length, iv, 0, iv.length);
        }

        return new SymmetricParams(symmetricAlgorithm, key, iv);
    }

    /**
     * Unlisted names throw instead of defaulting, so PBE transformations get a PKIException here.
     */
    public static final int getBlockSize(String mechanismType) throws PKIException {
        Integer value = MECH_BLOCKSIZE.get(mechanismType);
        if (value == null) {
            throw new PKIException("GetBlockSize@do not support mechanismType=" + mechanismType);
        }
        return value.intValue();
    }

}
