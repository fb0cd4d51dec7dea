/*
 * Common view of an ECC key for card calls. Internal keys are addressed by index and usage,
 * external ones by keyData, and both expose the curve and public coordinates.
 */
package cfca.sadk.extend.session.bridge.impl.ecc;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.ECCCurveId;

/**
 * 卡密钥: 曲线, 卡内索引及用途, 公钥值及打包数据
 */
public interface ECCCardKey {

	/**
	 * @return 是否为卡内密钥(索引大于0)
	 */
	boolean isInternalKey();

	int getKeyIndex();

	int getKeyUsage();

	ECCCurveId getCurveId();

	int getCurveBitLength();

	int getCurveByteLength();

	String dumpPublicKey();

	byte[] getPubX();

	byte[] getPubY();

	byte[] getPubH();

	/**
	 * @return 密钥打包数据: 公钥140字节, 私钥74字节
	 */
	byte[] keyData() throws CryptoException;
}
