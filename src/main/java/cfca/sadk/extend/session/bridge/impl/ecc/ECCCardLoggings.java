/*
 * Builds the text of error messages and log entries for card ECC operations: key generation, sign
 * and verify by hash, encryption and decryption. The build...Message methods only return strings
 * for their callers, while the warning... methods write to LoggerManager.exceptionLogger
 * themselves. Data buffers are shortened through DataHelper.dump4KPartData, and keys appear
 * through their toString or dumpPublicKey. Each writing method first checks that its log level is
 * enabled, so when logging is off the only cost is that check.
 */
package cfca.sadk.extend.session.bridge.impl.ecc;

import cfca.sadk.extend.session.util.DataHelper;
import cfca.sadk.extend.session.util.NumberHelper;
import cfca.sadk.system.logging.LoggerManager;

import java.security.KeyPair;

public final class ECCCardLoggings {

	private ECCCardLoggings() {
	}

	/**
	 * Returns the message text for the caller to use; a null key leaves out the index and public
	 * parameters, while dataInput is always appended.
	 */
	static final String buildPrivateKeySignByHashFailedMessage(ECCCardKey eccKey, byte[] dataInput) {
		StringBuilder builder = new StringBuilder(128);
		// Internal and external keys get the same prefix here.
		builder.append("ECCCard cardPrivateKeySignByHash");

		builder.append(" failure: ");
		if (eccKey != null) {
			builder.append(",keyIndex: ").append(eccKey.getKeyIndex());
			builder.append(",params: ").append(eccKey.dumpPublicKey());
		}
		builder.append(",dataInput: ").append(DataHelper.dump4KPartData(dataInput));

		return builder.toString();
	}

	static final String buildPublicKeyVerifyByHashFailedMessage(ECCCardKey eccKey, byte[] dataInput, byte[] signature) {
		StringBuilder builder = new StringBuilder(128);
		// A null key, or one whose isInternalKey is false, gets the External prefix; for
		// ECCCardPublicKey that covers any index of 0 or below.
		if (eccKey != null && eccKey.isInternalKey()) {
			builder.append("ECCCard cardPublicKeyInternalVerifyByHash");
		} else {
			builder.append("ECCCard cardPublicKeyExternalVerifyByHash");
		}

		builder.append(" failure: ");
		if (eccKey != null) {
			builder.append(",curveId: ").append(eccKey.getCurveId());
			builder.append(",keyIndex: ").append(eccKey.getKeyIndex());
			builder.append(",keyParams: ").append(eccKey.dumpPublicKey());
		}
		builder.append(",dataInput: ").append(DataHelper.dump4KPartData(dataInput));
		builder.append(",signature: ").append(DataHelper.dump4KPartData(signature));

		return builder.toString();
	}

	/**
	 * Appends to the caller's builder and returns that same instance so calls can be chained; each
	 * key is printed through its own toString.
	 */
	static final StringBuilder buildKeyPairCheckFailed(StringBuilder builder, KeyPair keyPair) {
		if (keyPair != null) {
			builder.append("\nPrivateKey: ").append(keyPair.getPrivate());
			builder.append("\nPublicKey: ").append(keyPair.getPublic());
		} else {
			builder.append("\nkeyPair=null");
		}
		return builder;
	}

	static final void warningGenerateKeyPairFailed(boolean isExport, int curveId, int keyIndex, int keyUsage, Throwable e) {
		// The string is built only when error logging is on; isExport and the numeric ids are
		// logged exactly as passed.
		if (LoggerManager.exceptionLogger.isErrorEnabled()) {
			StringBuilder builder = new StringBuilder(256);
			builder.append("ECCCard generateKeyPair failure: ");
			builder.append("isExport=").append(isExport);
			builder.append(", curveId=").append(curveId);
			builder.append(", keyIndex=").append(keyIndex);
			builder.append(" , keyUsage=").append(keyUsage);
			String warning = builder.toString();
			LoggerManager.exceptionLogger.error(warning, e);
		}
	}

	static final void warningSignByHashFailed(ECCCardKey eccKey, byte[] hashValue, Throwable e) {
		if (LoggerManager.exceptionLogger.isErrorEnabled()) {
			StringBuilder builder = new StringBuilder(256);
			builder.append("ECCCard signByHash failure: ");
			builder.append(" eccKey=").append(eccKey);
			// A null hash is logged as an empty string instead of being passed to dump4KPartData.
			builder.append(", hashValue=").append(hashValue == null ? "" : DataHelper.dump4KPartData(hashValue));
			String warning = builder.toString();
			LoggerManager.exceptionLogger.error(warning, e);
		}
	}

	/**
	 * Used when verification returns a result code instead of throwing; it logs at warn level with
	 * no stack trace and prints the code in hex through NumberHelper.hex.
	 */
	static final void warningVerifyByHashFailed(ECCCardKey eccKey, byte[] hashValue, byte[] signValue, int returnResult) {
		if (LoggerManager.exceptionLogger.isWarnEnabled()) {
			StringBuilder builder = new StringBuilder(256);
			builder.append("ECCCard verifyByHash failure: ");
			builder.append(" eccKey=").append(eccKey);
			builder.append(", hashValue=").append(DataHelper.dump4KPartData(hashValue));
			builder.append(", signValue=").append(DataHelper.dump4KPartData(signValue));
			builder.append(", returnResult=").append(NumberHelper.hex(returnResult));
			String warning = builder.toString();
			LoggerManager.exceptionLogger.warn(warning);
		}
	}

	/**
	 * Overload for a verification that ended in an exception: it logs at error level with the
	 * throwable attached, and passes hash and signature to dump4KPartData without the null check
	 * used on the sign path.
	 */
	static final void warningVerifyByHashFailed(ECCCardKey eccKey, byte[] hashValue, byte[] signValue, Throwable e) {
		if (LoggerManager.exceptionLogger.isErrorEnabled()) {
			StringBuilder builder = new StringBuilder(256);
			builder.append("ECCCard verifyByHash failure: ");
			builder.append(" eccKey=").append(eccKey);
			builder.append(", hashValue=").append(DataHelper.dump4KPartData(hashValue));
			builder.append(", signValue=").append(DataHelper.dump4KPartData(signValue));
			String warning = builder.toString();
			LoggerManager.exceptionLogger.error(warning, e);
		}
	}

	static final void warningEncryptFailed(ECCCardKey eccKey, byte[] sourceData, Throwable e) {
		if (LoggerManager.exceptionLogger.isErrorEnabled()) {
			StringBuilder builder = new StringBuilder(256);
			builder.append("ECCCard [PublicKeyOperation]encrypt failure: ");
			builder.append(" eccKey=").append(eccKey);
			// Null source data is logged as an empty string.
			builder.append(", sourceData=").append(sourceData == null ? "" : DataHelper.dump4KPartData(sourceData));
			String warning = builder.toString();
			LoggerManager.exceptionLogger.error(warning, e);
		}
	}

	static final void warningDecryptFailed(ECCCardKey eccKey, byte[] encryptData, Throwable e) {
		if (LoggerManager.exceptionLogger.isErrorEnabled()) {
			StringBuilder builder = new StringBuilder(256);
			builder.append("ECCCard [PrivateKeyOperation]decrypt failure: ");
			builder.append(" eccKey=").append(eccKey);
			// Null encrypted data is logged as an empty string, in the same way as the encrypt
			// path.
			builder.append(", encryptData=").append(encryptData == null ? "" : DataHelper.dump4KPartData(encryptData));
			String warning = builder.toString();
			LoggerManager.exceptionLogger.error(warning, e);
		}
	}
}
