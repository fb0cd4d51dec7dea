/*
 * Computes a 32-byte SM3 digest over a byte range of a file. The digest can be prefixed with the
 * public key's Z value, and the hashed bytes can also be copied to a second file. hashFile checks
 * its inputs, opens the source for random access and seeks to startPos. It then picks a native or
 * Java SM3 backend from the session and feeds the Z value first, followed by the file bytes in 64
 * KiB chunks. After the loop it checks that exactly dataLength bytes were consumed and finalizes
 * the digest. A finally block frees the native digest when JNI was chosen and closes both files.
 */
package cfca.sadk.signature.sm2;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM3Digest;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.jni.JNIDigest;
import cfca.sadk.org.bouncycastle.crypto.Digest;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTKey;
import cfca.sadk.system.logging.LoggerManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.PublicKey;

/**
 * 提供基于SM2算法的杂凑计算辅助功能
 *
 */
public class SM2HashUtil {

    /**
     * @param ifZValue                true：使用公钥计算Za，对Za||M计算杂凑；false：直接对源文件内容计算杂凑
     * @param userId                  签名用户标识（当前未使用）
     * @param sourceFilePath          签名源文件路径
     * @param startPos                签名源文件签名起始位置
     * @param dataLength              签名源文件签名长度
     * @param pubKey                  签名公钥 例：签名，公钥为签名证书公钥 例：验签，公钥为验签证书公钥
     * @param generate_sourceFilePath 签名/验签过程生成的源文件路径，若不为空，在整个计算过程中，其值即是所要生成的源文件
     * @param session                 会话，不能为null；useJniNativeOperation()为true时使用JNI杂凑实现，否则使用JAVA杂凑实现
     * @return 32字节的杂凑值
     */
    public static byte[] hashFile(boolean ifZValue, byte[] userId, String sourceFilePath, long startPos, long dataLength, PublicKey pubKey, String generate_sourceFilePath, Session session) throws PKIException {
        // Session is required because it selects the digest backend.
        if (session == null) {
            throw new PKIException("SM2HashUtil@hashFile failed: required session not null");
        }
        if (sourceFilePath == null) {
            throw new PKIException("SM2HashUtil@hashFile failed: required sourceFilePath not null");
        }
        RandomAccessFile fileReader = null;
        FileOutputStream fileWriter = null;
        // The flag is read once so the finally block knows whether a native digest must be freed,
        // even if an exception leaves hash half set up.
        boolean jniFlag = session.useJniNativeOperation();
        Digest hash = null;
        try {
            //fileReader
            File sourceFile = new File(sourceFilePath);
            if (!sourceFile.exists()) {
                throw new PKIException("SM2HashUtil@hashFile failed: sourceFilePath not exists-->" + sourceFile.getAbsolutePath());
            }
            if (!sourceFile.isFile()) {
                throw new PKIException("SM2HashUtil@hashFile failed: sourceFilePath not file-->" + sourceFile.getAbsolutePath());
            }
            try {
                fileReader = new RandomAccessFile(sourceFile, "r");
            } catch (FileNotFoundException e) {
                throw new PKIException("SM2HashUtil@hashFile fileReader failed: " + sourceFile.getAbsolutePath(), e);
            }
            //fileWriter
            if (generate_sourceFilePath != null && !generate_sourceFilePath.trim().equals("")) {
                try {
                    File generateFile = new File(generate_sourceFilePath);
                    fileWriter = new FileOutputStream(generateFile);
                } catch (FileNotFoundException e) {
                    throw new PKIException("SM2HashUtil@hashFile fileWriter failed: " + generate_sourceFilePath, e);
                }
            }
            try {
                // Seeking beyond the end of the file does not fail. Later reads then return no
                // data, so readTotalLength stays short of dataLength and the length check below
                // rejects the call.
                fileReader.seek(startPos);
            } catch (IOException e) {
                throw new PKIException("SM2HashUtil@hashFile fileReader seek failed: " + sourceFile.getAbsolutePath(), e);
            }
            //hash
            if (jniFlag) {
                hash = new JNIDigest(JNIDigest.NID_SM3);
            } else {
                hash = new SM3Digest();
            }
            //zValue
            if (ifZValue) {
                if (pubKey == null) {
                    throw new PKIException("SM2HashUtil@hashFile failed: required pubKey not null");
                }
                // Only a GMTKey can supply the Z value, so any other PublicKey implementation is
                // rejected even if it holds an SM2 point.
                if (pubKey instanceof GMTKey) {
                    GMTKey sm2Key = (GMTKey) pubKey;
                    byte[] z = sm2Key.getDefaultZ();
                    hash.update(z, 0, z.length);
                } else {
                    throw new PKIException("SM2HashUtil@hashFile failed: required SM2Key");
                }
            }
            //update
            try {
                // A length up to 65536 bytes goes through the single-read branch; anything longer
                // is streamed through this buffer.
                int bufferSize = 64 * 1024;
                byte[] buffer = new byte[bufferSize];
                long readTotalLength = 0;
                if (dataLength > bufferSize) {
                    int readLength = 0;
                    // Whole chunks are hashed while the running total stays within dataLength, and
                    // the chunk that would overshoot is cut. Example: dataLength 100000 gives a
                    // first read of 65536 (total 65536); the second read would reach 131072, so
                    // only leftLength 34464 is hashed and the loop stops at exactly 100000.
                    while ((readLength = fileReader.read(buffer)) > 0) {
                        // This check runs after a read. When dataLength falls on a chunk boundary,
                        // such as 131072, one extra chunk is read and discarded here.
                        if (readTotalLength >= dataLength) {
                            break;
                        }
                        if (readTotalLength + readLength <= dataLength) {
                            hash.update(buffer, 0, readLength);
                            if (fileWriter != null) {
                                fileWriter.write(buffer, 0, readLength);
                            }
                            readTotalLength += readLength;
                            continue;
                        }
                        // The cast cannot truncate, because the remaining length is smaller than
                        // readLength, which is at most 65536.
                        int leftLength = (int) (dataLength - readTotalLength);
                        hash.update(buffer, 0, leftLength);
                        if (fileWriter != null) {
                            fileWriter.write(buffer, 0, leftLength);
                        }
                        readTotalLength += leftLength;
                        break;
                    }
                } else {
                    // The buffer is sized to exactly dataLength, and a single read may return
                    // fewer bytes. A negative dataLength throws here and is wrapped by the generic
                    // catch below.
                    buffer = new byte[(int) dataLength];
                    int readLength = fileReader.read(buffer);
                    hash.update(buffer, 0, readLength);
                    if (fileWriter != null) {
                        fileWriter.write(buffer, 0, readLength);
                    }
                    readTotalLength += readLength;
                }
                // If the file holds fewer than dataLength bytes after startPos, the call fails
                // here rather than returning a digest of partial data.
                if (readTotalLength != dataLength) {
                    throw new PKIException(String.format("SM2HashUtil@hashFile failed: readTotalLength(%s)!=dataLength(%s)", readTotalLength, dataLength));
                }
            } catch (IOException e) {
                throw new PKIException("SM2HashUtil@hashFile fileReader/fileWriter failed", e);
            } catch (Exception e) {
                throw new PKIException("SM2HashUtil@hashFile fileReader/fileWriter failed", e);
            }
            //hashData
            try {
                // SM3 always produces 32 bytes, so the fixed array matches either backend.
                byte[] hashData = new byte[32];
                hash.doFinal(hashData, 0);
                return hashData;
            } catch (Exception e) {
                throw new PKIException("SM2HashUtil@hashFile hash failed", e);
            }
        } finally {
            if (jniFlag) {
                JNIDigest.destroy(hash);
            }
            // Close errors are only logged, so they cannot replace the returned digest or an
            // exception already being thrown.
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (Exception e) {
                    LoggerManager.exceptionLogger.error("SM2HashUtil@hashFile failed when closed fileReader", e);
                }
            }
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (Exception e) {
                    LoggerManager.exceptionLogger.error("SM2HashUtil@hashFile failed when closed fileWriter", e);
                }
            }
        }
    }

}
