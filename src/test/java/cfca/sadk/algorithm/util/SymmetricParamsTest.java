/*
 * Checks SymmetricParams key generation for each cipher family: the key length, the IV length, and
 * that the IV travels as the algorithm identifier's parameter. It checks that null, unknown and
 * password-based names are refused. It also checks that SymmetricParams' name/OID tables agree
 * with PKCS7EnvelopedData's maps in both directions.
 */
package cfca.sadk.algorithm.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import cfca.sadk.algorithm.common.PKCS7EnvelopedData;
import cfca.sadk.algorithm.common.PKCSObjectIdentifiers;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.common.ext.MechanismExt;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;

import java.util.Map;

import org.junit.Test;

public class SymmetricParamsTest {

    /**
     * An ivLength of 0 means the generated params must carry no IV. Otherwise the IV bytes must
     * equal the OCTET STRING parameter of algorithmId.
     */
    private static void assertKey(String name, int keyLength, int ivLength) throws PKIException {
        SymmetricParams params = SymmetricParams.generateSecretKey(name);
        assertEquals(keyLength, params.symmetricKey.length);
        assertEquals(name, params.mechanismType);
        assertEquals(SymmetricParams.getSymmetricAlgorithmOID(name), params.algorithmId.getAlgorithm());
        if (ivLength == 0) {
            assertNull(params.iv);
        } else {
            assertEquals(ivLength, params.iv.length);
            assertArrayEquals(params.iv, ((DEROctetString) params.algorithmId.getParameters()).getOctets());
        }
    }

    @Test
    public void generateSecretKeyPerFamily() throws PKIException {
        // The expected sizes are: SM4 CBC 16/16, SM4 ECB 16 with no IV, 3DES 24/8, AES 32/16 and
        // RC4 16 with no IV, all in bytes.
        assertKey(MechanismExt.SM4.SM4_CBC, 16, 16);
        assertKey(MechanismExt.SM4.SM4_ECB, 16, 0);
        assertKey("DESede/CBC/PKCS7Padding", 24, 8);
        assertKey("AES/CBC/PKCS7Padding", 32, 16);
        assertKey("RC4", 16, 0);
    }

    @Test
    public void generateSecretKeyRefusesNullUnknownAndUnkeyedNames() {
        // Only a PKIException counts as refusal. Any other exception, for example on the null
        // name, makes the test error instead.
        for (String name : new String[] { null, "Blowfish/CBC/PKCS7Padding", "PBEWithMD5AndDES" }) {
            try {
                SymmetricParams.generateSecretKey(name);
                fail("accepted " + name);
            } catch (PKIException expected) {
            }
        }
    }

    @Test
    public void envelopeMapsAgreeWithSymmetricParams() {
        int shared = 0;
        // Only names that SymmetricParams also knows are counted. For each of them, the OID must
        // match both ways, and OID_MECH may lack the reverse entry but must not disagree.
        for (Map.Entry<String, ASN1ObjectIdentifier> entry : PKCS7EnvelopedData.MECH_OID.entrySet()) {
            ASN1ObjectIdentifier oid = SymmetricParams.getSymmetricAlgorithmOID(entry.getKey());
            if (oid != null) {
                shared++;
                assertEquals(entry.getValue(), oid);
                assertEquals(entry.getKey(), SymmetricParams.getSymmetricAlgorithmName(oid));
                String back = PKCS7EnvelopedData.OID_MECH.get(oid);
                if (back != null) {
                    assertEquals(entry.getKey(), back);
                }
            }
        }
        // Exactly 12 names are shared. Adding a name to both tables changes this count.
        assertEquals(12, shared);
        // The SMS_CBC OID must map back to the SM4 CBC name in both tables.
        assertEquals(MechanismExt.SM4.SM4_CBC, PKCS7EnvelopedData.OID_MECH.get(PKCSObjectIdentifiers.SMS_CBC));
        assertEquals(MechanismExt.SM4.SM4_CBC, SymmetricParams.getSymmetricAlgorithmName(PKCSObjectIdentifiers.SMS_CBC));
    }
}
