package cfca.sadk.extend.session.bridge.impl.rsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoParameterException;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.RSAPrivateKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

public class RSACardDummyTest {

    private static final RSACardDummy DUMMY = RSACardDummy.Dummy.INSTANCE;

    private static final Mechanism SHA256_RSA = new Mechanism(Mechanism.SHA256_RSA);

    private static KeyPair keyPair;

    @BeforeClass
    public static void generate() throws CryptoException {
        keyPair = DUMMY.generateKeyPair(true, 2048, 0, 0);
    }

    @Test
    public void signVerifyByDigestInfo() throws Exception {
        byte[] message = "RSA card dummy".getBytes("UTF-8");
        byte[] digestInfo = DUMMY.hashDigestInfo(SHA256_RSA, message);
        assertArrayEquals(digestInfo, DUMMY.buildDigestInfo(SHA256_RSA, MessageDigest.getInstance("SHA-256").digest(message)));

        byte[] signature = DUMMY.signByHash(keyPair.getPrivate(), digestInfo);
        assertTrue(DUMMY.verifyByHash(keyPair.getPublic(), digestInfo, signature));
        byte[] other = DUMMY.hashDigestInfo(SHA256_RSA, "other".getBytes("UTF-8"));
        assertFalse(DUMMY.verifyByHash(keyPair.getPublic(), other, signature));

        // a non-CRT private key (modulus and private exponent only) signs the same value
        RSAPrivateKey crt = (RSAPrivateKey) keyPair.getPrivate();
        PrivateKey nonCrt = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(crt.getModulus(), crt.getPrivateExponent()));
        assertArrayEquals(signature, DUMMY.signByHash(nonCrt, digestInfo));
    }

    @Test
    public void encryptDecrypt() throws Exception {
        byte[] message = new byte[245];
        message[0] = 7;
        byte[] encrypted = DUMMY.encrypt(keyPair.getPublic(), message);
        assertArrayEquals(message, DUMMY.decrypt(keyPair.getPrivate(), encrypted));
    }

    @Test
    public void guardsRefuseMalformedInput() throws Exception {
        byte[] digestInfo = DUMMY.hashDigestInfo(SHA256_RSA, new byte[] { 1 });
        Object[][] cases = {
                { "bare hash", new byte[32], null },
                { "too long", concat((byte) 0x30, new byte[246]), null },
                { "signature length", digestInfo, new byte[255] } };
        for (Object[] c : cases) {
            try {
                if (c[2] == null) {
                    DUMMY.signByHash(keyPair.getPrivate(), (byte[]) c[1]);
                } else {
                    DUMMY.verifyByHash(keyPair.getPublic(), (byte[]) c[1], (byte[]) c[2]);
                }
                fail("accepted " + c[0]);
            } catch (CryptoParameterException expected) {
            }
        }
        try {
            DUMMY.buildDigestInfo(SHA256_RSA, new byte[20]);
            fail("accepted a hash of the wrong length");
        } catch (CryptoException expected) {
        }
    }

    private static byte[] concat(byte first, byte[] rest) {
        rest[0] = first;
        return rest;
    }
}
