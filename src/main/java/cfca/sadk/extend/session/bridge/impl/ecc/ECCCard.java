/*
 * Wraps an ICryptoBridgePartECC device bridge behind the IExtendECC contract for ECC key
 * generation, hashing, signing by hash, verification by hash and a link test. Public operations
 * check or convert their arguments, call the bridge through the private card* and generate*KeyPair
 * helpers, and turn nonzero bridge return codes into CryptoException. Each public path logs its
 * failure, rethrows a CryptoException unchanged, and wraps any other Exception or Error. Exported
 * key pairs are self-tested right after generation: signByHash signs a fixed digest, and the
 * signature is then checked by the card and by a software verifier. The only state is the bridge
 * reference set at construction.
 */
package cfca.sadk.extend.session.bridge.impl.ecc;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoParameterException;
import cfca.sadk.extend.session.ECCCurveId;
import cfca.sadk.extend.session.IExtendECC;
import cfca.sadk.extend.session.bridge.CryptoConstant;
import cfca.sadk.extend.session.bridge.ICryptoBridgePartECC;
import cfca.sadk.extend.session.util.DataHelper;
import cfca.sadk.system.SADKDebugger;
import cfca.sadk.system.logging.LoggerManager;

import java.io.InputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

/**
 * ECCCard<br>
 * <ul>
 * <li>职能:<br>
 * 聚合对ECC密码运算设备的操作封装.<br>
 * </li>
 *<br>
 *<br>
 * <li>特点:<br>
 * 基于门面{@link ICryptoBridgePartECC}完成相关操作.<br>
 * </li>
 *<br>
 *<br>
 * <li>API分类:<br>
 * 1: 密钥对(可导出|内部)<br>
 * 2: HASH<br>
 * 3: 签名+验签<br>
 * 4: Others: idleTest<br>
 * 5: 加密+解密 -- 当前该模块不具备这种能力.<br>
 * </li>
 *<br>
 *<br>
 * <li>异常:<br>
 * 接口调用过程中抛出的异常使用"CryptoException".<br>
 * </li>
 *<br>
 * </ul>
 * 
 *<br>
 * 
 * @see ECCCardConstant
 * @see IExtendECC
 */
public final class ECCCard implements IExtendECC, ECCCardConstant, CryptoConstant {

	/**
	 * Bridge that performs every device call; it is final and cannot be null once the constructor
	 * returns, so later methods never re-check it.
	 */
	private final ICryptoBridgePartECC cryptoAPI;

	/**
	 * 构造函数<br>
	 * 
	 * @param cryptoAPI : 不允许为null, 外部必须显式指定对应的底层接口.
	 */
	public ECCCard(ICryptoBridgePartECC cryptoAPI) throws CryptoException {
		super();
		// Rejecting null here means no instance can exist without a bridge, which is why no other
		// method guards cryptoAPI.
		if (cryptoAPI == null) {
			throw new CryptoException("CryptoEngine construct failed: cryptoAPI is NULL");
		}
		this.cryptoAPI = cryptoAPI;
	}

	// ==============================================================================================================

	@Override
	public KeyPair generateKeyPair(boolean isExport, int keyIndex, int keyUsage, int curveId) throws CryptoException {
		try {

			final KeyPair keyPair;
			// When isExport is true only curveId is used; otherwise only keyIndex and keyUsage are
			// used, so the unused arguments are ignored apart from logging.
			if (isExport) {
				keyPair = this.generateExternalKeyPair(curveId);
				// The self-test signs with the new private key and verifies it twice; any mismatch
				// throws, so a pair is returned only if both verifications pass.
				checkKeyPairSignOperation(keyPair);
				checkKeyPairDecryptOperation(keyPair);
			} else {
				// generateInternalKeyPair accepts only keyUsage 1 or 2, so the switch below
				// receives only those values.
				keyPair = this.generateInternalKeyPair(keyIndex, keyUsage);
				switch (keyUsage) {

				case 1:
					// TODO 内部加密解密的验证
					throw new UnsupportedOperationException("ECCCard#generateKeyPair->ENCRYPTION_KEY");

				case 2:
					checkKeyPairSignOperation(keyPair);
					break;
				default: {

					break;
				}
				}

			}
			// 返回
			return keyPair;
		}
		// 异常处理
		catch (final CryptoException e) {
			// CryptoException is logged and rethrown as is, keeping its message; the next two
			// branches wrap other Exceptions and even Errors into CryptoException, so callers see
			// one exception type.
			ECCCardLoggings.warningGenerateKeyPairFailed(isExport, curveId, keyIndex, keyUsage, e);
			throw e;
		} catch (final Exception e) {
			ECCCardLoggings.warningGenerateKeyPairFailed(isExport, curveId, keyIndex, keyUsage, e);
			throw new CryptoException("ECCCard generateKeyPair failure", e);
		} catch (final Throwable e) {
			ECCCardLoggings.warningGenerateKeyPairFailed(isExport, curveId, keyIndex, keyUsage, e);
			throw new CryptoException("ECCCard generateKeyPair failure", e);
		}
	}

