/*
 * Wraps a Bouncy Castle EC public key together with a curve id and, for card-held keys, a card
 * index and usage. Every constructor ends by calling setting, which derives fixed-width X and Y
 * arrays from the normalized point, a digest over them, and a packed 140-byte record. The same
 * packed record is the input format: buildInternalKey and buildExternalKey parse it through
 * parseEccKey, which checks the curve id, the bit length and that the point lies on the curve.
 * Getters return copies of the cached arrays, and the parameter string is built on first use.
 */
package cfca.sadk.extend.session.bridge.impl.ecc;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.ECCCurveId;
import cfca.sadk.extend.session.util.Args;
import cfca.sadk.extend.session.util.DataHelper;
import cfca.sadk.extend.session.util.NumberHelper;
import cfca.sadk.org.bouncycastle.crypto.params.ECDomainParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTBigIntegerUtil;
import cfca.sadk.org.bouncycastle.jce.provider.BouncyCastleProvider;
import cfca.sadk.org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import cfca.sadk.org.bouncycastle.jce.spec.ECParameterSpec;
import cfca.sadk.org.bouncycastle.math.ec.ECCurve;
import cfca.sadk.org.bouncycastle.math.ec.ECPoint;

import java.math.BigInteger;
import java.security.PublicKey;

public final class ECCCardPublicKey extends BCECPublicKey implements ECCCardKey {

	private static final long serialVersionUID   = 6831417098775453771L;

	/**
	 * 打包数据中公钥值pubX/pubY各自占用的固定字节长度
	 */
	private final static int MAX_STRENGTH        = 66;

	/**
	 * 曲线ID
	 */
	private final ECCCurveId curveId;

	/**
	 * 密钥在卡内的索引值, 小于等于0表示不是卡内密钥
	 */
	private final int        keyIndex;

	/**
	 * 密钥在卡内的用途
	 */
	private final int        keyUsage;

	/**
	 * 公钥值<b>pubX</b>的字节数组
	 */
	private byte[]           bPubX;

	/**
	 * 公钥值<b>pubY</b>的字节数组
	 */
	private byte[]           bPubY;

	/**
	 * 公钥值<b>pubH</b>的字节数组
	 */
	private byte[]           bPubH;

	/**
	 * 保存公钥打包数据的结果, 固定为4+4+66*2字节
	 */
	private byte[]           keyData;

	/**
	 * 保存公钥参数的字符串
	 */
	private String           pubKeyInfo;

	/**
	 * 保存外部的公钥对象
	 * 
	 * @param key - 公钥
	 * @param curveId - 曲线ID
	 * @throws CryptoException
	 */
	public ECCCardPublicKey(BCECPublicKey key, int curveId) throws CryptoException {
		// Args.notNull rejects a null key before the superclass takes it; the curve here comes
		// from the curveId argument, not from the key's parameters.
		super("EC", Args.notNull(key, "ECPublicKey"));
		ECCCurveId curve = ECCCurveId.findECCCurveId(curveId);
		if (curve == null) {
			throw new CryptoException("unknown curve name: " + curveId);
		}
		this.curveId = curve;
		this.keyIndex = 0;
		this.keyUsage = 0;
		// curveId must be assigned before setting runs, because buildPubX and buildPubY size their
		// output through getCurveByteLength, which reads that field.
		setting(this.curveId.getCurveBitLength());
	}

	/**
	 * 保存外部的公钥对象
	 * 
	 * @param key - 公钥
	 * @throws CryptoException
	 */
	public ECCCardPublicKey(BCECPublicKey key) throws CryptoException {
		super("EC", Args.notNull(key, "ECPublicKey"));
		// Here the curve is looked up from the parameters the superclass just took from the key,
		// so a key on a curve with no ECCCurveId entry fails with CryptoException.
		ECCCurveId curve = ECCCurveId.findECCCurveId(getParameters());
		if (curve == null) {
			throw new CryptoException("unknown curve key");
		}
		this.curveId = curve;
		this.keyIndex = 0;
		this.keyUsage = 0;
		setting(this.curveId.getCurveBitLength());
	}

