/*
 * Wraps an in-memory EC private scalar as an external, non-card key, keeping its ECCCurveId and a
 * public key recomputed as d times the base point. Every constructor resolves the curve, derives
 * that public key and serializes the key into a fixed-layout buffer. buildExternalSoftKey parses
 * the same layout back, so buildKeyData and parseEccKey must stay in agreement. The public
 * coordinates and the logging dump are served from the derived public key, and the dump is cached
 * on first use.
 */
package cfca.sadk.extend.session.bridge.impl.ecc;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.ECCCurveId;
import cfca.sadk.extend.session.util.Args;
import cfca.sadk.extend.session.util.DataHelper;
import cfca.sadk.extend.session.util.NumberHelper;
import cfca.sadk.org.bouncycastle.crypto.params.ECDomainParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import cfca.sadk.org.bouncycastle.jce.provider.BouncyCastleProvider;
import cfca.sadk.org.bouncycastle.jce.spec.ECParameterSpec;
import cfca.sadk.org.bouncycastle.math.ec.ECPoint;
import cfca.sadk.org.bouncycastle.math.ec.FixedPointCombMultiplier;

import java.math.BigInteger;
import java.security.PrivateKey;

public final class ECCCardExternalPrivateKey extends BCECPrivateKey implements ECCCardKey {
	
	private static final long serialVersionUID = 6668848308980508543L;

	/**
	 * Fixed width in bytes of the D field in the serialized layout; the whole buffer is 8 + 66 =
	 * 74 bytes.
	 */
	private static final int MAX_STRENGTH = 66;
	
	private final ECCCurveId curveId;
	private final ECCCardPublicKey eccPublicKey;
	
	/**
	 * Built once in each constructor and handed out only as a copy by keyData().
	 */
	private byte[] keyData;
	/**
	 * Lazily filled by dumpPublicKey.
	 */
	private String pubKeyInfo;

	public ECCCardExternalPrivateKey(BCECPrivateKey key, int curveId) throws CryptoException {
		// Args.notNull runs inside the super call, so a null key is rejected before the superclass
		// reads it.
		super("EC", Args.notNull(key, "ECPrivateKey"));
		ECCCurveId curve = ECCCurveId.findECCCurveId(curveId);
		if(curve == null)throw new CryptoException("unknown curve name: " + curveId);
		this.curveId = curve;
		// The public key is derived eagerly from d, so the public accessors need no further work
		// later.
		this.eccPublicKey = buildPublicKey(this.getD(), getDomainParameters(), curveId);
		this.keyData = buildKeyData();
	}

	public ECCCardExternalPrivateKey(BCECPrivateKey key) throws CryptoException {
		super("EC", Args.notNull(key, "ECPrivateKey"));
		// Here the curve is looked up from the key's own parameters instead of an id, so keys on
		// curves that ECCCurveId does not list are refused.
		ECCCurveId curve = ECCCurveId.findECCCurveId(this.getParameters());
		if(curve == null)throw new CryptoException("unknown curve key");
		this.curveId = curve;
		this.eccPublicKey = buildPublicKey(this.getD(), getDomainParameters(), curve.getCurveId());
		this.keyData = buildKeyData();
	}

	public ECCCardExternalPrivateKey(ECPrivateKeyParameters ecParams, int curveId) throws CryptoException {
		// No public key is given to the superclass; the parameter spec is rebuilt from the
		// low-level domain parameters.
		super("EC", ecParams, null, ECCCardCurveHelper.buildECParameterSpec(ecParams), BouncyCastleProvider.CONFIGURATION);
		ECCCurveId curve = ECCCurveId.findECCCurveId(curveId);
		if(curve == null)throw new CryptoException("unknown curve name: " + curveId);
		this.curveId = curve;
		this.eccPublicKey = buildPublicKey(this.getD(), ecParams.getParameters(), curveId);
		this.keyData = buildKeyData();
	}

	
	public static PrivateKey buildExternalSoftKey(byte[] priKeyData) throws CryptoException {
	    // The curve id is read from offset 0 here and again in parseEccKey, which also checks the
	    // stored bit length.
	    int curveId = ECCCardBigIntegers.parseInt(priKeyData, 0);
	    
		return new ECCCardExternalPrivateKey(parseEccKey(priKeyData), curveId);
	}
	
	private final ECDomainParameters getDomainParameters() {
		 return ECCCardCurveHelper.buildECDomainParameters(this.getParameters());
	}
	
	private final ECCCardPublicKey buildPublicKey(BigInteger d, ECDomainParameters params,
			int curveId) throws CryptoException {
		FixedPointCombMultiplier multiplier = new FixedPointCombMultiplier();
		// public point Q = d*G, normalized to affine coordinates
		ECPoint Q = multiplier.multiply(params.getG(), d).normalize();
		return new ECCCardPublicKey(new ECPublicKeyParameters(Q, params), curveId);
	}
	