	@Override
	public byte[] signByHash(final PrivateKey privateKey, final byte[] hashValue) throws CryptoException {
		// The key conversion and cast run before the try, so failures there reach the caller
		// without the signByHash warning log.
		final ECCCardKey eccKey = (ECCCardKey) ECCCardKeyHelper.buildPrivateKey(privateKey);

		try {
			// The formatted hash, not the raw hashValue, goes to the card;
			// cardPrivateKeySignByHash requires its length to equal the key's curve byte length.
			final byte[] hashData = ECCCardHashHelper.formatHashData(eccKey, hashValue, true);
			return this.cardPrivateKeySignByHash(eccKey, hashData);
		} catch (final CryptoException e) {
			ECCCardLoggings.warningSignByHashFailed(eccKey, hashValue, e);
			throw e;
		} catch (final Exception e) {
			ECCCardLoggings.warningSignByHashFailed(eccKey, hashValue, e);
			throw new CryptoException("ECCCard signByHash failure", e);
		} catch (final Throwable e) {
			ECCCardLoggings.warningSignByHashFailed(eccKey, hashValue, e);
			throw new CryptoException("ECCCard signByHash failure", e);
		}

	}

	@Override
	public boolean verifyByHash(final PublicKey publicKey, final byte[] dataInput, final byte[] signValue) throws CryptoException {
		// A key that buildPublicKey does not return as an ECCCardKey is replaced by
		// ECCCardInvalidKey.INSTANCE, so the helpers below always receive a non-null ECCCardKey.
		final PublicKey eccKey = ECCCardKeyHelper.buildPublicKey(publicKey);
		// 非卡密钥时使用ECCCardInvalidKey.INSTANCE
		final ECCCardKey pubKey = (eccKey instanceof ECCCardKey) ? (ECCCardKey) eccKey : ECCCardInvalidKey.INSTANCE;
		final int returnResult;
		try {
			final byte[] hashData = ECCCardHashHelper.formatHashData(pubKey, dataInput, true);
			returnResult = this.cardPublicKeyVerifyByHash(pubKey, hashData, signValue);
			// A nonzero device code is logged but not thrown, so a failed verification returns
			// false; only argument or device errors raise an exception.
			if (returnResult != 0)
				ECCCardLoggings.warningVerifyByHashFailed(pubKey, hashData, signValue, returnResult);
		} catch (final CryptoException e) {
			ECCCardLoggings.warningVerifyByHashFailed(pubKey, dataInput, signValue, e);
			throw e;
		} catch (final Exception e) {
			ECCCardLoggings.warningVerifyByHashFailed(pubKey, dataInput, signValue, e);
			throw new CryptoException("ECCCard verifyByHash failure", e);
		} // end-exception
		catch (final Throwable e) {
			ECCCardLoggings.warningVerifyByHashFailed(pubKey, dataInput, signValue, e);
			throw new CryptoException("ECCCard verifyByHash failure", e);
		} // end-exception
		return (returnResult == 0);
	}

	/**
	 * 本模块暂时不支持<br>
	 */
	@Override
	public byte[] encrypt(PublicKey publicKey, byte[] sourceData, AlgorithmParameterSpec algParamSpec) throws CryptoException {
		// 暂不支持;
		throw new UnsupportedOperationException("ECCCard#encrypt");
	}

	/**
	 * 本模块暂时不支持<br>
	 */
	@Override
	public byte[] decrypt(PrivateKey privateKey, byte[] cipherData, AlgorithmParameterSpec algParamSpec) throws CryptoException {
		// 暂不支持;
		throw new UnsupportedOperationException("ECCCard#decrypt");
	}

