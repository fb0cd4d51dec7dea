/*
 * Defines the ExtendLib checks that behave the same with cards on and off. Each subclass must set
 * the static session in a @BeforeClass before these tests run. Coverage includes SM2 signing with
 * raw and DER signatures, the fallback for SM2 hashes without Z, SM2 encryption in three
 * ciphertext layouts and in streams, ECC on two curves with refusals, RSA, SM4 through the
 * session, the idle self-test and a wrong-length SM3 hash. Two tests change JVM-wide settings and
 * restore them in finally so the settings do not leak into other tests.
 */
package cfca.sadk.extend.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.extend.session.bridge.impl.sm2.SM2CardDummy;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.DERSequence;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Cipher;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTKey;
import cfca.sadk.org.bouncycastle.util.Arrays;
import cfca.sadk.system.CompatibleAlgorithm;
import cfca.sadk.system.CompatibleConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Properties;

import org.junit.Test;

/**
 * The ExtendLib operations that behave the same with the card on and off; each subclass opens the session.
 */
public abstract class ExtendLibTestBase {

    static final Mechanism SM2 = new Mechanism(Mechanism.SM2);
    static final Mechanism SM3_SM2 = new Mechanism(Mechanism.SM3_SM2);
    static final Mechanism ECC = new Mechanism(Mechanism.ECC);
    static final Mechanism SHA256_ECDSA = new Mechanism("SHA256withECDSA");
    static final Mechanism RSA = new Mechanism(Mechanism.RSA);
    static final Mechanism SHA256_RSA = new Mechanism("SHA256withRSA");
    static final Mechanism RSA_PKCS = new Mechanism(Mechanism.RSA_PKCS);
    static final byte[] MESSAGE = "ExtendLib message".getBytes();

    static Session session;

    /** Opens the session from a config file written with these settings. */
    static Session open(boolean enableCard) throws Exception {
        Properties properties = new Properties();
        // All four card switches get the same value, so every card family is on or every one is
        // off.
        for (String key : new String[] { "enableCard", "enableSM2Card", "enableRSACard", "enableECCCard" }) {
            properties.setProperty(key, String.valueOf(enableCard));
        }
        // The file is deleted when the JVM exits. It is closed before getSingleton reads it, so
        // the properties are flushed first.
        File config = File.createTempFile("extendlib", ".properties");
        config.deleteOnExit();
        FileOutputStream out = new FileOutputStream(config);
        properties.store(out, null);
        out.close();
        return ExtendLib.getSingleton(config.getPath());
    }

    /** signs and verifies the message as bytes, as a stream and by hash; a changed message fails */
    static void signVerify(Mechanism signM, KeyPair keyPair, byte[] hash) throws PKIException {
        // Covers three sign paths: sign bytes then verify bytes and stream; sign a stream then
        // verify bytes; sign by hash then verify by hash and by message. The last check requires
        // hash must equal what the session computes from MESSAGE. A changed message must verify as
        // false.
        byte[] signature = session.sign(signM, keyPair.getPrivate(), MESSAGE);
        assertTrue(session.verify(signM, keyPair.getPublic(), MESSAGE, signature));
        assertTrue(session.verify(signM, keyPair.getPublic(), new ByteArrayInputStream(MESSAGE), signature));
        signature = session.sign(signM, keyPair.getPrivate(), new ByteArrayInputStream(MESSAGE));
        assertTrue(session.verify(signM, keyPair.getPublic(), MESSAGE, signature));
        signature = session.signByHash(signM, keyPair.getPrivate(), hash);
        assertTrue(session.verifyByHash(signM, keyPair.getPublic(), hash, signature));
        assertTrue(session.verify(signM, keyPair.getPublic(), MESSAGE, signature));
        assertFalse(session.verify(signM, keyPair.getPublic(), "changed".getBytes(), signature));
    }

    /** a stream whose reads return the data in two parts */
    static InputStream inTwoReads(byte[] data) {
        // The first read returns at most 5 bytes and the rest follow separately, which exercises
        // input handling across several reads. The data needs at least 5 bytes; MESSAGE has 17.
        return new SequenceInputStream(new ByteArrayInputStream(data, 0, 5), new ByteArrayInputStream(data, 5, data.length - 5));
    }

