/*
 * Checks that PKCS7AuthHelper verifies a signature over DER-encoded authenticated attributes
 * (content type and message digest) for both SM2 and RSA. It also checks that the helper rejects
 * the signature when the supplied content digest differs by one bit. Each case signs the
 * attributes with a fresh key pair from a session opened on the sample config.
 */
package cfca.sadk.algorithm.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cfca.sadk.extend.session.ExtendLib;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.DERSet;
import cfca.sadk.org.bouncycastle.asn1.pkcs.Attribute;
import cfca.sadk.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import cfca.sadk.system.Mechanisms;

import java.security.KeyPair;
import java.security.MessageDigest;

import org.junit.Test;

public class PKCS7AuthHelperTest {

    @Test
    public void authenticatedAttributesSignedThroughTheSessionVerify() throws Exception {
        Session session = ExtendLib.getSingleton("../src/main/resources/extendlib.properties");
        byte[] content = "PKCS#7 content".getBytes("UTF-8");
        Mechanism sha256RSA = new Mechanism("SHA256withRSA");
        // Each row holds the signing mechanism, the key-pair mechanism and the JCA digest name
        // used to hash the content.
        Object[][] cases = { { Mechanisms.M_SM3_SM2, new Mechanism(Mechanism.SM2), "SM3" },
                { sha256RSA, new Mechanism(Mechanism.RSA), "SHA-256" } };
        for (Object[] c : cases) {
            Mechanism signM = (Mechanism) c[0];
            byte[] digest = MessageDigest.getInstance((String) c[2], session.getProvider()).digest(content);
            // The messageDigest attribute carries the content's digest, and the encoded set is the
            // exact input that gets signed.
            ASN1Set authAttributes = new DERSet(new Attribute[] {
                    new Attribute(PKCSObjectIdentifiers.pkcs_9_at_contentType, new DERSet(PKCSObjectIdentifiers.data)),
                    new Attribute(PKCSObjectIdentifiers.pkcs_9_at_messageDigest, new DERSet(new DEROctetString(digest))) });
            KeyPair keyPair = session.generateKeyPair((Mechanism) c[1], 2048);
            byte[] signature = session.sign(signM, keyPair.getPrivate(), authAttributes.getEncoded());
            // Only the digest handed to the helper changes, not the signed bytes. A false result
            // therefore shows the helper compares that digest with the one inside the attributes.
            byte[] wrongDigest = digest.clone();
            wrongDigest[0] ^= 1;
            // An identity comparison picks the RSA row, because sha256RSA is the same object
            // stored in the table.
            if (signM == sha256RSA) {
                assertTrue(PKCS7AuthHelper.rsaVerifySignAuthAttr(signM, digest, authAttributes, session, keyPair.getPublic(), signature));
                assertFalse(PKCS7AuthHelper.rsaVerifySignAuthAttr(signM, wrongDigest, authAttributes, session, keyPair.getPublic(), signature));
            } else {
                assertTrue(PKCS7AuthHelper.sm2VerifySignAuthAttr(digest, authAttributes, session, keyPair.getPublic(), signature));
                assertFalse(PKCS7AuthHelper.sm2VerifySignAuthAttr(wrongDigest, authAttributes, session, keyPair.getPublic(), signature));
            }
        }
    }
}
