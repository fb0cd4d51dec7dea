/*
 * Static helpers that read an ECC curve's bit length and copy curve parameters between the
 * ECParameterSpec and ECDomainParameters types field by field. Lookups in the ECCCurveId table map
 * a curve id, OID or parameter set to an ECCCurveId. Unknown curves are handled differently by
 * each lookup: the int lookup gives null, the OID lookup throws, and the key or parameter lookup
 * gives 0.
 */
package cfca.sadk.extend.session.bridge.impl.ecc;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.ECCCurveId;
import cfca.sadk.org.bouncycastle.crypto.params.ECDomainParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cfca.sadk.org.bouncycastle.jce.interfaces.ECKey;
import cfca.sadk.org.bouncycastle.jce.spec.ECParameterSpec;

/**
 * ECC相关参数辅助类: 处理{@link ECDomainParameters}, {@link ECParameterSpec}<br>
 * <br>
 * <br>
 * 提供曲线bit位长, 参数结构的相互转换, 以及曲线编码{@link ECCCurveId}的查询<br>
 * <br>
 * <br>
 */
public final class ECCCardCurveHelper {

	/**
	 * Private constructor, since every member is static.
	 */
	private ECCCardCurveHelper() {
		super();
	}

	// ==============================================================================================================

	static final int bitLength(final ECDomainParameters ecParams) {
		// The bit length is the curve's field size, so a curve over a 256-bit prime field gives
		// 256.
		if (ecParams == null)
			throw new IllegalArgumentException("bitLength build: domain-params is null");
		if (ecParams.getCurve() == null)
			throw new IllegalArgumentException("bitLength build: domain-params#N is null");
		return ecParams.getCurve().getFieldSize();
	}

	/**
	 * Same rule as the domain-parameter overload, for the spec form.
	 */
	static final int bitLength(final ECParameterSpec ecParamSpec) {
		if (ecParamSpec == null)
			throw new IllegalArgumentException("bitLength build: ECParameterSpec is null");
		if (ecParamSpec.getCurve() == null)
			throw new IllegalArgumentException("bitLength build: ECParameterSpec#N is null");
		return ecParamSpec.getCurve().getFieldSize();
	}

	// ==============================================================================================================

	static final ECParameterSpec buildECParameterSpec(int curveId) throws CryptoException {

		final ECCCurveId ecCurveId = ECCCurveId.findECCCurveId(curveId);
		// An unknown id yields null rather than an exception, so callers must check the result.
		return (ecCurveId == null) ? null : ecCurveId.getCurveParams();
	}

	/**
	 * Both key-parameter overloads only unwrap the domain parameters and reuse the converter
	 * below.
	 */
	static final ECParameterSpec buildECParameterSpec(final ECPublicKeyParameters ecPubKeyParams) {
		if (ecPubKeyParams == null)
			throw new IllegalArgumentException("buildECParameterSpec build: ecPubKeyParams is null");
		return buildECParameterSpec(ecPubKeyParams.getParameters());
	}

	static final ECParameterSpec buildECParameterSpec(final ECPrivateKeyParameters ecPriKeyParams) {
		if (ecPriKeyParams == null)
			throw new IllegalArgumentException("buildECParameterSpec build: ecPriKeyParams is null");
		return buildECParameterSpec(ecPriKeyParams.getParameters());
	}

	/**
	 * Copies curve, base point G, order n, cofactor h and seed in that order; the reverse
	 * converter below copies the same five fields.
	 */
	static final ECParameterSpec buildECParameterSpec(final ECDomainParameters ecParams) {

		if (ecParams == null)
			throw new IllegalArgumentException("buildECParameterSpec build: domain-params is null");
		/*
		 ECParameterSpec(
		    final ECCurve curve, 曲线
		    final ECPoint g, 基点
		    final BigInteger n, 阶
		    final BigInteger h,
		    final byte[] seed)
		 */
		return new ECParameterSpec(ecParams.getCurve(), ecParams.getG(), //
				ecParams.getN(), ecParams.getH(), ecParams.getSeed());
	}

	// ==============================================================================================================

	static final ECDomainParameters buildECDomainParameters(final ECParameterSpec ecParamSpec) {
		// Null is rejected with IllegalArgumentException rather than CryptoException.
		if (ecParamSpec == null)
			throw new IllegalArgumentException("buildECDomainParameters build: ecParamSpec is null");
		/*
		 ECDomainParameters(
		    final ECCurve curve,
		    final ECPoint g,
		    final BigInteger n,
		    final BigInteger h,
		    final byte[] seed)
		 */
		return new ECDomainParameters(ecParamSpec.getCurve(), ecParamSpec.getG(), //
				ecParamSpec.getN(), ecParamSpec.getH(), ecParamSpec.getSeed());
	}

	// ==============================================================================================================

	static final int getCurveId(final ECKey cardKey) throws CryptoException {
		// A null key throws, but a key whose curve cannot be resolved returns 0.
		if (cardKey == null)
			throw new CryptoException("parameter cardKey is null");
		int curveId = 0;
		// Card keys report their curve directly; any other ECKey is resolved from its parameters,
		// where null or unknown parameters give 0.
		if (cardKey instanceof ECCCardKey) {
			final ECCCurveId ecCurveId = ((ECCCardKey) cardKey).getCurveId();
			if (ecCurveId != null)
				curveId = ecCurveId.getCurveId();
		} else {
			// Curve-Id
			curveId = getCurveId(cardKey.getParameters());
		} // else;
		return curveId;
	}

	static final int getCurveId(final String curveOid) throws CryptoException {
		// Unlike the other lookups, an unknown OID throws CryptoException instead of returning 0
		// or null.
		final ECCCurveId curveId = ECCCurveId.findECCCurveId(curveOid);
		if (curveId == null)
			throw new CryptoException("do not support curveOid: " + curveOid);
		return curveId.getCurveId();
	}

	static final int getCurveId(final ECParameterSpec ecParamSpec) throws CryptoException {
		// Returns 0 for null parameters or for parameters that match no known curve.
		int curveId = 0;
		if (ecParamSpec != null) {
			final ECCCurveId ecCurveId = ECCCurveId.findECCCurveId(ecParamSpec);
			if (ecCurveId != null) {
				curveId = ecCurveId.getCurveId();
			} // if;
		} // if;
		return curveId;
	}
	

}
