/*
 * Tests SM2HashUtil.hashFile on a file in a JUnit TemporaryFolder. A byte range hashed without Z
 * must equal plain SM3 of those bytes, and the range must also be written to a copy file. With Z
 * and a public key, the hash must verify an SM3withSM2 signature of the same range. A range that
 * runs past the end of the file must throw PKIException.
 */
package cfca.sadk.signature.sm2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.jcajce.provider.SADKProvider;
import cfca.sadk.lib.crypto.bcsoft.BCSoftSM2;
import cfca.sadk.lib.crypto.jni.JNIDigest;
import cfca.sadk.lib.crypto.jni.JNISoftLib;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.Signature;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SM2HashUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reference SM3 through JNIDigest; SM3 output is 32 bytes.
     */
    private static byte[] sm3(byte[] data) throws PKIException {
        JNIDigest digest = new JNIDigest(JNIDigest.NID_SM3);
        digest.update(data, 0, data.length);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    @Test
    public void hashFileRangeWithAndWithoutZ() throws Exception {
        byte[] content = new byte[100000];
        for (int i = 0; i < content.length; i++) {
            // (byte)(i * 31) gives a pattern that repeats every 256 bytes, since 31 is odd. For
            // example, i=10 gives (byte)310 = 54, so each range's contents depend on where it
            // starts.
            content[i] = (byte) (i * 31);
        }
        File source = folder.newFile("source.bin");
        Files.write(source.toPath(), content);
        File copy = new File(folder.getRoot(), "copy.bin");
        // 80000 bytes from offset 10 and 1000 bytes from offset 5. starts holds the same offsets,
        // index for index.
        byte[][] ranges = { Arrays.copyOfRange(content, 10, 80010), Arrays.copyOfRange(content, 5, 1005) };
        long[] starts = { 10, 5 };
        for (int i = 0; i < ranges.length; i++) {
            // false means no Z and the public key is null. Both passes write to the same copy
            // path.
            byte[] hash = SM2HashUtil.hashFile(false, null, source.getPath(), starts[i], ranges[i].length, null,
                    copy.getPath(), JNISoftLib.INSTANCE());
            assertArrayEquals(sm3(ranges[i]), hash);
            // On the second pass the copy must equal exactly the 1000-byte range, so nothing from
            // the earlier 80000-byte write may remain.
            assertArrayEquals(ranges[i], Files.readAllBytes(copy.toPath()));
        }

        // with Z: the hash is what an SM3withSM2 signature of the range signs
        KeyPair keyPair = SM2SignatureTest.sm2KeyPair();
        Signature signer = Signature.getInstance("SM3withSM2", SADKProvider.INSTANCE());
        signer.initSign(keyPair.getPrivate());
        signer.update(ranges[1]);
        // Turns the DER signature into the raw 64-byte r||s form that BCSoftSM2.verify takes.
        byte[] signature = new ASN1SM2Signature(signer.sign()).getRSRaw64Bytes();
        SM2PublicKey publicKey = new SM2PublicKey(keyPair.getPublic().getEncoded());
        // Same 1000 bytes from offset 5 as ranges[1], now with Z from publicKey and no copy file.
        // BCSoftSM2.verify checks against this hash directly.
        byte[] hash = SM2HashUtil.hashFile(true, null, source.getPath(), 5, 1000, publicKey, null, JNISoftLib.INSTANCE());
        assertTrue(BCSoftSM2.verify(hash, signature, publicKey.getQ()));
    }

    @Test
    public void rangePastEndOfFileFails() throws Exception {
        File source = folder.newFile("short.bin");
        Files.write(source.toPath(), new byte[100]);
        try {
            // The range from 50 to 150 runs 50 bytes past the end of the 100-byte file.
            SM2HashUtil.hashFile(false, null, source.getPath(), 50, 100, null, null, JNISoftLib.INSTANCE());
            fail("range past the end accepted");
        } catch (PKIException expected) {
        }
    }
}