	/**
	 * 底层通讯测试<br>
	 */
	@Override
	public boolean idleTest() throws CryptoException {
		try {
			// Any failure from the bridge, including an Error, is logged and wrapped, so callers
			// only need to handle CryptoException.
			return this.cryptoAPI.idleTest();
		} catch (final Exception e) {
			LoggerManager.exceptionLogger.error("ECCCard idleTest failure", e);
			throw new CryptoException("ECCCard idleTest failure", e);
		} catch (final Throwable e) {
			LoggerManager.exceptionLogger.error("ECCCard idleTest failure", e);
			throw new CryptoException("ECCCard idleTest failure", e);
		}
	}

	@Override
	public boolean checkIdleTest() throws CryptoException {
		// Same result and exceptions as idleTest, because it only delegates to it.
		return this.idleTest();
	}

	// ==============================================================================================================

	/**
	 * 不做校验, 直接返回指定的密钥号<br>
	 */
	public int ensureKeyIndexValid(int keyIndex) throws CryptoException {
		return keyIndex;
	}

	/**
	 * 底层实现<br>
	 */
	public ICryptoBridgePartECC getCryptoAPI() {
		return this.cryptoAPI;
	}

	/**
	 * HASH接口<br>
	 */
	@Override
	public byte[] hash(Mechanism mechanism, byte[] sourceBuffer) throws CryptoException {
		return ECCCardHashHelper.hash(mechanism, sourceBuffer);
	}

	/**
	 * HASH接口<br>
	 */
	@Override
	public byte[] hash(Mechanism mechanism, InputStream dataInput) throws CryptoException {
		return ECCCardHashHelper.hash(mechanism, dataInput);
	}

	// ==============================================================================================================

	/**
	 * 专门生成内部密钥对(不存储)<br>
	 * 
	 * @param keyUsage: 1 or 2
	 */
	private KeyPair generateInternalKeyPair(int keyIndex, int keyUsage) throws CryptoException {
		// 确保keyIndex的合法性
		keyIndex = this.ensureKeyIndexValid(keyIndex);
		// Only usages 1 and 2 get past this check; any other value fails before the device is
		// called.
		if (keyUsage != 2 && keyUsage != 1)
		{
			throw new CryptoException("ECCCard cryptoAPI.exportPublicKeyECC rejected with keyUsage=" + keyUsage);
		}
		// Fixed 140-byte buffer that the bridge fills with the public key for this index and
		// usage; buildInternalKey parses it below.
		final byte[] pubKeyData = new byte[140];
		try {
			// The CryptoException thrown for a nonzero code is itself caught by the Exception
			// branch below and rewrapped, so callers see the outer failure message with the code
			// in the cause.
			final int returnValue = this.cryptoAPI.exportPublicKeyECC(keyIndex, keyUsage, pubKeyData);
			if (returnValue != 0) {
				throw new CryptoException(String.format("cryptoAPI.exportPublicKeyECC returnValue=0x%08x", returnValue));
			}
		} catch (final Exception e) {
			LoggerManager.exceptionLogger.error("ECCCard cryptoAPI.generateKeyPairECCEx failure", e);
			throw new CryptoException("ECCCard cryptoAPI.exportPublicKeyECC failure", e);
		} catch (final Throwable e) {
			LoggerManager.exceptionLogger.error("ECCCard cryptoAPI.generateKeyPairECCEx failure", e);
			throw new CryptoException("ECCCard cryptoAPI.exportPublicKeyECC failure", e);
		}
		final ECCCardPublicKey publicKey;
		// The public key keeps the key index and usage, and the private key built next holds only
		// the index, usage and public key, so later signing goes through internalSignECC by index.
		try {
			// -------------------------------------------------------
			// 公钥：与密钥索引关联
			// -------------------------------------------------------
			publicKey = ECCCardPublicKey.buildInternalKey(keyIndex, keyUsage, pubKeyData);
		} catch (final Exception e) {
			LoggerManager.exceptionLogger.error("ECCCard buildInternalPublicKey failure: " + SADKDebugger.dump(pubKeyData), e);
			throw new CryptoException("ECCCard buildInternalPublicKey failure", e);
		}
		// -------------------------------------------------------
		// 私钥：与密钥索引关联(不存储)
		// -------------------------------------------------------
		final PrivateKey privateKey = new ECCCardInternalPrivateKey(keyIndex, keyUsage, publicKey);
		// 组装
		final KeyPair keypair = new KeyPair(publicKey, privateKey);
		return keypair;
	}

