/*
 * Fixed-width helpers for card key and signature buffers. They read or write a 4-byte big-endian
 * int, copy out a slice, or left-pad a number to a fixed width. Each read and write is
 * bounds-checked first and reports a shortage as a CryptoException rather than an index error.
 */
package cfca.sadk.extend.session.bridge.impl.ecc;

import cfca.sadk.extend.session.CryptoException;

/**
 * 卡数据的定长读写: 4字节大端整数, 左补零的定长字节串
 */
final class ECCCardBigIntegers {

	private ECCCardBigIntegers() {
	}

	static int parseInt(byte[] data, int offset) throws CryptoException {
		checkRange("int", data, offset, 4);
		// Big-endian, with each byte masked to 0..255: the bytes 00 00 01 09 give 265.
		return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
	}

	static byte[] parseBytes(byte[] data, int offset, int length) throws CryptoException {
		checkRange("bytes", data, offset, length);
		byte[] value = new byte[length];
		System.arraycopy(data, offset, value, 0, length);
		return value;
	}

	/**
	 * 去掉前导零后左补零到length字节
	 */
	static byte[] fillBytes(String name, byte[] value, int length) throws CryptoException {
		int start = 0;
		// Stripping leading zeros first lets a value carrying a sign byte from
		// BigInteger.toByteArray fit, so a 67-byte value starting with 00 still fills 66 bytes.
		while (start < value.length && value[start] == 0) {
			start++;
		}
		int size = value.length - start;
		if (size > length) {
			throw new CryptoException(name + " too long: " + size + " > " + length);
		}
		byte[] filled = new byte[length];
		// Right-aligns the significant bytes: {01,02} padded to 4 gives {00,00,01,02}, and an
		// all-zero input gives all zeros.
		System.arraycopy(value, start, filled, length - size, size);
		return filled;
	}

	/**
	 * @return 写入的字节数(4)
	 */
	static int copyInteger(int value, byte[] dest, int offset) throws CryptoException {
		checkRange("int", dest, offset, 4);
		dest[offset] = (byte) (value >>> 24);
		dest[offset + 1] = (byte) (value >>> 16);
		dest[offset + 2] = (byte) (value >>> 8);
		dest[offset + 3] = (byte) value;
		return 4;
	}

	/**
	 * @return 写入的字节数
	 */
	static int copyBytes(String name, byte[] value, byte[] dest, int offset) throws CryptoException {
		checkRange(name, dest, offset, value.length);
		System.arraycopy(value, 0, dest, offset, value.length);
		return value.length;
	}

	private static void checkRange(String name, byte[] data, int offset, int length) throws CryptoException {
		// Written as length minus offset so that a large offset plus length cannot overflow int.
		if (data == null || offset < 0 || data.length - offset < length) {
			throw new CryptoException("ECCCard data shortage for " + name + ": offset=" + offset + ",length=" + length);
		}
	}
}
