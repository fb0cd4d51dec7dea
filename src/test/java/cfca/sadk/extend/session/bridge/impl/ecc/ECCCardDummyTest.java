package cfca.sadk.extend.session.bridge.impl.ecc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.ECCCurveId;
import cfca.sadk.org.bouncycastle.jce.spec.IESParameterSpec;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.MessageDigest;

import org.junit.Test;

public class ECCCardDummyTest {

    private static final ECCCardDummy DUMMY = ECCCardDummy.Dummy.INSTANCE;

    @Test
    public void signVerifyEncryptDecryptOnSupportedCurves() throws Exception {
        byte[] message = "ECC card dummy".getBytes("UTF-8");
        IESParameterSpec ies = new IESParameterSpec(null, null, 128, 128, new byte[16]);
        for (ECCCurveId curve : new ECCCurveId[] { ECCCurveId.NIST_P256, ECCCurveId.NIST_P384 }) {
            KeyPair keyPair = DUMMY.generateKeyPair(true, 0, 0, curve.getCurveId());
            byte[] hash = DUMMY.hash(new Mechanism(Mechanism.SHA256_ECDSA), message);
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(message), hash);
            assertArrayEquals(hash, DUMMY.hash(new Mechanism(Mechanism.SHA256_ECDSA), new ByteArrayInputStream(message)));

            byte[] signature = DUMMY.signByHash(keyPair.getPrivate(), hash);
            assertTrue(DUMMY.verifyByHash(keyPair.getPublic(), hash, signature));
            hash[0] ^= 1;
            try {
                DUMMY.verifyByHash(keyPair.getPublic(), hash, signature);
                fail("changed hash verified");
            } catch (CryptoException expected) {
            }

            byte[] encrypted = DUMMY.encrypt(keyPair.getPublic(), message, ies);
            assertArrayEquals(message, DUMMY.decrypt(keyPair.getPrivate(), encrypted, ies));
        }
    }

    @Test
    public void unknownCurveAndInternalKeyAreRefused() {
        for (boolean isExport : new boolean[] { true, false }) {
            try {
                DUMMY.generateKeyPair(isExport, 1, 2, isExport ? 0x12345 : ECCCurveId.NIST_P256.getCurveId());
                fail("accepted isExport=" + isExport);
            } catch (CryptoException expected) {
            }
        }
    }

    @Test
    public void keyDataAndEncodingsRebuildTheSameKeys() throws Exception {
        KeyPair keyPair = DUMMY.generateKeyPair(true, 0, 0, ECCCurveId.NIST_P256.getCurveId());
        ECCCardPublicKey publicKey = (ECCCardPublicKey) keyPair.getPublic();
        ECCCardExternalPrivateKey privateKey = (ECCCardExternalPrivateKey) keyPair.getPrivate();
        assertEquals(140, publicKey.keyData().length);
        assertEquals(74, privateKey.keyData().length);

        ECCCardPublicKey rebuiltPublic = (ECCCardPublicKey) ECCCardPublicKey.buildExternalKey(publicKey.keyData());
        assertEquals(publicKey.getQ(), rebuiltPublic.getQ());
        ECCCardExternalPrivateKey rebuiltPrivate = (ECCCardExternalPrivateKey) ECCCardExternalPrivateKey.buildExternalSoftKey(privateKey.keyData());
        assertEquals(privateKey.getD(), rebuiltPrivate.getD());
        assertArrayEquals(publicKey.getPubX(), rebuiltPrivate.getPubX());

        ECCCardPublicKey decodedPublic = (ECCCardPublicKey) ECCCardKeyHelper.decodeECPublicKey(publicKey.getEncoded());
        assertEquals(ECCCurveId.NIST_P256, decodedPublic.getCurveId());
        assertEquals(publicKey.getQ(), decodedPublic.getQ());
        ECCCardExternalPrivateKey decodedPrivate = (ECCCardExternalPrivateKey) ECCCardKeyHelper.decodeECPrivateKey(privateKey.getEncoded());
        assertEquals(privateKey.getD(), decodedPrivate.getD());
    }
}
