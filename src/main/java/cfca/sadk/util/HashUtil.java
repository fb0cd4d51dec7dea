/*
 * Hashes a byte array or a stream with the digest named at the start of a Mechanism's type, and
 * can wrap the result in a DER DigestInfo. indexOf maps the type to one position that is shared by
 * three parallel arrays: the names to match, the JCA names requested from the SADK provider, and
 * the OIDs placed in DigestInfo. buildDigestInfo checks the hash length against a freshly created
 * digest before it encodes.
 */
package cfca.sadk.util;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.jcajce.provider.SADKProvider;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.DERNull;
import cfca.sadk.org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import cfca.sadk.org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.org.bouncycastle.asn1.x509.DigestInfo;
import cfca.sadk.org.bouncycastle.asn1.x509.X509ObjectIdentifiers;

import java.io.InputStream;
import java.security.MessageDigest;

/**
 * 按算法机制所指的杂凑算法计算杂凑值; 可选封装为DER编码的DigestInfo(RSA签名所需)
 */
public final class HashUtil {

    /**
     * The three arrays must stay in the same order, because index i in each refers to the same
     * algorithm.
     */
    private static final String[] NAMES = { "SM3", "SHA1", "SHA256", "SHA384", "SHA512" };

    private static final String[] JCA_NAMES = { "SM3", "SHA-1", "SHA-256", "SHA-384", "SHA-512" };

    private static final ASN1ObjectIdentifier[] OIDS = { GMObjectIdentifiers.sm3, X509ObjectIdentifiers.id_SHA1,
            NISTObjectIdentifiers.id_sha256, NISTObjectIdentifiers.id_sha384, NISTObjectIdentifiers.id_sha512 };

    private HashUtil() {
    }

    /**
     * Null data throws PKIException, while an empty array is hashed normally. An unsupported
     * mechanism fails in messageDigest before anything is hashed.
     */
    public static byte[] RSAHashMessageByJNI(byte[] sourceData, Mechanism mechanism, boolean digestInfo) throws PKIException {
        if (sourceData == null) {
            throw new PKIException("HashUtil required sourceData not null");
        }
        MessageDigest digest = messageDigest(mechanism);
        digest.update(sourceData);
        byte[] hash = digest.digest();
        return digestInfo ? buildDigestInfo(mechanism, hash) : hash;
    }

    public static byte[] RSAHashFileByJNI(InputStream sourceStream, Mechanism mechanism, boolean digestInfo) throws PKIException {
        if (sourceStream == null) {
            throw new PKIException("HashUtil required sourceStream not null");
        }
        MessageDigest digest = messageDigest(mechanism);
        // Read errors become PKIException. The stream is left open for the caller.
        try {
            byte[] buffer = new byte[64 * 1024];
            int length;
            while ((length = sourceStream.read(buffer)) > 0) {
                digest.update(buffer, 0, length);
            }
        } catch (Exception e) {
            throw new PKIException("HashUtil read sourceStream failure", e);
        }
        byte[] hash = digest.digest();
        return digestInfo ? buildDigestInfo(mechanism, hash) : hash;
    }

    /**
     * @return 杂凑值的DER编码DigestInfo; 杂凑值长度须与算法一致
     */
    public static byte[] buildDigestInfo(Mechanism mechanism, byte[] hashValue) throws PKIException {
        // indexOf runs first, so an unsupported mechanism is reported before the length check. For
        // SHA256withRSA the value must be 32 bytes, and a 20-byte value is refused.
        int index = indexOf(mechanism);
        if (hashValue == null || hashValue.length != messageDigest(mechanism).getDigestLength()) {
            throw new PKIException("HashUtil invalid hashValue length for " + mechanism);
        }
        try {
            // The AlgorithmIdentifier carries a DER NULL parameter next to the digest OID.
            return new DigestInfo(new AlgorithmIdentifier(OIDS[index], DERNull.INSTANCE), hashValue).getEncoded("DER");
        } catch (Exception e) {
            throw new PKIException("HashUtil DigestInfo encoding failure", e);
        }
    }

    private static MessageDigest messageDigest(Mechanism mechanism) throws PKIException {
        try {
            return MessageDigest.getInstance(JCA_NAMES[indexOf(mechanism)], SADKProvider.INSTANCE());
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("HashUtil digest failure: " + mechanism, e);
        }
    }

    /**
     * 机制名称以杂凑算法开头, 如 SHA256withRSA, SM3withSM2, SHA256
     */
    private static int indexOf(Mechanism mechanism) throws PKIException {
        // A null mechanism or type becomes "", which matches no name and reaches the throw.
        // Matching ignores case through toUpperCase. "sha256withRSA" becomes "SHA256WITHRSA",
        // which starts with "SHA256WITH" and gives index 2. "SHA-256" matches nothing.
        String type = mechanism == null || mechanism.getMechanismType() == null ? "" : mechanism.getMechanismType().toUpperCase();
        for (int i = 0; i < NAMES.length; i++) {
            if (type.equals(NAMES[i]) || type.startsWith(NAMES[i] + "WITH")) {
                return i;
            }
        }
        throw new PKIException("HashUtil do not support mechanism: " + mechanism);
    }
}
