package cfca.sadk.extend.session.bridge.impl.ecc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoInfo;
import cfca.sadk.extend.session.ECCCurveId;
import cfca.sadk.extend.session.bridge.impl.CryptoBridgeImpl;

import java.security.KeyPair;

import org.junit.BeforeClass;
import org.junit.Test;

public class ECCCardTest {

    private static ECCCard card;

    @BeforeClass
    public static void open() throws CryptoException {
        card = new ECCCard(new CryptoBridgeImpl(new CryptoInfo(true, true, true, true, 3000)));
    }

    private static void signVerify(KeyPair keyPair) throws CryptoException {
        byte[] hash = new byte[32];
        hash[5] = 9;
        byte[] signature = card.signByHash(keyPair.getPrivate(), hash);
        assertTrue(card.verifyByHash(keyPair.getPublic(), hash, signature));
        hash[5] = 8;
        assertFalse(card.verifyByHash(keyPair.getPublic(), hash, signature));
    }

    @Test
    public void exportableKeyPairOnP256() throws CryptoException {
        KeyPair keyPair = card.generateKeyPair(true, 0, 0, ECCCurveId.NIST_P256.getCurveId());
        assertTrue(keyPair.getPrivate() instanceof ECCCardExternalPrivateKey);
        signVerify(keyPair);
    }

    @Test
    public void internalKeyByIndexAndUsage() throws CryptoException {
        KeyPair keyPair = card.generateKeyPair(false, 3, 2, 0);
        assertTrue(((ECCCardKey) keyPair.getPrivate()).isInternalKey());
        signVerify(keyPair);
        Object[][] refused = { { false, 1 }, { true, ECCCurveId.BRAINPOOL_P256R1.getCurveId() } };
        for (Object[] r : refused) {
            try {
                card.generateKeyPair((Boolean) r[0], 3, 1, (Integer) r[1]);
                fail("accepted " + r[0] + "/" + r[1]);
            } catch (CryptoException expected) {
            }
        }
    }

    @Test
    public void idleTest() throws CryptoException {
        assertTrue(card.idleTest());
    }
}
