/*
 * Runs an SM2 round trip through a Session: it obtains the session from a config path, generates a
 * 256-bit key pair, signs and verifies with SM3withSM2, then encrypts and decrypts with SM2. Each
 * step prints its result, and any failure propagates out of main.
 */
package cfca.sadk.example;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.extend.session.ExtendLib;
import cfca.sadk.lib.crypto.Session;

import java.security.KeyPair;
import java.util.Arrays;

/**
 * Example: opens ExtendLib from a config file, makes an SM2 key pair, signs and verifies a
 * message, encrypts and decrypts it.
 */
public final class ExtendLibExample {

    private ExtendLibExample() {
    }

    public static void main(String[] args) throws Exception {
        // The first argument, when present, overrides the default properties path, which is
        // relative to the working directory.
        String configPath = args.length > 0 ? args[0] : "src/main/resources/extendlib.properties";
        Session session = ExtendLib.getSingleton(configPath);
        System.out.println("session: " + session.getDeviceName() + ", devices " + Arrays.toString(session.getDeviceInfos()));

        KeyPair keyPair = session.generateKeyPair(new Mechanism(Mechanism.SM2), 256);
        System.out.println("SM2 key pair: " + keyPair.getPublic().getAlgorithm());

        byte[] message = "Hello, SM2".getBytes("UTF-8");
        // Signing and encryption use different mechanism names, SM3withSM2 versus SM2, though both
        // use the same key pair.
        byte[] signature = session.sign(new Mechanism(Mechanism.SM3_SM2), keyPair.getPrivate(), message);
        System.out.println("signature (" + signature.length + " bytes), verified: "
                + session.verify(new Mechanism(Mechanism.SM3_SM2), keyPair.getPublic(), message, signature));

        byte[] encrypted = session.encrypt(new Mechanism(Mechanism.SM2), keyPair.getPublic(), message);
        byte[] decrypted = session.decrypt(new Mechanism(Mechanism.SM2), keyPair.getPrivate(), encrypted);
        System.out.println("cipher text (" + encrypted.length + " bytes), decrypted: " + new String(decrypted, "UTF-8"));
    }
}