	private static BCECPrivateKey parseEccKey(byte[] priKeyData) throws CryptoException {
	    //read curveId
	    int id = ECCCardBigIntegers.parseInt(priKeyData, 0);
		ECCCurveId curveId = ECCCurveId.findECCCurveId(id);
		if(curveId==null)throw new CryptoException("unknown curve id: " + id);
	    //read curve bitLength
	    int bitLength = ECCCardBigIntegers.parseInt(priKeyData, 4);
		// The stored bit length must equal the one listed for the curve id, which catches data
		// written for a different curve.
		if(bitLength != curveId.getCurveBitLength()) {
		    throw new CryptoException("invalid curve bitLength: " + bitLength + " for " + curveId);
		}
		//read D
	    byte[] dBytes = ECCCardBigIntegers.parseBytes(priKeyData, 8, MAX_STRENGTH);

		ECDomainParameters params =  ECCCardCurveHelper.buildECDomainParameters(curveId.getCurveParams());
		// Signum 1 makes D unsigned, so leading zero padding in the 66-byte field does not change
		// its value.
		ECPrivateKeyParameters priKeyParams = new ECPrivateKeyParameters(new BigInteger(1, dBytes), params);
		ECParameterSpec ecSpec = curveId.getCurveParams();
		// Built with a null public key; the wrapper constructor derives one afterwards.
		return new BCECPrivateKey("EC", priKeyParams, null, ecSpec, BouncyCastleProvider.CONFIGURATION);
	}
	
	//================================ ECCCardExternalPrivateKey ================================

	@Override
	public final boolean isInternalKey() {
		// External keys have no card slot, so index and usage are reported as 0.
		return false;
	}
	
	@Override	
	public final int getKeyIndex() {
		return 0;
	}
	
	@Override
	public int getKeyUsage(){
		return 0;
	}
	
	@Override
	public ECCCurveId getCurveId() {
		return this.curveId;
	}
	
	@Override
	public final int getCurveBitLength() {
		return (this.curveId == null) ? 0 : this.curveId.getCurveBitLength();
	}
	
	@Override
	public final int getCurveByteLength() {
		return (this.curveId == null) ? 0 : this.curveId.getCurveBytesLength();
	}
	
	public final ECCCardPublicKey getECCPublicKey() {
		return this.eccPublicKey;
	}

	@Override
	public final String dumpPublicKey() {
		// The text is computed once; if no public key exists, it stays null and the check repeats
		// on every call.
		if(pubKeyInfo==null) {
			ECCCardPublicKey pubKey = getECCPublicKey();
			if(pubKey!=null)pubKeyInfo = ECCCardKeyHelper.dumpPublicKey(pubKey.getPubX(), pubKey.getPubY(), pubKey.getPubH());
		}
		return pubKeyInfo;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ECCCardExternalPrivateKey [curveId=").append(this.curveId);
		builder.append(",isInternalKey=").append(this.isInternalKey());
		builder.append(",pubX=").append(DataHelper.toHexString(this.getPubX()));
		builder.append(",pubY=").append(DataHelper.toHexString(this.getPubY()));
		builder.append(",pubH=").append(DataHelper.toHexString(this.getPubH()));
		// D itself is never printed, only an MD5 digest of the bytes returned by getSecD.
		builder.append(",md5D=").append(NumberHelper.md5(this.getSecD()));
		builder.append("]");
		return builder.toString();
	}
	
	@Override
	public byte[] getPubX() {
		// Each public coordinate accessor returns null when no derived public key exists.
		ECCCardPublicKey pubKey = getECCPublicKey();
		byte[] pubX = null;
		if(pubKey!=null)pubX = pubKey.getPubX();
		return pubX;
	}
		
	@Override
	public byte[] getPubY() {
		ECCCardPublicKey pubKey = getECCPublicKey();
		byte[] pubY = null;
		if(pubKey!=null)pubY = pubKey.getPubY();
		return pubY;
	}
		
	public byte[] getSecD() {
		ECCCardPublicKey pubKey = getECCPublicKey();
		byte[] pubY = null;
		if(pubKey!=null)pubY = pubKey.getPubY();
		return pubY;
	}
	
	@Override
	public byte[] getPubH() {
		ECCCardPublicKey pubKey = getECCPublicKey();
		byte[] pubH = null;
		if(pubKey!=null)pubH = pubKey.getPubH();
		return pubH;
	}

	@Override
	public byte[] keyData() throws CryptoException {
	    // A copy is returned so callers cannot alter the stored serialization.
	    return (this.keyData == null) ? null : this.keyData.clone();
	}
	
	private final byte[] buildKeyData() {
		byte[] KEY_DATA = new byte[8 + MAX_STRENGTH];
	    int offset = 0;
        try {
            // toByteArray is two's-complement and can be one byte longer than the curve size when
            // the top bit is set; fillBytes fits it into the 66-byte field.
            byte[] dBytes = ECCCardBigIntegers.fillBytes("ECC#pubD", this.getD().toByteArray(), MAX_STRENGTH);
            // Each copy returns the count written and advances offset: curve id, then bit length,
            // then D from offset 8, mirroring what parseEccKey reads.
            offset += ECCCardBigIntegers.copyInteger(this.curveId.getCurveId(), KEY_DATA, offset);
            offset += ECCCardBigIntegers.copyInteger(this.curveId.getCurveBitLength(), KEY_DATA, offset);
    	    offset += ECCCardBigIntegers.copyBytes("ECC#pubD", dBytes, KEY_DATA, offset);
        } catch (CryptoException e) {
            // The checked failure is rethrown unchecked, so the constructors need not declare it.
            throw new IllegalArgumentException("buildKeyData failure", e);
        }
	    return KEY_DATA;
	}

}