	/**
	 * 专门生成外部密钥对<br>
	 */
	private KeyPair generateExternalKeyPair(int curveId) throws CryptoException {
		// 合法性检测
		final ECCCurveId ecCurveId = ECCCurveId.findECCCurveId(curveId);
		//
		if (ecCurveId == null) {
			// findECCCurveId gives null for an unknown id, which is rejected here before any
			// buffer is allocated or the device is called.
			throw new CryptoException("ECCCard cryptoAPI.generateKeyPairECC rejected with invalid curveId=" + curveId);
		}
		// 密码机不支持;
		else if (!ECCCurveId.isCardSupport(ecCurveId)) {
			// A curve the library knows may still not be one the card can generate, so it is
			// rejected separately with its own message.
			throw new CryptoException("ECCCard cryptoAPI.generateKeyPairECC rejected with unsupport curveId=" + curveId);
		}
		//
		final byte[] pubKeyData = new byte[140];
		// Output buffers of 140 and 74 bytes that the bridge fills with the new public and private
		// key data.
		final byte[] priKeyData = new byte[74];
		// The bit length comes from the curve table, so the device receives both the id and its
		// matching size.
		final int bitLength = ecCurveId.getCurveBitLength();
		// 调用方法
		try {
			// As for internal keys, the CryptoException for a nonzero code is caught below and
			// wrapped again.
			final int returnValue = this.cryptoAPI.generateKeyPairECC(curveId, bitLength, pubKeyData, priKeyData);
			if (returnValue != 0) {
				throw new CryptoException(String.format("cryptoAPI.generateKeyPairECC returnValue=0x%08x", returnValue));
			}
		} catch (final Exception e) {
			LoggerManager.exceptionLogger.error("ECCCard cryptoAPI.generateKeyPairECC failure", e);
			throw new CryptoException("ECCCard cryptoAPI.generateKeyPairECC failure", e);
		} catch (final Throwable e) {
			LoggerManager.exceptionLogger.error("ECCCard cryptoAPI.generateKeyPairECC failure", e);
			throw new CryptoException("ECCCard cryptoAPI.generateKeyPairECC failure", e);
		}
		final PublicKey publicKey;
		// Parse failures log a dump of the raw public key bytes before wrapping, to help match
		// device output with the parser.
		try {
			// -------------------------------------------------------
			// 公钥
			// -------------------------------------------------------
			publicKey = ECCCardPublicKey.buildExternalKey(pubKeyData);
		} catch (final Exception e) {
			LoggerManager.exceptionLogger.error("ECCCard buildExternalPublicKey failure: " + SADKDebugger.dump(pubKeyData), e);
			throw new CryptoException("ECCCard buildExternalPublicKey failure", e);
		}
		// -------------------------------------------------------
		// 私钥
		// -------------------------------------------------------
		final PrivateKey privateKey = ECCCardExternalPrivateKey.buildExternalSoftKey(priKeyData);
		// 打包;
		final KeyPair keypair = new KeyPair(publicKey, privateKey);
		// Unlike the internal pair, both halves here carry key material, so the private key is
		// signed with through externalSignECC using its keyData.
		return keypair;
	}

