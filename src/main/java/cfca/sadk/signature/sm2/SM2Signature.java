/*
 * Signs or verifies data with SM2 using a single-use SM3 digest. The constructor picks a native or
 * Java digest. initSign or initVerify stores the key and sets initedKey, and update feeds bytes
 * into the digest. sign or verify then adds sourceData, finalizes the digest, runs the SM2
 * operation and, in finally, clears the key and the flag. hashData nulls the digest after
 * finalizing, so once an operation has hashed its data, initSign and initVerify reject the
 * instance. The digest covers only the bytes passed to update and sourceData; this class adds no Z
 * value.
 */
package cfca.sadk.signature.sm2;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM3Digest;
import cfca.sadk.lib.crypto.bcsoft.BCSoftSM2;
import cfca.sadk.lib.crypto.jni.JNIDigest;
import cfca.sadk.lib.crypto.jni.JNISM2;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import cfca.sadk.org.bouncycastle.crypto.Digest;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPrivateKey;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey;
import cfca.sadk.org.bouncycastle.jce.interfaces.ECPrivateKey;
import cfca.sadk.org.bouncycastle.jce.interfaces.ECPublicKey;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * SM2算法签名功能实现(提供基于国密标准的签名和验签功能)<br>
 *
 */
public class SM2Signature {

    /**
     * Set by the matching init method and cleared by the finally block of sign or verify, so each
     * operation needs a fresh init.
     */
    private GMTPrivateKey priKey = null;
    private GMTPublicKey pubKey = null;
    /**
     * The running SM3 state shared by update and hashData. It is null after hashData or destroy,
     * which makes every later init, update, sign or verify throw.
     */
    private Digest hash = null;

    private final boolean jniFlag;
    /**
     * Either init method sets this flag, so sign also checks priKey. For example, initVerify
     * followed by sign fails because priKey is still null.
     */
    private boolean initedKey = false;

    /**
     * 初始化SM2算法签名实例<br>
     *
     * @throws PKIException
     */
    public SM2Signature() throws PKIException {
        // Defaults to the Java digest and the Java SM2 routines.
        this(false);
    }

    /**
     * 初始化SM2算法签名实例<br>
     *
     * @param jniFlag if true 使用JNI实现，否则使用JAVA实现
     */
    public SM2Signature(boolean jniFlag) throws PKIException {
        if (jniFlag) {
            hash = new JNIDigest(JNIDigest.NID_SM3);
        } else {
            hash = new SM3Digest();
        }
        this.jniFlag = jniFlag;
    }

    /**
     * 销毁签名实例
     */
    public final void destroy() {
        // Only a native digest holds resources outside the heap. When hashData has already run,
        // hash is null and nothing is freed here.
        if (jniFlag && hash != null) {
            JNIDigest.destroy(hash);
        }
        hash = null;
    }

    /**
     * 初始化待签名私钥<br>
     *
     * @param privateKey
     * @throws PKIException
     */
    public final void initSign(PrivateKey privateKey) throws PKIException {
        if (privateKey == null) {
            throw new PKIException("SM2Signature@initSign required privateKey not null");
        }
        if (hash == null) {
            throw new PKIException("SM2Signature@initSign required hash not null");
        }
        // A GMTPrivateKey is used as given; any other EC private key is rebuilt from its encoding,
        // and every other type is rejected.
        if (privateKey instanceof GMTPrivateKey) {
            priKey = (GMTPrivateKey) privateKey;
        } else if (privateKey instanceof ECPrivateKey) {
            try {
                priKey = new GMTPrivateKey(privateKey.getEncoded());
            } catch (Exception e) {
                throw new PKIException("SM2Signature@initSign can't recognise key type in SM2 based signer", e);
            }
        } else {
            throw new PKIException("SM2Signature@initSign can't recognise key type in SM2 based signer");
        }
        initedKey = true;
    }

