/*
 * Scans a PKCS#9 attribute set for the messageDigest attribute and returns its octets.
 */
package cfca.sadk.org.bouncycastle.asn1.pkcs;

import cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import cfca.sadk.org.bouncycastle.asn1.ASN1Set;

/**
 * PKCS#7签名的认证属性
 */
public final class AuthenticatedAttributesUtil {

    private AuthenticatedAttributesUtil() {
    }

    /**
     * @return messageDigest属性的值, 没有该属性时为null
     */
    public static byte[] getMessageDigest(ASN1Set authAttributes) {
        // The first match wins and only its first value is read; a value that is not an OCTET
        // STRING makes getInstance throw.
        for (int i = 0; i < authAttributes.size(); i++) {
            Attribute attribute = Attribute.getInstance(authAttributes.getObjectAt(i));
            if (PKCSObjectIdentifiers.pkcs_9_at_messageDigest.equals(attribute.getAttrType())) {
                return ASN1OctetString.getInstance(attribute.getAttrValues().getObjectAt(0)).getOctets();
            }
        }
        return null;
    }
}