	/**
	 * 签名基础实现<br>
	 */
	private byte[] cardPrivateKeySignByHash(ECCCardKey eccKey, final byte[] dataInput) throws CryptoException {
		// Checks run in order: key, then non-empty input, then length; for a key whose curve byte
		// length is 32, a 20-byte input fails the third check.
		if (eccKey == null) {
			throw new CryptoParameterException("ECCCard cardPrivateKeySignByHash rejected: eccKey = null");
		}
		if (dataInput == null || dataInput.length == 0) {
			throw new CryptoParameterException("ECCCard cardPrivateKeySignByHash rejected: dataInput = null ");
		}
		if (dataInput.length != eccKey.getCurveByteLength()) {
			throw new CryptoParameterException("ECCCard cardPrivateKeySignByHash rejected:  dataInputLength= " + dataInput.length + ",requiredHashLength=" + eccKey.getCurveByteLength());
		}
		// 132-byte buffer that the device fills with the raw signature; encodeToStdAsn1 then turns
		// it into a standard ASN.1 signature for the key's curve.
		byte[] dataOutput = new byte[132];
		//
		try {
			// Internal keys sign by index on the device; other keys pass their key bytes and the
			// fixed mode value 262144 to externalSignECC.
			if (eccKey.isInternalKey()) {
				final int keyIndex = ensureKeyIndexValid(eccKey.getKeyIndex());
				// 内部签名
				final int returnValue = cryptoAPI.internalSignECC(keyIndex, dataInput, dataInput.length, dataOutput);
				if (returnValue != 0)
					throw new CryptoException(String.format("cryptoAPI.internalSignECC returnValue=0x%08x", returnValue));
			} else {
				// 外部签名
				final int returnValue = cryptoAPI.externalSignECC(262144, eccKey.keyData(), dataInput, dataInput.length, dataOutput);
				if (returnValue != 0)
					throw new CryptoException(String.format("cryptoAPI.externalSignECC returnValue=0x%08x", returnValue));
			} // else;
				// 编码为标准格式;
			final byte[] dataSign = ECCCardSignValue.encodeToStdAsn1(eccKey.getCurveId(), dataOutput);
			// 返回
			return dataSign;
		} catch (final Exception e) {
			// The error message is built from the key and input, while the log records only a
			// fixed text with the cause.
			final String errorMessage = ECCCardLoggings.buildPrivateKeySignByHashFailedMessage(eccKey, dataInput);
			LoggerManager.exceptionLogger.error("ECCCard cardPrivateKeySignByHash failure", e);
			throw new CryptoException(errorMessage, e);
		} catch (final Throwable e) {
			final String errorMessage = ECCCardLoggings.buildPrivateKeySignByHashFailedMessage(eccKey, dataInput);
			LoggerManager.exceptionLogger.error("ECCCard cardPrivateKeySignByHash failure", e);
			throw new CryptoException(errorMessage, e);
		}
	}

	/**
	 * 验签基础实现<br>
	 * 
	 * @return : 返回底层的执行码
	 */
	private int cardPublicKeyVerifyByHash(ECCCardKey eccKey, final byte[] dataInput, final byte[] signature) throws CryptoException {
		// Same null, empty and length checks as signing, plus a non-empty signature; these run
		// before the try, so they are not rewrapped here.
		if (eccKey == null) {
			throw new CryptoParameterException("ECCCard cardPublicKeyVerifyByHash rejected: eccKey = null");
		}
		if (dataInput == null || dataInput.length == 0) {
			throw new CryptoParameterException("ECCCard cardPublicKeyVerifyByHash rejected: dataInput = null");
		}
		if (dataInput.length != eccKey.getCurveByteLength()) {
			throw new CryptoParameterException("ECCCard cardPublicKeyVerifyByHash rejected:  dataInputLength= " + dataInput.length + ",requiredHashLength=" + eccKey.getCurveByteLength());
		}
		if (signature == null || signature.length == 0) {
			throw new CryptoParameterException("ECCCard cardPublicKeyVerifyByHash rejected: signature = null");
		}
		//
		try {
			// 解码标准格式签名值
			final byte[] signData = ECCCardSignValue.decodeFromStdAsn1(eccKey.getCurveId(), signature);
			// Raised inside the try, so the Exception branch wraps it in a CryptoException with
			// the built message; the decoded form must be exactly 132 bytes, the size the signing
			// path uses.
			if (signData.length != 132) {
				throw new CryptoParameterException("ECCCard cardPublicKeyVerifyByHash rejected:  signatureLength= " + signature.length + ",requiredLength=" + 132);
			}
			//
			final int returnValue;
			// The device code is returned, not thrown, so verifyByHash can map zero to true and
			// anything else to false.
			if (eccKey.isInternalKey()) {
				final int keyIndex = ensureKeyIndexValid(eccKey.getKeyIndex());
				// 内部验签
				returnValue = cryptoAPI.internalVerifyECC(keyIndex, dataInput, dataInput.length, signData);
				if (returnValue != 0)
					LoggerManager.exceptionLogger.error(String.format("cryptoAPI.internalVerifyECC returnValue=0x%08x", returnValue));
			} else {
				// 外部验签
				returnValue = cryptoAPI.externalVerifyECC(262144, eccKey.keyData(), dataInput, dataInput.length, signData);
				if (returnValue != 0)
					LoggerManager.exceptionLogger.error(String.format("cryptoAPI.externalVerifyECC returnValue=0x%08x", returnValue));
			}
			//
			return returnValue;
		} catch (final Exception e) {
			final String errorMessage = ECCCardLoggings.buildPublicKeyVerifyByHashFailedMessage(eccKey, dataInput, signature);
			LoggerManager.exceptionLogger.error("ECCCard cardPublicKeyVerifyByHash failure", e);
			throw new CryptoException(errorMessage, e);
		} catch (final Throwable e) {
			final String errorMessage = ECCCardLoggings.buildPublicKeyVerifyByHashFailedMessage(eccKey, dataInput, signature);
			LoggerManager.exceptionLogger.error("ECCCard cardPublicKeyVerifyByHash failure", e);
			throw new CryptoException(errorMessage, e);
		}
	}

