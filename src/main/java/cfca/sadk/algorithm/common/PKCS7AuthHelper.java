/*
 * Checks a PKCS#7 signer's authenticated attributes in two stages. First, the message-digest
 * attribute read from the set must equal the caller's digest of the content. Only then is the DER
 * encoding of the whole attribute set verified against the signature through the given Session.
 * Both methods log and return false on a digest mismatch, and let exceptions from attribute
 * parsing or verification propagate to the caller.
 */
package cfca.sadk.algorithm.common;

import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import cfca.sadk.org.bouncycastle.asn1.pkcs.AuthenticatedAttributesUtil;
import cfca.sadk.system.Mechanisms;
import cfca.sadk.system.logging.LoggerManager;

import java.security.PublicKey;
import java.util.Arrays;

final class PKCS7AuthHelper {

    /**
     * SM2 variant: the mechanism is fixed to Mechanisms.M_SM3_SM2, whatever algorithm the signer's
     * other fields declare.
     */
    public static boolean sm2VerifySignAuthAttr(byte[] contentDigest, ASN1Set authAttributes, Session session,
            PublicKey pubKey, byte[] signature) throws Exception {
        boolean verifyResult = false;
        // verify that message-digest attribute is present and has the
        // correct value
        byte[] authAttributesDigest = AuthenticatedAttributesUtil.getMessageDigest(authAttributes);
        boolean verifyAuthAttributesDigest = Arrays.equals(contentDigest, authAttributesDigest);
        if (!verifyAuthAttributesDigest) {
            LoggerManager.exceptionLogger.error("sm2VerifySignAuthAttr failed: the Digest of SourceData is not equals with Digest in authAttributes!");
            verifyResult = false;
        } else {
            // verify signature on authAttributes
            byte[] bAuthAttries = authAttributes.getEncoded();
            verifyResult = session.verify(Mechanisms.M_SM3_SM2, pubKey, bAuthAttries, signature);
        }
        return verifyResult;
    }

    public static boolean rsaVerifySignAuthAttr(Mechanism signM, byte[] contentDigest, ASN1Set authAttributes, Session session,
            PublicKey pubKey, byte[] signature) throws Exception {
        boolean verifyResult = false;
        // verify that message-digest attribute is present and has the
        // correct value
        byte[] authAttributesDigest = AuthenticatedAttributesUtil.getMessageDigest(authAttributes);
        boolean verifyAuthAttributesDigest = Arrays.equals(contentDigest, authAttributesDigest);
        if (!verifyAuthAttributesDigest) {
            LoggerManager.exceptionLogger.error("rsaVerifySignAuthAttr failed: the Digest of SourceData is not equals with Digest in authAttributes!");
            verifyResult = false;
        } else {
            // verify signature on authAttributes
            byte[] bAuthAttries = authAttributes.getEncoded();
            // signM must name the digest and signature pair the signer used, since the attribute
            // bytes are handed to the session undigested.
            verifyResult = session.verify(signM, pubKey, bAuthAttries, signature);
        }
        return verifyResult;
    }
}
