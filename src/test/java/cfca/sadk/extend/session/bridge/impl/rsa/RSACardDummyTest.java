/*
 * Tests the shared RSACardDummy instance. A CRT and a non-CRT form of the same private key must
 * give identical signatures. signByHash, verifyByHash and buildDigestInfo must each refuse
 * malformed input. One 2048-bit key pair is made before any test runs and is shared by both tests.
 */
package cfca.sadk.extend.session.bridge.impl.rsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoParameterException;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.RSAPrivateKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

public class RSACardDummyTest {

    private static final RSACardDummy DUMMY = RSACardDummy.Dummy.INSTANCE;

    private static final Mechanism SHA256_RSA = new Mechanism("SHA256withRSA");

    private static KeyPair keyPair;

    @BeforeClass
    public static void generate() throws CryptoException {
        // Built once in @BeforeClass, so each test reuses the same key pair and 256-byte modulus.
        keyPair = DUMMY.generateKeyPair(true, 2048, 0, 0);
    }

    @Test
    public void nonCrtPrivateKeySignsTheSameValue() throws Exception {
        byte[] digestInfo = DUMMY.hashDigestInfo(SHA256_RSA, "RSA card dummy".getBytes("UTF-8"));
        // a non-CRT private key (modulus and private exponent only) signs the same value
        RSAPrivateKey crt = (RSAPrivateKey) keyPair.getPrivate();
        // Keeps only the modulus and private exponent, so the key handed to signByHash is not an
        // RSAPrivateCrtKey.
        PrivateKey nonCrt = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(crt.getModulus(), crt.getPrivateExponent()));
        // The assertion holds only if signByHash gives identical bytes for the same key value and
        // input.
        assertArrayEquals(DUMMY.signByHash(crt, digestInfo), DUMMY.signByHash(nonCrt, digestInfo));
    }

    @Test
    public void guardsRefuseMalformedInput() throws Exception {
        byte[] digestInfo = DUMMY.hashDigestInfo(SHA256_RSA, new byte[] { 1 });
        // Each row holds a label, an input and a signature. A null signature runs signByHash and
        // any other runs verifyByHash. "bare hash" is 32 bytes not wrapped in a DigestInfo. "too
        // long" is 246 bytes starting with 0x30, the DER SEQUENCE tag. "signature length" pairs a
        // valid DigestInfo with a 255-byte signature, one byte short of the 256-byte modulus.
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
            // SHA-256 yields 32 bytes, so a 20-byte hash must be refused.
            DUMMY.buildDigestInfo(SHA256_RSA, new byte[20]);
            fail("accepted a hash of the wrong length");
        } catch (CryptoException expected) {
        }
    }

    /**
     * Overwrites rest[0] in place and returns the same array. new byte[246] therefore stays 246
     * bytes long, not 247.
     */
    private static byte[] concat(byte first, byte[] rest) {
        rest[0] = first;
        return rest;
    }
}
