/*
 * Stand-in for the crypto card (a hardware device that can't be had here). One in-memory card per JVM:
 * key slots by index and usage (1 = encryption, 2 = signature) filled with a fresh key pair the first
 * time a slot is asked for, an SM2 protection key pair, and the real ECC (ECDSA), SM2 and RSA work
 * done with BouncyCastle. Every call answers with an int return code (0 = success) and fills the
 * caller's buffers.
 *
 * Data layouts (big-endian, numbers left-padded to their field):
 *   ECC public 140 = curveId(4)|bits(4)|X(66)|Y(66), private 74 = curveId(4)|bits(4)|D(66), signature 132 = r(66)|s(66)
 *   SM2 public 64 = X|Y, private 32 = d, signature 64 = r|s, cipher X|Y|C3|C2 (plain text + 96)
 *   SM2 key pair import 192 = SM2 cipher of d under the protection key (128) | X|Y (64)
 *   RSA public 1028 = bits(4)|n(512)|e(512), private 2820 = bits(4)|n|e|d (512 each)|p|q|dp|dq|qinv (256 each)
 */
package cryptocard;

import cfca.sadk.org.bouncycastle.asn1.gm.GMNamedCurves;
import cfca.sadk.org.bouncycastle.asn1.x9.ECNamedCurveTable;
import cfca.sadk.org.bouncycastle.asn1.x9.X9ECParameters;
import cfca.sadk.org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import cfca.sadk.org.bouncycastle.crypto.engines.SM2Engine;
import cfca.sadk.org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import cfca.sadk.org.bouncycastle.crypto.params.ECDomainParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ParametersWithRandom;
import cfca.sadk.org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import cfca.sadk.org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import cfca.sadk.org.bouncycastle.crypto.signers.ECDSASigner;
import cfca.sadk.org.bouncycastle.math.ec.ECPoint;
import cfca.sadk.org.bouncycastle.util.Arrays;
import cfca.sadk.org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public final class CryptoCard {

    public static final int OK = 0;
    public static final int ERR_FAILURE = 0x01000001;
    public static final int ERR_UNSUPPORTED = 0x01000002;
    public static final int ERR_PARAMETER = 0x01000003;
    public static final int ERR_VERIFY = 0x0100000C;

    private static final int ECC_FIELD = 66;
    private static final int RSA_FIELD = 512;
    private static final int RSA_HALF = 256;
    private static final int[] ECC_CURVE_IDS = { 0x00000100, 0x00000200, 0x00000300, 0x00000400 };
    private static final String[] ECC_CURVE_NAMES = { "secp256r1", "secp384r1", "secp521r1", "secp256k1" };
    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters SM2_DOMAIN = new ECDomainParameters(SM2);

    private static final CryptoCard CARD = new CryptoCard();

    private final SecureRandom random = new SecureRandom();
    private final Map<String, BigInteger> eccSlots = new HashMap<String, BigInteger>();
    private final Map<String, BigInteger> sm2Slots = new HashMap<String, BigInteger>();
    private final Map<String, RSAPrivateCrtKeyParameters> rsaSlots = new HashMap<String, RSAPrivateCrtKeyParameters>();
    private final BigInteger sm2ProtectKey;

    private CryptoCard() {
        sm2ProtectKey = newScalar(SM2.getN());
    }

    /** Opens the card: every caller shares the one device. */
    public static CryptoCard open() {
        return CARD;
    }

    public boolean idleTest() {
        return true;
    }

    /** @return device name, serial number, firmware version */
    public String[] getDeviceInfo() {
        return new String[] { "CryptoCard stand-in", "SN-0000000001", "1.0" };
    }

    // ============================== ECC ==============================

    public synchronized int generateKeyPairECC(int curveId, int bitLength, byte[] pubKeyData, byte[] priKeyData) {
        X9ECParameters curve = eccCurve(curveId);
        if (curve == null || curve.getCurve().getFieldSize() != bitLength) {
            return ERR_UNSUPPORTED;
        }
        BigInteger d = newScalar(curve.getN());
        writeECCPublic(curveId, curve, curve.getG().multiply(d), pubKeyData);
        put(priKeyData, 0, BigInteger.valueOf(curveId), 4);
        put(priKeyData, 4, BigInteger.valueOf(bitLength), 4);
        put(priKeyData, 8, d, ECC_FIELD);
        return OK;
    }

    public synchronized int exportPublicKeyECC(int keyIndex, int keyUsage, byte[] pubKeyData) {
        X9ECParameters curve = eccCurve(ECC_CURVE_IDS[0]);
        writeECCPublic(ECC_CURVE_IDS[0], curve, curve.getG().multiply(eccSlot(keyIndex, keyUsage)), pubKeyData);
        return OK;
    }

    public synchronized int internalSignECC(int keyIndex, byte[] dataInput, int dataLength, byte[] signOutput) {
        return signECC(eccCurve(ECC_CURVE_IDS[0]), eccSlot(keyIndex, 2), dataInput, dataLength, signOutput);
    }

    public int externalSignECC(int algorithm, byte[] priKeyData, byte[] dataInput, int dataLength, byte[] signOutput) {
        X9ECParameters curve = eccCurve(get(priKeyData, 0, 4).intValue());
        if (curve == null) {
            return ERR_UNSUPPORTED;
        }
        return signECC(curve, get(priKeyData, 8, ECC_FIELD), dataInput, dataLength, signOutput);
    }

    public synchronized int internalVerifyECC(int keyIndex, byte[] dataInput, int dataLength, byte[] signData) {
        X9ECParameters curve = eccCurve(ECC_CURVE_IDS[0]);
        return verifyECC(curve, curve.getG().multiply(eccSlot(keyIndex, 2)), dataInput, dataLength, signData);
    }

    public int externalVerifyECC(int algorithm, byte[] pubKeyData, byte[] dataInput, int dataLength, byte[] signData) {
        X9ECParameters curve = eccCurve(get(pubKeyData, 0, 4).intValue());
        if (curve == null) {
            return ERR_UNSUPPORTED;
        }
        try {
            ECPoint Q = curve.getCurve().validatePoint(get(pubKeyData, 8, ECC_FIELD), get(pubKeyData, 8 + ECC_FIELD, ECC_FIELD));
            return verifyECC(curve, Q, dataInput, dataLength, signData);
        } catch (RuntimeException e) {
            return ERR_PARAMETER;
        }
    }

    private int signECC(X9ECParameters curve, BigInteger d, byte[] data, int length, byte[] signOutput) {
        ECDSASigner signer = newECDSASigner();
        signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(d, new ECDomainParameters(curve)), random));
        BigInteger[] rs = signer.generateSignature(Arrays.copyOf(data, length));
        put(signOutput, 0, rs[0], ECC_FIELD);
        put(signOutput, ECC_FIELD, rs[1], ECC_FIELD);
        return OK;
    }

    private int verifyECC(X9ECParameters curve, ECPoint Q, byte[] data, int length, byte[] signData) {
        ECDSASigner verifier = newECDSASigner();
        verifier.init(false, new ECPublicKeyParameters(Q, new ECDomainParameters(curve)));
        boolean passed = verifier.verifySignature(Arrays.copyOf(data, length), get(signData, 0, ECC_FIELD), get(signData, ECC_FIELD, ECC_FIELD));
        return passed ? OK : ERR_VERIFY;
    }

    /** ECDSA over the e that the caller sends: it comes already cut to the order, so it is not cut again. */
    private static ECDSASigner newECDSASigner() {
        return new ECDSASigner() {
            @Override
            protected BigInteger calculateE(BigInteger n, byte[] message) {
                return new BigInteger(1, message);
            }
        };
    }

    private static void writeECCPublic(int curveId, X9ECParameters curve, ECPoint Q, byte[] pubKeyData) {
        ECPoint P = Q.normalize();
        put(pubKeyData, 0, BigInteger.valueOf(curveId), 4);
        put(pubKeyData, 4, BigInteger.valueOf(curve.getCurve().getFieldSize()), 4);
        put(pubKeyData, 8, P.getAffineXCoord().toBigInteger(), ECC_FIELD);
        put(pubKeyData, 8 + ECC_FIELD, P.getAffineYCoord().toBigInteger(), ECC_FIELD);
    }

    private static X9ECParameters eccCurve(int curveId) {
        for (int i = 0; i < ECC_CURVE_IDS.length; i++) {
            if (ECC_CURVE_IDS[i] == curveId) {
                return ECNamedCurveTable.getByName(ECC_CURVE_NAMES[i]);
            }
        }
        return null;
    }

    private BigInteger eccSlot(int keyIndex, int keyUsage) {
        String slot = keyIndex + ":" + keyUsage;
        if (!eccSlots.containsKey(slot)) {
            eccSlots.put(slot, newScalar(eccCurve(ECC_CURVE_IDS[0]).getN()));
        }
        return eccSlots.get(slot);
    }

    // ============================== SM2 ==============================

    public int generateKeyPairSM2(byte[] pubKeyData, byte[] priKeyData) {
        BigInteger d = newScalar(SM2.getN());
        writeSM2Public(d, pubKeyData);
        put(priKeyData, 0, d, 32);
        return OK;
    }

    public synchronized int exportPublicKeySM2(int keyIndex, int keyUsage, byte[] pubKeyData) {
        writeSM2Public(sm2Slot(keyIndex, keyUsage), pubKeyData);
        return OK;
    }

    public synchronized int exportProtectKeySM2(byte[] pubKeyData) {
        writeSM2Public(sm2ProtectKey, pubKeyData);
        return OK;
    }

    /** Stores d (the first 128 bytes, a cipher under the protection key) as the encryption key at keyIndex. */
    public synchronized int importKeyPairSM2(int keyIndex, byte[] keyPairData) {
        if (keyPairData == null || keyPairData.length != 192) {
            return ERR_PARAMETER;
        }
        byte[] d = decryptSM2(sm2ProtectKey, Arrays.copyOf(keyPairData, 128));
        if (d == null || d.length != 32) {
            return ERR_FAILURE;
        }
        byte[] xy = new byte[64];
        writeSM2Public(new BigInteger(1, d), xy);
        if (!Arrays.areEqual(xy, Arrays.copyOfRange(keyPairData, 128, 192))) {
            return ERR_PARAMETER;
        }
        sm2Slots.put(keyIndex + ":1", new BigInteger(1, d));
        return OK;
    }

    public synchronized int internalSignSM2(int keyIndex, byte[] hash, int hashLength, byte[] signOutput) {
        return signSM2(sm2Slot(keyIndex, 2), hash, hashLength, signOutput);
    }

    public int externalSignSM2(byte[] priKeyData, byte[] hash, int hashLength, byte[] signOutput) {
        return signSM2(get(priKeyData, 0, 32), hash, hashLength, signOutput);
    }

    public int externalVerifySM2(byte[] pubKeyData, byte[] hash, int hashLength, byte[] signData) {
        BigInteger n = SM2.getN();
        BigInteger r = get(signData, 0, 32);
        BigInteger s = get(signData, 32, 32);
        BigInteger t = r.add(s).mod(n);
        if (r.signum() == 0 || r.compareTo(n) >= 0 || s.signum() == 0 || s.compareTo(n) >= 0 || t.signum() == 0) {
            return ERR_VERIFY;
        }
        try {
            ECPoint Q = SM2.getCurve().validatePoint(get(pubKeyData, 0, 32), get(pubKeyData, 32, 32));
            ECPoint point = SM2.getG().multiply(s).add(Q.multiply(t)).normalize();
            BigInteger R = new BigInteger(1, Arrays.copyOf(hash, hashLength)).add(point.getAffineXCoord().toBigInteger()).mod(n);
            return R.equals(r) ? OK : ERR_VERIFY;
        } catch (RuntimeException e) {
            return ERR_PARAMETER;
        }
    }

    public int externalEncryptSM2(byte[] pubKeyData, byte[] data, int dataLength, byte[] encryptOutput) {
        try {
            ECPoint Q = SM2.getCurve().validatePoint(get(pubKeyData, 0, 32), get(pubKeyData, 32, 32));
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(Q, SM2_DOMAIN), random));
            byte[] encrypted = engine.processBlock(data, 0, dataLength);
            System.arraycopy(encrypted, 1, encryptOutput, 0, encrypted.length - 1);
            return OK;
        } catch (Exception e) {
            return ERR_FAILURE;
        }
    }

    public synchronized int internalDecryptSM2(int keyIndex, byte[] encryptData, int encryptLength, byte[] decryptOutput) {
        return writeDecrypted(decryptSM2(sm2Slot(keyIndex, 1), Arrays.copyOf(encryptData, encryptLength)), decryptOutput);
    }

    public int externalDecryptSM2(byte[] priKeyData, byte[] encryptData, int encryptLength, byte[] decryptOutput) {
        return writeDecrypted(decryptSM2(get(priKeyData, 0, 32), Arrays.copyOf(encryptData, encryptLength)), decryptOutput);
    }

    private int signSM2(BigInteger d, byte[] hash, int hashLength, byte[] signOutput) {
        BigInteger n = SM2.getN();
        BigInteger e = new BigInteger(1, Arrays.copyOf(hash, hashLength));
        BigInteger r;
        BigInteger s;
        do {
            BigInteger k = newScalar(n);
            r = e.add(SM2.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
            s = r.signum() == 0 || r.add(k).equals(n) ? BigInteger.ZERO
                    : d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
        } while (s.signum() == 0);
        put(signOutput, 0, r, 32);
        put(signOutput, 32, s, 32);
        return OK;
    }

    private static byte[] decryptSM2(BigInteger d, byte[] encryptData) {
        try {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(false, new ECPrivateKeyParameters(d, SM2_DOMAIN));
            byte[] encrypted = Arrays.prepend(encryptData, (byte) 0x04);
            return engine.processBlock(encrypted, 0, encrypted.length);
        } catch (Exception e) {
            return null;
        }
    }

    private static int writeDecrypted(byte[] decrypted, byte[] decryptOutput) {
        if (decrypted == null || decrypted.length > decryptOutput.length) {
            return ERR_FAILURE;
        }
        System.arraycopy(decrypted, 0, decryptOutput, 0, decrypted.length);
        return OK;
    }

    private static void writeSM2Public(BigInteger d, byte[] pubKeyData) {
        ECPoint Q = SM2.getG().multiply(d).normalize();
        put(pubKeyData, 0, Q.getAffineXCoord().toBigInteger(), 32);
        put(pubKeyData, 32, Q.getAffineYCoord().toBigInteger(), 32);
    }

    private BigInteger sm2Slot(int keyIndex, int keyUsage) {
        String slot = keyIndex + ":" + keyUsage;
        if (!sm2Slots.containsKey(slot)) {
            sm2Slots.put(slot, newScalar(SM2.getN()));
        }
        return sm2Slots.get(slot);
    }

    // ============================== RSA ==============================

    public int generateKeyPairRSA(int bitLength, byte[] pubKeyData, byte[] priKeyData) {
        if (bitLength < 1024 || bitLength > 8 * RSA_FIELD) {
            return ERR_UNSUPPORTED;
        }
        RSAPrivateCrtKeyParameters key = newRSAKey(bitLength);
        writeRSAPublic(key, pubKeyData);
        BigInteger[] values = { key.getModulus(), key.getPublicExponent(), key.getExponent(), key.getP(), key.getQ(),
                key.getDP(), key.getDQ(), key.getQInv() };
        put(priKeyData, 0, BigInteger.valueOf(bitLength), 4);
        int offset = 4;
        for (int i = 0; i < values.length; i++) {
            int length = i < 3 ? RSA_FIELD : RSA_HALF;
            put(priKeyData, offset, values[i], length);
            offset += length;
        }
        return OK;
    }

    public synchronized int exportPublicKeyRSA(int keyIndex, int keyUsage, byte[] pubKeyData) {
        writeRSAPublic(rsaSlot(keyIndex, keyUsage), pubKeyData);
        return OK;
    }

    /** Raw in^e mod n, left-padded into out (the modulus length). */
    public int externalPublicKeyOperationRSA(byte[] pubKeyData, byte[] in, int inLength, byte[] out) {
        return modPow(in, inLength, get(pubKeyData, 4 + RSA_FIELD, RSA_FIELD), get(pubKeyData, 4, RSA_FIELD), out);
    }

    /** Raw in^d mod n, left-padded into out (the modulus length). */
    public int externalPrivateKeyOperationRSA(byte[] priKeyData, byte[] in, int inLength, byte[] out) {
        return modPow(in, inLength, get(priKeyData, 4 + 2 * RSA_FIELD, RSA_FIELD), get(priKeyData, 4, RSA_FIELD), out);
    }

    public synchronized int internalPrivateKeyOperationRSA(int keyIndex, int keyUsage, byte[] in, int inLength, byte[] out) {
        RSAPrivateCrtKeyParameters key = rsaSlot(keyIndex, keyUsage);
        return modPow(in, inLength, key.getExponent(), key.getModulus(), out);
    }

    private static int modPow(byte[] in, int inLength, BigInteger exponent, BigInteger modulus, byte[] out) {
        BigInteger input = new BigInteger(1, Arrays.copyOf(in, inLength));
        int modulusLength = (modulus.bitLength() + 7) / 8;
        if (modulus.signum() == 0 || input.compareTo(modulus) >= 0 || out.length < modulusLength) {
            return ERR_PARAMETER;
        }
        put(out, 0, input.modPow(exponent, modulus), modulusLength);
        return OK;
    }

    private static void writeRSAPublic(RSAPrivateCrtKeyParameters key, byte[] pubKeyData) {
        put(pubKeyData, 0, BigInteger.valueOf(key.getModulus().bitLength()), 4);
        put(pubKeyData, 4, key.getModulus(), RSA_FIELD);
        put(pubKeyData, 4 + RSA_FIELD, key.getPublicExponent(), RSA_FIELD);
    }

    private RSAPrivateCrtKeyParameters rsaSlot(int keyIndex, int keyUsage) {
        String slot = keyIndex + ":" + keyUsage;
        if (!rsaSlots.containsKey(slot)) {
            rsaSlots.put(slot, newRSAKey(2048));
        }
        return rsaSlots.get(slot);
    }

    private RSAPrivateCrtKeyParameters newRSAKey(int bitLength) {
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), random, bitLength, 100));
        AsymmetricCipherKeyPair keyPair = generator.generateKeyPair();
        return (RSAPrivateCrtKeyParameters) keyPair.getPrivate();
    }

    // ============================== helpers ==============================

    private BigInteger newScalar(BigInteger n) {
        return BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), random);
    }

    private static void put(byte[] buffer, int offset, BigInteger value, int length) {
        System.arraycopy(BigIntegers.asUnsignedByteArray(length, value), 0, buffer, offset, length);
    }

    private static BigInteger get(byte[] buffer, int offset, int length) {
        return new BigInteger(1, Arrays.copyOfRange(buffer, offset, offset + length));
    }
}
