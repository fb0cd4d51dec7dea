/*
 * Adds and removes PKCS#1 v1.5 padding for RSACard on blocks exactly one modulus long. The add
 * method builds the block, and the del method validates it and returns the payload.
 */
package cfca.sadk.extend.session.bridge.impl.rsa;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.system.SecureRandoms;

import java.security.SecureRandom;

/**
 * PKCS#1 v1.5 填充: 签名为块类型1(0x00 0x01 0xFF.. 0x00 data), 加密为块类型2(0x00 0x02 随机非零.. 0x00 data)
 */
final class RSACardP1Decoder {

	private static final int MIN_PADDING_LENGTH = 11;

	private RSACardP1Decoder() {
	}

	static byte[] addPKCS1Padding(byte[] data, int moduleLength, boolean forSign) throws CryptoException {
		// Eleven bytes are reserved for the leading 00, the type byte, at least eight padding
		// bytes and the 00 separator. For a 256-byte modulus, data may be at most 245 bytes.
		if (data == null || data.length > moduleLength - MIN_PADDING_LENGTH) {
			throw new CryptoException("PKCS1Padding data too long for moduleLength=" + moduleLength);
		}
		byte[] block = new byte[moduleLength];
		block[1] = (byte) (forSign ? 0x01 : 0x02);
		// This is the separator index. With a 256-byte block and 51-byte data it is 204: padding
		// fills indexes 2 to 203 and data starts at 205, while block[0] and the separator stay
		// zero from allocation.
		int paddingEnd = moduleLength - data.length - 1;
		if (forSign) {
			for (int i = 2; i < paddingEnd; i++) {
				block[i] = (byte) 0xff;
			}
		} else {
			SecureRandom random = SecureRandoms.getInstance().newSecureRandom();
			for (int i = 2; i < paddingEnd; i++) {
				// A zero byte is drawn again, because a zero would be read as the separator when
				// the block is decoded.
				do {
					block[i] = (byte) random.nextInt(256);
				} while (block[i] == 0);
			}
		}
		System.arraycopy(data, 0, block, paddingEnd + 1, data.length);
		return block;
	}

	static byte[] delPKCS1Padding(byte[] block, int moduleLength, boolean forSign) throws CryptoException {
		if (block == null || block.length != moduleLength || block[0] != 0 || block[1] != (forSign ? 0x01 : 0x02)) {
			throw new CryptoException("PKCS1Padding invalid block header");
		}
		int index = 2;
		while (index < block.length && block[index] != 0) {
			if (forSign && block[index] != (byte) 0xff) {
				throw new CryptoException("PKCS1Padding invalid signature padding");
			}
			index++;
		}
		// An index below 10 means fewer than eight padding bytes, and reaching the end means no
		// separator was found. A separator at the last byte yields an empty payload.
		if (index >= block.length || index < MIN_PADDING_LENGTH - 1) {
			throw new CryptoException("PKCS1Padding invalid padding length");
		}
		byte[] data = new byte[block.length - index - 1];
		System.arraycopy(block, index + 1, data, 0, data.length);
		return data;
	}
}
