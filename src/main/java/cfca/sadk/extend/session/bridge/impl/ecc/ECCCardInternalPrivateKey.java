/*
 * Represents a private key that stays inside a card. It holds only the key's card index, its usage
 * code and the matching ECCCardPublicKey, and it takes its curve from that public key. Public
 * values, parameters and curve lengths all come from the wrapped public key, and keyData refuses
 * to export anything. getEncoded builds a DER sequence that identifies the card key by index,
 * usage, curve id and public point, since no private key material is held.
 */
package cfca.sadk.extend.session.bridge.impl.ecc;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoParameterException;
import cfca.sadk.extend.session.ECCCurveId;
import cfca.sadk.extend.session.util.DataHelper;
import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.DERSequence;
import cfca.sadk.org.bouncycastle.asn1.DERUTF8String;
import cfca.sadk.org.bouncycastle.jce.interfaces.ECKey;
import cfca.sadk.org.bouncycastle.jce.spec.ECParameterSpec;

import java.io.IOException;
import java.security.PrivateKey;

public final class ECCCardInternalPrivateKey
		implements ECKey, ECCCardKey, PrivateKey {

	private static final long serialVersionUID = 661739263234396995L;

	/**
	 * 曲线ID
	 */
	private final ECCCurveId      curveId;

	/**
	 * 密钥在卡内的索引值, 必须大于0
	 */
	private final int             keyIndex;

	/**
	 * 密钥在卡内的用途
	 */
	private final int             keyUsage;

	/**
	 * 公钥
	 */
	private final ECCCardPublicKey pubKey;

	/**
	 * 保存卡内私钥的索引、用途及其公钥对象
	 * 
	 * @param keyIndex - >0
	 * @param keyUsage - 密钥用途
	 * @param pubKey   - 公钥
	 * @throws CryptoException
	 */
	public ECCCardInternalPrivateKey(int keyIndex, int keyUsage, ECCCardPublicKey pubKey) throws CryptoException {
		// Index 0 and negative indexes are rejected because ECCCardPublicKey treats only a
		// positive index as card-held; keyUsage is accepted as any int.
		if (keyIndex <= 0) {
			throw new CryptoParameterException("ECCCardInternalPrivateKey invalid keyIndex = " + keyIndex);
		}
		if (pubKey == null) {
			throw new CryptoParameterException("ECCCardInternalPrivateKey invalid pubKey = null");
		}

		// The curve is read from the public key rather than passed in, so the private and public
		// sides can never name different curves.
		this.curveId = pubKey.getCurveId();
		this.keyIndex = keyIndex;
		this.keyUsage = keyUsage;
		this.pubKey = pubKey;
	}

	/**
	 * Always true for this type; the constructor has already made sure keyIndex is above 0, which
	 * matches ECCCardPublicKey.isInternalKey.
	 */
	public boolean isInternalKey() {
		return true;
	}

	public int getKeyIndex() {
		return keyIndex;
	}

	public int getKeyUsage() {
		return keyUsage;
	}

	public ECCCurveId getCurveId() {
		return curveId;
	}

	public final int getCurveBitLength() {
		return curveId == null ? 0 : curveId.getCurveBitLength();
	}

	public final int getCurveByteLength() {
		return curveId == null ? 0 : curveId.getCurveBytesLength();
	}

	/**
	 * @throws CryptoException 卡内私钥不支持导出密钥数据
	 */
	public byte[] keyData() throws CryptoException {
		// Always throws, so any caller that asks for raw key bytes must handle CryptoException;
		// this object never holds the private value.
		throw new CryptoException("ECCCardInternalPrivateKey not support keyData()");
	}

	/**
	 * 公钥参数字符串
	 */
	public String dumpPublicKey() {
		return this.pubKey == null ? null : pubKey.dumpPublicKey();
	}

	/**
	 * 获取公钥值<b>pubX</b>数据, 方便应用引用
	 *
	 * @return - 公钥值<b>pubX</b>
	 */
	public byte[] getPubX() {
		return this.pubKey == null ? null : pubKey.getPubX();
	}

	/**
	 * 获取公钥值<b>pubY</b>数据, 方便应用引用
	 *
	 * @return - 公钥值<b>pubY</b>
	 */
	public byte[] getPubY() {
		return this.pubKey == null ? null : pubKey.getPubY();
	}

	/**
	 * 获取公钥值<b>pubH</b>数据, 方便应用引用
	 *
	 * @return - 公钥值<b>pubH</b>
	 */
	public byte[] getPubH() {
		return this.pubKey == null ? null : pubKey.getPubH();
	}

	@Override
	public String getAlgorithm() {
		return "ECC";
	}

	@Override
	public String getFormat() {
		return "PKCS#8";
	}

	/**
	 * getParams and getParameters both return the same spec, taken from the wrapped public key.
	 */
	public ECParameterSpec getParams() {
		return this.pubKey == null ? null : pubKey.getParameters();
	}
	
	@Override
	public ECParameterSpec getParameters() {
		return this.pubKey == null ? null : pubKey.getParameters();
	}

	/**
	 * 使用 ASN.1 的 DER 编码: ECC[int keyIndex][int keyUsage][int curveId][int pubX][int pubY]
	 */
	@Override
	public final byte[] getEncoded() {
		try {
			// The field order is fixed: the text tag, keyIndex, keyUsage, the numeric curve id,
			// then the pubX and pubY bytes from the public key, so a reader must parse them in
			// that order.
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(new DERUTF8String("ECC"));
			v.add(new ASN1Integer(keyIndex));
			v.add(new ASN1Integer(keyUsage));
			v.add(new ASN1Integer(curveId.getCurveId()));
			v.add(new ASN1Integer(pubKey.getPubX()));
			v.add(new ASN1Integer(pubKey.getPubY()));
			
			DERSequence  value = new DERSequence(v);
			return value.getEncoded();	
		}catch (IOException e) {
			// IOException is rethrown unchecked because getEncoded, inherited from
			// java.security.Key, cannot declare checked exceptions.
			throw new RuntimeException("ECCCardInternalPrivateKey getEncoded() failed", e);
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ECCCardInternalPrivateKey [curveId=").append(curveId);
		builder.append(",keyIndex=").append(keyIndex);
		builder.append(",keyUsage=").append(keyUsage);
		builder.append(",isInternalKey=").append(isInternalKey());
		// Only public-point data is printed, since this object holds no private value.
		builder.append(",pubX=").append(DataHelper.toHexString(getPubX()));
		builder.append(",pubY=").append(DataHelper.toHexString(getPubY()));
		builder.append(",defZ=").append(DataHelper.toHexString(getPubH()));
		builder.append("]");

		return builder.toString();
	}
}
