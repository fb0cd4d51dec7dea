/*
 * ECC operations behind one contract, whether a card or in-memory code implements them. The sign
 * and verify methods take a precomputed hash, and the hash overloads accept either bytes or a
 * stream.
 */
package cfca.sadk.extend.session;

import cfca.sadk.algorithm.common.Mechanism;

import java.io.InputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

/**
 * ECC密码运算(密码卡或内存实现)
 */
public interface IExtendECC {

    /**
     * The curve is selected by an integer ID of the kind ECCCurveId.getCurveId returns.
     */
    KeyPair generateKeyPair(boolean isExport, int keyIndex, int keyUsage, int curveId) throws CryptoException;

    byte[] signByHash(PrivateKey privateKey, byte[] hashValue) throws CryptoException;

    boolean verifyByHash(PublicKey publicKey, byte[] hashValue, byte[] signValue) throws CryptoException;

    /**
     * Unlike the RSA and SM2 interfaces, encryption here takes an extra parameter spec.
     */
    byte[] encrypt(PublicKey publicKey, byte[] sourceData, AlgorithmParameterSpec params) throws CryptoException;

    byte[] decrypt(PrivateKey privateKey, byte[] encryptData, AlgorithmParameterSpec params) throws CryptoException;

    byte[] hash(Mechanism mechanism, byte[] sourceData) throws CryptoException;

    byte[] hash(Mechanism mechanism, InputStream sourceStream) throws CryptoException;

    boolean checkIdleTest() throws CryptoException;

    boolean idleTest() throws CryptoException;

    int ensureKeyIndexValid(int keyIndex) throws CryptoException;
}