	/**
	 * 保存外部的公钥对象
	 * 
	 * @param ecPubKeyParams - 公钥参数
	 * @param curveId - 曲线ID
	 * @throws CryptoException
	 */
	public ECCCardPublicKey(ECPublicKeyParameters ecPubKeyParams, int curveId) throws CryptoException {
		// The superclass receives a parameter spec that ECCCardCurveHelper builds from the key
		// parameters, along with the library's standard provider configuration.
		super("EC", ecPubKeyParams, ECCCardCurveHelper.buildECParameterSpec(ecPubKeyParams), BouncyCastleProvider.CONFIGURATION);
		ECCCurveId curve = ECCCurveId.findECCCurveId(curveId);
		if (curve == null) {
			throw new CryptoException("unknown curve name: " + curveId);
		}
		this.curveId = curve;
		this.keyIndex = 0;
		this.keyUsage = 0;
		setting(this.curveId.getCurveBitLength());
	}

	/**
	 * 从公钥打包数据构建公钥对象
	 * 
	 * @param keyIndex - 密钥索引值
	 * @param keyUsage - 密钥用途
	 * @param pubKeyData - 公钥打包数据
	 * @throws CryptoException
	 */
	private ECCCardPublicKey(int keyIndex, int keyUsage, byte[] pubKeyData) throws CryptoException {
		// Java requires the superclass call to come first, so the packed data is fully parsed and
		// validated inside that call; a malformed record throws before any field is set.
		super("EC", Args.notNull(parseEccKey(pubKeyData), "ECPublicKey"));
		// The curve id is read again from offset 0; parseEccKey has already rejected unknown ids
		// during the superclass call.
		int id = ECCCardBigIntegers.parseInt(pubKeyData, 0);
		ECCCurveId curveId = ECCCurveId.findECCCurveId(id);
		if (curveId == null) {
			throw new CryptoException("unknown curve name: " + curveId);
		}
		this.curveId = curveId;
		this.keyIndex = keyIndex;
		this.keyUsage = keyUsage;
		setting(this.curveId.getCurveBitLength());
	}

	/**
	 * 转换 pubKeyData 卡内密钥公钥数据使用的数据结构如下:
	 * 
	 * <pre>
	 * int (4 bytes): 曲线ID
	 * int (4 bytes): 曲线参数比特长度
	 * byte[66] (66 bytes): 公钥值pubX的字节数组
	 * byte[66] (66 bytes): 公钥值pubY的字节数组
	 * </pre>
	 *
	 * @param keyIndex - >0: 密钥索引值; <0: 外部密钥
	 * @param keyUsage - 密钥用途
	 * @param pubKeyData - 公钥打包数据
	 * @return - 公钥
	 * @throws CryptoException
	 */
	public static ECCCardPublicKey buildInternalKey(int keyIndex, int keyUsage, byte[] pubKeyData) throws CryptoException {
		// Callers pass a positive index for card-held keys, and isInternalKey reports true only in
		// that case.
		return new ECCCardPublicKey(keyIndex, keyUsage, pubKeyData);
	}

	public static PublicKey buildExternalKey(byte[] pubKeyData) throws CryptoException {
		// An index and usage of -1 make isInternalKey return false, so the key is treated as not
		// held in the card.
		return new ECCCardPublicKey(-1, -1, pubKeyData);
	}

	private void setting(int bitLength) {
		// The point is normalized first because Bouncy Castle defines affine X and Y only for a
		// point in normal form; getAffineXCoord fails on a point that has not been normalized.
		final ECPoint normalizeQ = getQ().normalize();

		this.bPubX = buildPubX(normalizeQ, bitLength);
		this.bPubY = buildPubY(normalizeQ, bitLength);

		// bPubH depends on both coordinate arrays, and buildKeyData reads them through getPubX and
		// getPubY, so this order must stay: X, Y, digest, then the packed record.
		this.bPubH = NumberHelper.md5(bPubX, bPubY);
		this.keyData = buildKeyData();
	}