	/**
	 * 签名自测(密码机验签+软件验签)<br>
	 */
	private boolean checkKeyPairSignOperation(final KeyPair keyPair) throws CryptoException {
		boolean checkPassed = false;
		// Fixed test digest used only for the self-test.
		final byte[] hashValue = DataHelper.decodeHexString("45f70cf58f607e6d891c93f594f1826ffb3a0dde");
		// Signing runs outside the try, so a signing failure propagates directly without the
		// detailed key-pair log below.
		final byte[] signValue = this.signByHash(keyPair.getPrivate(), hashValue);
		// The card check runs first; if it throws, the software check is skipped and the catch
		// logs the key pair, digest and signature.
		try {
			// 密码机验签
			this.verifyByHashWithCard(keyPair, hashValue, signValue);
			// 软件验签
			this.verifyByHashWithSoft(keyPair, hashValue, signValue);
			//
			checkPassed = true;
		} catch (Exception e) {
			if (LoggerManager.exceptionLogger.isErrorEnabled()) {
				//
				final StringBuilder builder = new StringBuilder(2048);
				builder.append("\nECCCard checkKeyPairSignOperation: check keypair failure: ");
				ECCCardLoggings.buildKeyPairCheckFailed(builder, keyPair);
				builder.append("\nhashValue: ").append(DataHelper.dump4KPartData(hashValue));
				builder.append("\nsignValue: ").append(DataHelper.dump4KPartData(signValue));
				//
				LoggerManager.exceptionLogger.error(builder.toString(), e);
			}
			throw new CryptoException("ECCCard checkKeyPairSignOperation: check keypair failure", e);
		}
		// Reached only when both checks pass, so the result is always true; failure is shown by
		// the exception.
		return checkPassed;
	}

	/**
	 * TODO: 添加解密自测<br>
	 * 
	 * @param keyPair
	 */
	private void checkKeyPairDecryptOperation(final KeyPair keyPair) throws CryptoException {
	}

	/**
	 * 密码机验签自测(底层异常, 密码机结果false两种情况)<br>
	 */
	private final boolean verifyByHashWithCard(final KeyPair keyPair, final byte[] hashData, final byte[] signData) throws CryptoException {
		// Goes through the public verifyByHash, so argument errors arrive as exceptions, while a
		// false result is turned into an exception here.
		final boolean verifyResult = this.verifyByHash(keyPair.getPublic(), hashData, signData);
		if (!verifyResult)
			throw new CryptoException("verifyByHashWithCard return False");
		return verifyResult;
	}

	/**
	 * 软件验签自测(底层异常, 软件结果False两种情况)<br>
	 */
	private final boolean verifyByHashWithSoft(final KeyPair keyPair, final byte[] hashData, final byte[] signData) throws CryptoException {
		// Verifies with the software implementation, independent of the card, so a signature the
		// card accepts must also be accepted in software.
		final boolean verifyResult = ECCCardDummy.Dummy.INSTANCE.verifyByHash(keyPair.getPublic(), hashData, signData);
		if (!verifyResult)
			throw new CryptoException("verifyByHashWithSoft return False");
		return verifyResult;
	}
}