    /**
     * 初始化待验签公钥<br>
     *
     * @param publicKey
     * @throws PKIException
     */
    public final void initVerify(PublicKey publicKey) throws PKIException {
        if (publicKey == null) {
            throw new PKIException("SM2Signature@initVerify required publicKey not null");
        }
        if (hash == null) {
            throw new PKIException("SM2Signature@initVerify required hash not null");
        }
        if (publicKey instanceof GMTPublicKey) {
            pubKey = (GMTPublicKey) publicKey;
        } else if (publicKey instanceof ECPublicKey) {
            try {
                pubKey = new GMTPublicKey(publicKey.getEncoded());
            } catch (Exception e) {
                throw new PKIException("SM2Signature@initVerify Can't recognise key type in SM2 based signer");
            }
        } else {
            throw new PKIException("SM2Signature@initVerify Can't recognise key type in SM2 based signer");
        }
        initedKey = true;
    }

    /**
     * 更新待签名文本数据<br>
     * 如果需要对大文本进行签名或验签时，需要进行多次update操作
     *
     * @param in
     * @throws PKIException
     */
    public final void update(byte in) throws PKIException {
        if (!initedKey) {
            throw new PKIException("SM2Signature@update failed: key not yet inited");
        }
        if (hash == null) {
            throw new PKIException("SM2Signature@update required hash not null");
        }
        // Bytes fed here go into the digest before the sourceData that is later passed to sign or
        // verify.
        hash.update(in);
    }

    /**
     * 更新待签名文本数据<br>
     * 如果需要对大文本进行签名或验签时，需要进行多次update操作
     *
     * @param in
     * @param inOff
     * @param len
     * @throws PKIException <br>
     */
    public final void update(byte[] in, int inOff, int len) throws PKIException {
        if (!initedKey) {
            throw new PKIException("SM2Signature@update failed: key not yet inited");
        }
        if (hash == null) {
            throw new PKIException("SM2Signature@update required hash not null");
        }
        if (in == null) {
            throw new PKIException("SM2Signature@update failed: required in not null");
        }
        if (inOff < 0) {
            throw new PKIException("SM2Signature@update failed: required inOff>=0");
        }
        if (len < 0) {
            throw new PKIException("SM2Signature@update failed: required len>=0");
        }
        // Written as a subtraction so the check cannot overflow. The sum inOff + len with inOff=10
        // and len=Integer.MAX_VALUE would wrap negative. An inOff beyond the array end makes the
        // left side negative, so the check fails for any len of 0 or more.
        if (in.length - inOff < len) {
            throw new PKIException("SM2Signature@update failed: required in.length-inOff>=len=" + len);
        }
        hash.update(in, inOff, len);
    }

    /**
     * 数据签名<br>
     *
     * @param sourceData 被签名数据
     * @return 签名结果
     * @throws PKIException
     */
    public final byte[] sign(byte[] sourceData) throws PKIException {
        try {
            if (!initedKey) {
                throw new PKIException("SM2Signature@sign failed: key not yet inited");
            }
            if (hash == null) {
                throw new PKIException("SM2Signature@sign required hash not null");
            }
            if (priKey == null) {
                throw new PKIException("SM2Signature@sign failed: priKey not yet inited");
            }
            if (sourceData == null) {
                throw new PKIException("SM2Signature@sign failed: required sourceData not null");
            }

            // Finalizes the digest over all earlier updates plus sourceData. An empty array
            // therefore signs just the bytes given to update.
            byte[] hashData = hashData(sourceData);
            byte[] signData = null;
            if (jniFlag) {
                // The native signer needs the private scalar as exactly 32 bytes.
                byte[] d32Bytes = priKey.getDByBytes();
                if (d32Bytes == null || d32Bytes.length != 32) {
                    throw new PKIException("SM2Signature@sign failed: required d32BytesLength=" + 32);
                }
                byte[] R32Bytes = new byte[32];
                byte[] S32Bytes = new byte[32];
                try {
                    JNISM2.sign(hashData, d32Bytes, R32Bytes, S32Bytes);
                } catch (PKIException e) {
                    throw new PKIException("SM2Signature@sign jni failed", e);
                } catch (Exception e) {
                    throw new PKIException("SM2Signature@sign jni failed", e);
                } catch (Throwable e) {
                    throw new PKIException("SM2Signature@sign jni failed", e);
                }
                // The native result is returned as raw R followed by S, 32 bytes each.
                signData = new byte[64];
                System.arraycopy(R32Bytes, 0, signData, 0, 32);
                System.arraycopy(S32Bytes, 0, signData, 32, 32);
            } else {
                try {
                    signData = BCSoftSM2.sign(hashData, priKey.getDByInt(), false);
                } catch (Exception e) {
                    throw new PKIException("SM2Signature@sign java failed", e);
                }
            }
            return signData;
        } finally {
            // Runs on success and on failure, so every sign call needs a new initSign. After
            // hashData has run, the instance cannot be initialized again.
            initedKey = false;
            priKey = null;
        }
    }