	private final byte[] buildPubX(ECPoint Q, int bitLength) {
		final int byteLength = getCurveByteLength();
		// The affine X coordinate is turned into a byte array of the curve's byte length through
		// GMTBigIntegerUtil.
		return GMTBigIntegerUtil.asUnsignedNByteArray(Q.getAffineXCoord().toBigInteger(), byteLength);
	}

	private final byte[] buildPubY(ECPoint Q, int bitLength) {
		final int byteLength = getCurveByteLength();
		return GMTBigIntegerUtil.asUnsignedNByteArray(Q.getAffineYCoord().toBigInteger(), byteLength);
	}

	/**
	 * 公钥x/y打包数据, 固定为4+4+66*2字节
	 * 
	 * <pre>
	 * <b>KeyData</b>:
	 *      int(4)           - 曲线参数ID
	 * 		int(4)           - 曲线参数比特长度
	 * 		byte[MAX_STRENGTH] - 公钥值pubX的字节数组
	 * 		byte[MAX_STRENGTH] - 公钥值pubY的字节数组
	 * </pre>
	 */
	private final byte[] buildKeyData() {
		// The buffer is 4 + 4 + 66 + 66 = 140 bytes whatever the curve.
		final byte[] keyData = new byte[4 + 4 + MAX_STRENGTH + MAX_STRENGTH];
		int offset = 0;

		try {
			// Coordinates of the curve's byte length are widened to MAX_STRENGTH by
			// ECCCardBigIntegers.fillBytes before they are copied.
			byte[] xBytes = ECCCardBigIntegers.fillBytes("ECC#pubX", getPubX(), MAX_STRENGTH);
			byte[] yBytes = ECCCardBigIntegers.fillBytes("ECC#pubY", getPubY(), MAX_STRENGTH);
			// Each copy returns a count that is added to offset; with 4-byte ints and 66-byte
			// coordinates the writes land at 0, 4, 8 and 74, matching the offsets that parseEccKey
			// reads.
			offset += ECCCardBigIntegers.copyInteger(curveId.getCurveId(), keyData, offset);
			offset += ECCCardBigIntegers.copyInteger(curveId.getCurveBitLength(), keyData, offset);
			offset += ECCCardBigIntegers.copyBytes("ECC#pubX", xBytes, keyData, offset);
			offset += ECCCardBigIntegers.copyBytes("ECC#pubY", yBytes, keyData, offset);
			return keyData;
		} catch (CryptoException e) {
			// CryptoException from the helpers is rethrown unchecked because setting, which the
			// constructors call, does not declare it.
			throw new IllegalArgumentException("buildKeyData failure", e);
		}
	}

	/**
	 * 转换公钥数据使用的数据结构如下:
	 * 
	 * <pre>
	 * int (4 bytes): 曲线ID
	 * int (4 bytes): 曲线参数比特长度
	 * byte[66] (66 bytes): 公钥值pubX的字节数组
	 * byte[66] (66 bytes): 公钥值pubY的字节数组
	 * </pre>
	 *
	 * @param pubKeyData 公钥打包数据
	 * @return - 公钥
	 * @throws CryptoException
	 */
	private static BCECPublicKey parseEccKey(byte[] pubKeyData) throws CryptoException {
		// Reads the curve id from bytes 0 to 3 and rejects any id that has no ECCCurveId.
		int id = ECCCardBigIntegers.parseInt(pubKeyData, 0);
		ECCCurveId curveId = ECCCurveId.findECCCurveId(id);
		if (curveId == null) {
			throw new CryptoException("unknown curve id: " + id);
		}

		// The bit length stored at offset 4 must equal the curve's own length, so a record whose
		// header disagrees with its curve is rejected.
		int bitLength = ECCCardBigIntegers.parseInt(pubKeyData, 4);
		if (bitLength != curveId.getCurveBitLength()) {
			throw new CryptoException("invalid curve bitLength: " + bitLength + " for " + curveId);
		}

		// X is read from offset 8 and Y from offset 74, 66 bytes each; the BigInteger(1, ...)
		// calls below take both as non-negative magnitudes.
		byte[] xBytes = ECCCardBigIntegers.parseBytes(pubKeyData, 8,     ECCCardPublicKey.MAX_STRENGTH);
		byte[] yBytes = ECCCardBigIntegers.parseBytes(pubKeyData, 8 + ECCCardPublicKey.MAX_STRENGTH, ECCCardPublicKey.MAX_STRENGTH);

		ECCurve curve = curveId.getCurveParams().getCurve();
		// validatePoint checks that the coordinates form a point on the curve, so packed data
		// holding an off-curve point fails here.
		ECPoint Q = curve.validatePoint(new BigInteger(1, xBytes), new BigInteger(1, yBytes));

		ECDomainParameters params = ECCCardCurveHelper.buildECDomainParameters(curveId.getCurveParams());
		ECPublicKeyParameters pubKeyParams = new ECPublicKeyParameters(Q, params);
		// The spec is named after the curve and is given null for the seed.
		ECParameterSpec    ecSpec  = new ECNamedCurveParameterSpec(curveId.getCurveName(), curve, params.getG(), params.getN(), params.getH(), null);

		return new BCECPublicKey("EC", pubKeyParams, ecSpec, BouncyCastleProvider.CONFIGURATION);
	}