    static byte[] sha256(byte[] data) throws Exception {
        // Uses the default JCA provider, not the session's.
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    @Test
    public void sm2KeyPairSignVerifyRawAndAsn1() throws Exception {
        KeyPair keyPair = session.generateKeyPair(SM2, 256);
        // The hash comes from the public key and the message via the dummy card's sm3.
        // signVerify's message check after signByHash requires this hash to match the session's
        // own SM2 message hash.
        byte[] hash = SM2CardDummy.Dummy.INSTANCE.sm3((GMTKey) keyPair.getPublic(), MESSAGE);
        signVerify(SM3_SM2, keyPair, hash);

        byte[] raw = session.sign(SM3_SM2, keyPair.getPrivate(), MESSAGE);
        ASN1EncodableVector v = new ASN1EncodableVector();
        // The session's signature is re-encoded as a DER SEQUENCE of r and s, so verify and
        // verifyByHash must accept that form as well as the session's own output.
        ASN1SM2Signature parsed = new ASN1SM2Signature(raw);
        v.add(parsed.getR());
        v.add(parsed.getS());
        byte[] der = new DERSequence(v).getEncoded();
        assertTrue(session.verify(SM3_SM2, keyPair.getPublic(), MESSAGE, der));
        assertTrue(session.verifyByHash(SM3_SM2, keyPair.getPublic(), hash, der));
    }

    @Test
    public void sm2WithoutZAcceptedOnlyWhenCompatible() throws Exception {
        KeyPair keyPair = session.generateKeyPair(SM2, 256);
        // SM3 of the message alone, without the Z prefix.
        byte[] hashWithoutZ = MessageDigest.getInstance("SM3", session.getProvider()).digest(MESSAGE);
        byte[] signature = session.signByHash(SM3_SM2, keyPair.getPrivate(), hashWithoutZ);
        // Plain verification hashes with Z, so it fails until the property enables the second
        // attempt without Z.
        assertFalse(session.verify(SM3_SM2, keyPair.getPublic(), MESSAGE, signature));
        System.setProperty(CompatibleAlgorithm.SM2_WITHOUT_Z, "true");
        try {
            assertTrue(session.verify(SM3_SM2, keyPair.getPublic(), MESSAGE, signature));
            assertTrue(session.verify(SM3_SM2, keyPair.getPublic(), new ByteArrayInputStream(MESSAGE), signature));
        } finally {
            // Cleared in finally so the fallback never leaks into other tests.
            System.clearProperty(CompatibleAlgorithm.SM2_WITHOUT_Z);
        }
    }

    @Test
    public void sm2EncryptDecryptInEveryFormat() throws Exception {
        KeyPair keyPair = session.generateKeyPair(SM2, 256);
        byte[] encrypted = session.encrypt(SM2, keyPair.getPublic(), MESSAGE);
        // With the configured default format, encryption yields ASN.1.
        assertTrue(ASN1SM2Cipher.isASN1EncryptType(encrypted));
        byte[] c1c3c2 = new ASN1SM2Cipher(encrypted, ASN1SM2Cipher.ASN1).getEncryptedBytes(ASN1SM2Cipher.C1C3C2);
        byte[] c1c2c3 = new ASN1SM2Cipher(encrypted, ASN1SM2Cipher.ASN1).getEncryptedBytes(ASN1SM2Cipher.C1C2C3);
        // decrypt is handed three layouts without being told which one, so it must recognize each
        // layout itself.
        for (byte[] cipher : new byte[][] { encrypted, c1c3c2, c1c2c3 }) {
            assertArrayEquals(MESSAGE, session.decrypt(SM2, keyPair.getPrivate(), cipher));
        }
        // The stream encryption below follows this JVM-wide setting. finally puts back ASN.1, the
        // default.
        CompatibleConfig.SM2OutputFormatEncryptedBytes = ASN1SM2Cipher.C1C2C3;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            session.encrypt(SM2, keyPair.getPublic(), inTwoReads(MESSAGE), out);
            // For the 17-byte message, output is 64 (C1) + 17 (C2) + 32 (C3) = 113 bytes.
            assertEquals(MESSAGE.length + 96, out.size());
            assertFalse(ASN1SM2Cipher.isASN1EncryptType(out.toByteArray()));
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            // The ciphertext also arrives in two reads, 5 bytes then 108.
            session.decrypt(SM2, keyPair.getPrivate(), inTwoReads(out.toByteArray()), plain);
            assertArrayEquals(MESSAGE, plain.toByteArray());
        } finally {
            CompatibleConfig.SM2OutputFormatEncryptedBytes = ASN1SM2Cipher.ASN1;
        }
    }

