/*
 * Tests SM2Signature in both modes chosen by its constructor flag. A signature made in one mode
 * must verify in both. A different message or a flipped bit must fail. An instance must refuse a
 * second initSign after signing, and refuse sign when no key was set. sm2KeyPair is
 * package-visible and is also used by SM2HashUtilTest.
 */
package cfca.sadk.signature.sm2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.jcajce.provider.SADKProvider;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.ECGenParameterSpec;

import org.junit.Test;

public class SM2SignatureTest {

    /**
     * EC key pair on the sm2p256v1 named curve from the SADKProvider generator.
     */
    static KeyPair sm2KeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", SADKProvider.INSTANCE());
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        return generator.generateKeyPair();
    }

    private static byte[] sign(boolean jni, PrivateKey key, byte[] message) throws PKIException {
        SM2Signature signer = new SM2Signature(jni);
        signer.initSign(key);
        return signer.sign(message);
    }

    private static boolean verify(boolean jni, KeyPair keyPair, byte[] message, byte[] signature) throws PKIException {
        SM2Signature verifier = new SM2Signature(jni);
        verifier.initVerify(keyPair.getPublic());
        // verify takes the signature first and the message second.
        return verifier.verify(signature, message);
    }

    @Test
    public void signAndVerifyJavaAndJni() throws Exception {
        KeyPair keyPair = sm2KeyPair();
        byte[] message = "SM2 signature message".getBytes("UTF-8");
        for (boolean jni : new boolean[] { false, true }) {
            // The provider's key, and an SM2PrivateKey rebuilt from its encoding, so initSign must
            // accept both key classes.
            PrivateKey[] keys = { keyPair.getPrivate(), new SM2PrivateKey(keyPair.getPrivate().getEncoded()) };
            for (PrivateKey key : keys) {
                byte[] signature = sign(jni, key, message);
                assertTrue(verify(jni, keyPair, message, signature));
                // Cross-check: a signature from one mode verifies in the other.
                assertTrue(verify(!jni, keyPair, message, signature));
                assertFalse(verify(jni, keyPair, "another message".getBytes("UTF-8"), signature));
                // Flips the low bit of byte 40. This is the last check on this signature, and each
                // pass of the loop signs afresh.
                signature[40] ^= 1;
                assertFalse(verify(jni, keyPair, message, signature));
            }
        }
    }

    @Test
    public void instanceServesOneOperation() throws Exception {
        KeyPair keyPair = sm2KeyPair();
        SM2Signature signer = new SM2Signature(true);
        signer.initSign(keyPair.getPrivate());
        // Data passed through update before the final sign(byte[]); the test checks only what
        // happens after signing.
        signer.update(new byte[] { 1, 2, 3 }, 0, 3);
        signer.sign(new byte[] { 4 });
        try {
            // After one sign, the same instance must refuse to be initialised again.
            signer.initSign(keyPair.getPrivate());
            fail("second use accepted");
        } catch (PKIException expected) {
        }
        try {
            // A fresh instance that was never given a key.
            new SM2Signature(false).sign(new byte[] { 4 });
            fail("sign without key accepted");
        } catch (PKIException expected) {
        }
    }
}