	@Override
	public final String getAlgorithm() {
		return "ECC";
	}

	@Override
	public final String getFormat() {
		return "X.509";
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ECCCardPublicKey [curveId=").append(curveId);
		builder.append(",keyIndex=").append(keyIndex);
		builder.append(",keyUsage=").append(keyUsage);
		builder.append(",isInternalKey=").append(isInternalKey());
		builder.append(",pubX=").append(DataHelper.toHexString(getPubX()));
		builder.append(",pubY=").append(DataHelper.toHexString(getPubY()));
		builder.append(",pubH=").append(DataHelper.toHexString(getPubH()));
		builder.append("]");

		return builder.toString();
	}

	/**
	 * 公钥参数字符串
	 */
	public final String dumpPublicKey() {
		// Built on the first call and reused afterwards; the arrays do not change after
		// construction, so the cached text stays correct.
		if (this.pubKeyInfo == null) {
			this.pubKeyInfo = ECCCardKeyHelper.dumpPublicKey(bPubX, bPubY, bPubH);
		}
		return this.pubKeyInfo;
	}

	@Override
	public final byte[] getEncoded() {
		return super.getEncoded();
	}

	public final boolean isInternalKey() {
		// Only a positive index counts as internal: the public constructors store 0 and
		// buildExternalKey stores -1.
		return keyIndex > 0;
	}

	/**
	 * @return the keyIndex
	 */
	public final int getKeyIndex() {
		return keyIndex;
	}

	/**
	 * @return the keyUsage
	 */
	public int getKeyUsage() {
		return keyUsage;
	}

	/**
	 * @return the curveId
	 */
	public ECCCurveId getCurveId() {
		return curveId;
	}

	/**
	 * @return the curveBitLength
	 */
	public final int getCurveBitLength() {
		return curveId == null ? 0 : curveId.getCurveBitLength();
	}

	/**
	 * @return the curveByteLength
	 */
	public final int getCurveByteLength() {
		return curveId == null ? 0 : curveId.getCurveBytesLength();
	}

	/**
	 * 获取公钥值<b>pubX</b>数据, 方便应用引用
	 * 
	 * @return - 公钥值<b>pubX</b>
	 */
	public byte[] getPubX() {
		// Returns a copy so that callers cannot alter the cached coordinate that dumpPublicKey and
		// the packed record were built from.
		return bPubX == null ? null : bPubX.clone();
	}

	/**
	 * 获取公钥值<b>pubY</b>数据, 方便应用引用
	 * 
	 * @return - 公钥值<b>pubY</b>
	 */
	public byte[] getPubY() {
		return bPubY == null ? null : bPubY.clone();
	}

	/**
	 * 获取公钥值<b>pubH</b>数据, 方便应用引用
	 * 
	 * @return - 公钥值<b>pubH</b>
	 */
	public byte[] getPubH() {
		return bPubH == null ? null : bPubH.clone();
	}

	/**
	 * 返回公钥打包数据的副本
	 */
	public byte[] keyData() {
		// Returns a copy of the 140-byte record built by buildKeyData.
		return keyData == null ? null : keyData.clone();
	}
}