    @Test
    public void eccKeyPairsSignVerifyAndRefuseEncryption() throws Exception {
        // A second key on secp521r1 runs alongside the plain ECC mechanism's key.
        Mechanism p521 = new Mechanism(Mechanism.ECC);
        p521.setCurveName("secp521r1");
        for (Mechanism keyM : new Mechanism[] { ECC, p521 }) {
            KeyPair keyPair = session.generateKeyPair(keyM, 0);
            byte[] signature = session.sign(SHA256_ECDSA, keyPair.getPrivate(), MESSAGE);
            assertTrue(session.verify(SHA256_ECDSA, keyPair.getPublic(), new ByteArrayInputStream(MESSAGE), signature));
            // A hash-signed signature that also verifies against MESSAGE shows the session hashes
            // the message with SHA-256 before ECDSA.
            signature = session.signByHash(SHA256_ECDSA, keyPair.getPrivate(), sha256(MESSAGE));
            assertTrue(session.verifyByHash(SHA256_ECDSA, keyPair.getPublic(), sha256(MESSAGE), signature));
            assertTrue(session.verify(SHA256_ECDSA, keyPair.getPublic(), MESSAGE, signature));
            // Each subclass decides whether a changed message must throw or return false.
            assertChangedECCMessageRejected(keyPair, signature);
        }
        Mechanism unsupported = new Mechanism(Mechanism.ECC);
        unsupported.setCurveName("brainpoolP256r1");
        KeyPair keyPair = session.generateKeyPair(ECC, 0);
        // A row with a null key pair generates a key on an unsupported curve, and the other row
        // encrypts with an ECC key. Both must throw PKIException.
        for (Object[] refused : new Object[][] { { unsupported, null }, { ECC, keyPair } }) {
            try {
                if (refused[1] == null) {
                    session.generateKeyPair((Mechanism) refused[0], 0);
                } else {
                    session.encrypt(ECC, keyPair.getPublic(), MESSAGE);
                }
                fail("accepted " + refused[0]);
            } catch (PKIException expected) {
            }
        }
    }

    /** The card reports a changed message as false; the in-memory ECC card throws on it. */
    abstract void assertChangedECCMessageRejected(KeyPair keyPair, byte[] signature) throws Exception;

    @Test
    public void rsaKeyPairSignVerifyEncryptDecrypt() throws Exception {
        KeyPair keyPair = session.generateKeyPair(RSA, 2048);
        signVerify(SHA256_RSA, keyPair, sha256(MESSAGE));
        byte[] encrypted = session.encrypt(RSA_PKCS, keyPair.getPublic(), MESSAGE);
        assertArrayEquals(MESSAGE, session.decrypt(RSA_PKCS, keyPair.getPrivate(), encrypted));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The ciphertext also decrypts when read from a stream.
        session.decrypt(RSA_PKCS, keyPair.getPrivate(), new ByteArrayInputStream(encrypted), out);
        assertArrayEquals(MESSAGE, out.toByteArray());
    }

    @Test
    public void symmetricKeysAndCipherThroughTheSoftLibrary() throws Exception {
        // SM4 in CBC mode with a fixed 16-byte IV, so encryption is repeatable.
        Mechanism sm4 = new Mechanism("SM4/CBC/PKCS7Padding", new CBCParam(new byte[16]));
        Key generated = session.generateKey(sm4);
        assertEquals(16, generated.getEncoded().length);
        // The key is rebuilt from the generated key's bytes, so ciphertexts cross between the two
        // Key objects.
        Key given = session.generateKey(sm4, generated.getEncoded());
        byte[] encrypted = session.encrypt(sm4, generated, MESSAGE);
        assertArrayEquals(MESSAGE, session.decrypt(sm4, given, encrypted));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        session.encrypt(sm4, given, new ByteArrayInputStream(MESSAGE), out);
        // The same key and IV must give the same bytes whether input comes as an array or a
        // stream.
        assertArrayEquals(encrypted, out.toByteArray());
        out.reset();
        session.decrypt(sm4, generated, new ByteArrayInputStream(encrypted), out);
        assertArrayEquals(MESSAGE, out.toByteArray());
    }

    @Test
    public void idleTestAndMistakenHashLength() throws Exception {
        assertTrue(session.checkIdleTest());
        KeyPair keyPair = session.generateKeyPair(SM2, 256);
        try {
            // A 32-byte SHA-256 value cut to 20 bytes must be refused. The exception's cause must
            // be present and name SM3HashValueLength, or the assertion throws
            // NullPointerException.
            session.signByHash(SM3_SM2, keyPair.getPrivate(), Arrays.copyOf(sha256(MESSAGE), 20));
            fail("accepted a 20-byte SM3 hash");
        } catch (PKIException expected) {
            assertTrue(expected.getCause().getMessage().contains("SM3HashValueLength"));
        }
    }
}
