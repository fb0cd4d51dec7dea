/*
 * Runs the shared ExtendLib tests against a session opened from the sample config, where the cards
 * are on. Card-only checks are added: keys generated inside the card sign, verify and decrypt. An
 * SM2 key pair enveloped under the card's protection key imports into slot 9 and then acts as that
 * slot's key. The device list has one entry. Verifying a changed ECDSA message returns false here.
 */
package cfca.sadk.extend.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cfca.sadk.algorithm.common.GenKeyAttribute;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Cipher;
import cfca.sadk.org.bouncycastle.util.Arrays;

import java.security.KeyPair;
import java.security.PublicKey;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ExtendLib with every card on (the card stand-in), opened from the sample config.
 */
public class ExtendLibCardOnTest extends ExtendLibTestBase {

    @BeforeClass
    public static void openSession() throws Exception {
        session = ExtendLib.getSingleton("../src/main/resources/extendlib.properties");
    }

    @Override
    void assertChangedECCMessageRejected(KeyPair keyPair, byte[] signature) throws Exception {
        assertFalse(session.verify(SHA256_ECDSA, keyPair.getPublic(), "changed".getBytes(), signature));
    }

    /**
     * Builds a mechanism that asks for a non-exportable key at slot keyIndex. The tests pass usage
     * 2 for keys that sign and usage 1 for keys that encrypt or decrypt.
     */
    private static Mechanism internal(String type, int keyIndex, int keyUsage) {
        GenKeyAttribute attribute = new GenKeyAttribute();
        attribute.isExport = false;
        attribute.keyNum = keyIndex;
        attribute.keyUsage = keyUsage;
        return new Mechanism(type, attribute);
    }

    @Test
    public void internalKeysSignOnTheCard() throws Exception {
        KeyPair sm2 = session.generateKeyPair(internal(Mechanism.SM2, 4, 2), 256);
        byte[] signature = session.sign(SM3_SM2, sm2.getPrivate(), MESSAGE);
        assertTrue(session.verify(SM3_SM2, sm2.getPublic(), MESSAGE, signature));
        KeyPair ecc = session.generateKeyPair(internal(Mechanism.ECC, 4, 2), 0);
        signature = session.sign(SHA256_ECDSA, ecc.getPrivate(), MESSAGE);
        assertTrue(session.verify(SHA256_ECDSA, ecc.getPublic(), MESSAGE, signature));
        KeyPair rsa = session.generateKeyPair(internal(Mechanism.RSA, 4, 2), 2048);
        // The RSA card key goes through every sign and verify path, using the SHA-256 of MESSAGE
        // as its hash.
        signVerify(SHA256_RSA, rsa, sha256(MESSAGE));
        KeyPair rsaEncryption = session.generateKeyPair(internal(Mechanism.RSA, 4, 1), 2048);
        byte[] encrypted = session.encrypt(RSA_PKCS, rsaEncryption.getPublic(), MESSAGE);
        assertArrayEquals(MESSAGE, session.decrypt(RSA_PKCS, rsaEncryption.getPrivate(), encrypted));
    }

    @Test
    public void importEnvelopedSM2KeyPair() throws Exception {
        PublicKey protectKey = session.exportEncPublicKey();
        KeyPair keyPair = session.generateKeyPair(SM2, 256);
        SM2PublicKey publicKey = (SM2PublicKey) keyPair.getPublic();
        // The 32-byte d is SM2-encrypted under the card's protection key. The result is ASN.1 by
        // default and is converted to C1C3C2 below.
        byte[] encryptedD = session.encrypt(SM2, protectKey, ((SM2PrivateKey) keyPair.getPrivate()).getDByBytes());
        byte[] blob = Arrays.concatenate(new ASN1SM2Cipher(encryptedD, ASN1SM2Cipher.ASN1).getEncryptedBytes(ASN1SM2Cipher.C1C3C2), publicKey.getPubXByBytes(),
                publicKey.getPubYByBytes());
        // The length is 64 (C1) + 32 (C3) + 32 (C2, the encrypted d) + 32 (x) + 32 (y) = 192
        // bytes.
        assertEquals(192, blob.length);
        assertTrue(session.importSM2KeyPair(blob, 9));

        // Asking for a non-exportable key at slot 9 returns the imported pair rather than a new
        // one, as the matching public point shows.
        KeyPair imported = session.generateKeyPair(internal(Mechanism.SM2, 9, 1), 256);
        assertEquals(publicKey.getQ(), ((SM2PublicKey) imported.getPublic()).getQ());
        byte[] encrypted = session.encrypt(SM2, publicKey, MESSAGE);
        assertArrayEquals(MESSAGE, session.decrypt(SM2, imported.getPrivate(), encrypted));
        try {
            // A blob one byte short must be refused with PKIException.
            session.importSM2KeyPair(Arrays.copyOf(blob, 191), 9);
            fail("accepted a 191-byte key pair");
        } catch (PKIException expected) {
        }
    }

    @Test
    public void deviceInfos() throws Exception {
        assertEquals(1, session.getDeviceInfos().length);
    }
}
