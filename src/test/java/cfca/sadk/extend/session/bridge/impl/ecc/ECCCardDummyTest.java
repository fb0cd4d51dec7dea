/*
 * Tests the shared ECCCardDummy instance in three ways. An exportable NIST P-256 key pair must
 * survive an encrypt/decrypt round trip. Key generation must be refused in two cases. The encoded
 * public and private keys must decode back to equal values.
 */
package cfca.sadk.extend.session.bridge.impl.ecc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.ECCCurveId;
import cfca.sadk.org.bouncycastle.jce.spec.IESParameterSpec;

import java.security.KeyPair;

import org.junit.Test;

public class ECCCardDummyTest {

    private static final ECCCardDummy DUMMY = ECCCardDummy.Dummy.INSTANCE;

    @Test
    public void encryptDecrypt() throws Exception {
        byte[] message = "ECC card dummy".getBytes("UTF-8");
        // Null derivation and encoding vectors, a 128-bit MAC key size, a 128-bit cipher key size
        // and a 16-byte nonce. The same spec object goes to both encrypt and decrypt, so both
        // sides use identical parameters.
        IESParameterSpec ies = new IESParameterSpec(null, null, 128, 128, new byte[16]);
        // isExport is true and the two middle arguments are zero. The private key from such a pair
        // is cast to ECCCardExternalPrivateKey in the last test.
        KeyPair keyPair = DUMMY.generateKeyPair(true, 0, 0, ECCCurveId.NIST_P256.getCurveId());
        byte[] encrypted = DUMMY.encrypt(keyPair.getPublic(), message, ies);
        assertArrayEquals(message, DUMMY.decrypt(keyPair.getPrivate(), encrypted, ies));
    }

    @Test
    public void unknownCurveAndInternalKeyAreRefused() {
        for (boolean isExport : new boolean[] { true, false }) {
            try {
                // Two cases must each throw CryptoException: isExport=true with curve id 0x12345,
                // which is not a named curve here, and isExport=false with P-256. If a call
                // returns, fail throws an AssertionError, which this catch does not swallow.
                DUMMY.generateKeyPair(isExport, 1, 2, isExport ? 0x12345 : ECCCurveId.NIST_P256.getCurveId());
                fail("accepted isExport=" + isExport);
            } catch (CryptoException expected) {
            }
        }
    }

    @Test
    public void encodingsDecodeToTheSameKeys() throws Exception {
        KeyPair keyPair = DUMMY.generateKeyPair(true, 0, 0, ECCCurveId.NIST_P256.getCurveId());
        ECCCardPublicKey publicKey = (ECCCardPublicKey) keyPair.getPublic();
        ECCCardExternalPrivateKey privateKey = (ECCCardExternalPrivateKey) keyPair.getPrivate();
        // Round-trips through ECCCardKeyHelper. The public key must keep its curve id and point Q,
        // and the private key its scalar D.
        ECCCardPublicKey decodedPublic = (ECCCardPublicKey) ECCCardKeyHelper.decodeECPublicKey(publicKey.getEncoded());
        assertEquals(ECCCurveId.NIST_P256, decodedPublic.getCurveId());
        assertEquals(publicKey.getQ(), decodedPublic.getQ());
        ECCCardExternalPrivateKey decodedPrivate = (ECCCardExternalPrivateKey) ECCCardKeyHelper.decodeECPrivateKey(privateKey.getEncoded());
        assertEquals(privateKey.getD(), decodedPrivate.getD());
    }
}
