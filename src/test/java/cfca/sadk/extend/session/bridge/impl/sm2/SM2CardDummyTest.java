package cfca.sadk.extend.session.bridge.impl.sm2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTKey;

import java.security.KeyPair;

import org.junit.Test;

public class SM2CardDummyTest {

    @Test
    public void signByZHashVerifyEncryptDecrypt() throws Exception {
        SM2CardDummy card = SM2CardDummy.Dummy.INSTANCE;
        KeyPair keyPair = card.generateKeyPair(true, 0, 0);
        byte[] message = "SM2 card dummy".getBytes("UTF-8");

        byte[] hash = card.sm3((GMTKey) keyPair.getPublic(), message);
        assertArrayEquals(hash, card.sm3((GMTKey) keyPair.getPrivate(), message));
        byte[] signature = card.signByHash(keyPair.getPrivate(), hash);
        assertEquals(64, signature.length);
        assertTrue(card.verifyByHash(keyPair.getPublic(), hash, signature));
        assertFalse(card.verifyByHash(keyPair.getPublic(), card.sm3(null, message), signature));

        byte[] encrypted = card.encrypt(keyPair.getPublic(), message);
        assertEquals(message.length + 96, encrypted.length);
        assertArrayEquals(message, card.decrypt(keyPair.getPrivate(), encrypted));
    }
}