    /**
     * 数据验签<br>
     *
     * @param signature 签名数据
     * @param sourceData
     * @return
     * @throws PKIException
     */
    public final boolean verify(byte[] signature, byte[] sourceData) throws PKIException {
        try {
            if (!initedKey) {
                throw new PKIException("SM2Signature@verify failed: key not yet inited");
            }
            if (hash == null) {
                throw new PKIException("SM2Signature@verify required hash not null");
            }
            if (pubKey == null) {
                throw new PKIException("SM2Signature@verify failed: pubKey not yet inited");
            }
            if (sourceData == null) {
                throw new PKIException("SM2Signature@verify failed: required sourceData not null");
            }
            if (signature == null) {
                throw new PKIException("SM2Signature@verify failed: required signature not null");
            }

            byte[] hashData = hashData(sourceData);
            // The encoded signature is converted to 64 raw bytes; the first 32 are R and the last
            // 32 are S, split below for the native call.
            byte[] signData = new ASN1SM2Signature(signature).getRSRaw64Bytes();
            boolean passed = false;
            if (jniFlag) {
                // The native verifier takes the public point as two 32-byte coordinates.
                byte[] X32Bytes = pubKey.getPubXByBytes();
                if (X32Bytes == null || X32Bytes.length != 32) {
                    throw new PKIException("SM2Signature@verify failed: required X32BytesLength=" + 32);
                }
                byte[] Y32Bytes = pubKey.getPubYByBytes();
                if (Y32Bytes == null || Y32Bytes.length != 32) {
                    throw new PKIException("SM2Signature@verify failed: required Y32BytesLength=" + 32);
                }
                byte[] R32Bytes = new byte[32];
                byte[] S32Bytes = new byte[32];
                System.arraycopy(signData, 0, R32Bytes, 0, 32);
                System.arraycopy(signData, 32, S32Bytes, 0, 32);
                try {
                    passed = JNISM2.verify(R32Bytes, S32Bytes, X32Bytes, Y32Bytes, hashData);
                } catch (PKIException e) {
                    throw new PKIException("SM2Signature@verify jni failed", e);
                } catch (Exception e) {
                    throw new PKIException("SM2Signature@verify jni failed", e);
                } catch (Throwable e) {
                    throw new PKIException("SM2Signature@verify jni failed", e);
                }
            } else {
                try {
                    // The Java path checks the 64 raw bytes directly against the public point,
                    // without splitting R and S.
                    passed = BCSoftSM2.verify(hashData, signData, pubKey.getQ());
                } catch (Exception e) {
                    throw new PKIException("SM2Signature@verify jni failed", e);
                }
            }
            return passed;
        } finally {
            // Same reset as in sign: the public key and the flag are cleared whatever the result.
            initedKey = false;
            pubKey = null;
        }
    }

    /**
     * Finalizes the shared digest once and then drops it, so it must run at most once per
     * instance.
     */
    private final byte[] hashData(byte[] sourceData) throws PKIException {
        try {
            // The output size comes from the digest, which gives 32 bytes for SM3.
            byte[] hashData = new byte[hash.getDigestSize()];
            hash.update(sourceData, 0, sourceData.length);
            hash.doFinal(hashData, 0);
            if (jniFlag) {
                // A native digest is freed as soon as it is finalized; a Java digest is simply
                // dropped.
                JNIDigest.destroy(hash);
            }
            hash = null; // now hash is no longer needed, end life.
            return hashData;
        } catch (Exception e) {
            throw new PKIException("SM2Signature@hashData failed", e);
        }
    }

}
