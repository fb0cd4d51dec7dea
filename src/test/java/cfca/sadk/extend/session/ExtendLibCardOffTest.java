/*
 * Runs the shared ExtendLib tests against a session opened with every card setting false. It also
 * checks what the in-memory cards refuse: device info is null, generating a non-exportable SM2,
 * ECC or RSA key throws, and exporting the protection public key throws. For ECDSA, verifying a
 * changed message throws instead of returning false.
 */
package cfca.sadk.extend.session;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import cfca.sadk.algorithm.common.GenKeyAttribute;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;

import java.security.KeyPair;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ExtendLib with every card off: the in-memory cards.
 */
public class ExtendLibCardOffTest extends ExtendLibTestBase {

    @BeforeClass
    public static void openSession() throws Exception {
        // open writes the card settings to a temporary config file. The result fills the static
        // session that the inherited tests read.
        session = open(false);
    }

    @Override
    void assertChangedECCMessageRejected(KeyPair keyPair, byte[] signature) {
        try {
            session.verify(SHA256_ECDSA, keyPair.getPublic(), "changed".getBytes(), signature);
            fail("changed message verified");
        } catch (PKIException expected) {
        }
    }

    @Test
    public void noDeviceNoInternalKeysNoKeyImport() throws Exception {
        assertNull(session.getDeviceInfos());
        GenKeyAttribute internal = new GenKeyAttribute();
        // isExport false asks for a key kept inside a card, which the in-memory cards must refuse
        // with PKIException.
        internal.isExport = false;
        internal.keyNum = 1;
        internal.keyUsage = 2;
        for (String type : new String[] { Mechanism.SM2, Mechanism.ECC, Mechanism.RSA }) {
            try {
                session.generateKeyPair(new Mechanism(type, internal), 2048);
                fail("in-memory card made an internal " + type + " key");
            } catch (PKIException expected) {
            }
        }
        try {
            session.exportEncPublicKey();
            fail("in-memory card exported a protection key");
        } catch (PKIException expected) {
        }
    }
}
