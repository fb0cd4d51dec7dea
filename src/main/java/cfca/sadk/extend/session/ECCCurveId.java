/*
 * Fixed set of named curves, each with a numeric ID, a name, a card-support flag and parameters
 * looked up from the curve table when the class loads. Lookups match by ID, by name or OID, or by
 * curve and generator, and return null when nothing matches.
 */
package cfca.sadk.extend.session;

import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.jce.ECNamedCurveTable;
import cfca.sadk.org.bouncycastle.jce.spec.ECParameterSpec;

/**
 * 椭圆曲线编码: 曲线ID, 名称及参数
 */
public final class ECCCurveId {

    public static final ECCCurveId NIST_P256 = new ECCCurveId(0x00000100, "secp256r1", true);

    public static final ECCCurveId NIST_P384 = new ECCCurveId(0x00000200, "secp384r1", true);

    public static final ECCCurveId NIST_P521 = new ECCCurveId(0x00000300, "secp521r1", true);

    public static final ECCCurveId SECG_K256 = new ECCCurveId(0x00000400, "secp256k1", true);

    /** 已知曲线, 但密码卡不支持 */
    public static final ECCCurveId BRAINPOOL_P256R1 = new ECCCurveId(0x00000500, "brainpoolP256r1", false);

    /**
     * Search order for every lookup; the first match wins.
     */
    private static final ECCCurveId[] VALUES = { NIST_P256, NIST_P384, NIST_P521, SECG_K256, BRAINPOOL_P256R1 };

    private final int curveId;

    private final String curveName;

    private final boolean cardSupport;

    private final ECParameterSpec curveParams;

    private ECCCurveId(int curveId, String curveName, boolean cardSupport) {
        this.curveId = curveId;
        this.curveName = curveName;
        this.cardSupport = cardSupport;
        // Resolved once per constant at class initialization; every size getter and the spec
        // lookup read it.
        this.curveParams = ECNamedCurveTable.getParameterSpec(curveName);
    }

    public static ECCCurveId findECCCurveId(int curveId) {
        for (ECCCurveId value : VALUES) {
            if (value.curveId == curveId) {
                return value;
            }
        }
        return null;
    }

    /**
     * @param curveName 曲线名称(或别名)或OID
     */
    public static ECCCurveId findECCCurveId(String curveName) {
        if (curveName == null) {
            return null;
        }
        for (ECCCurveId value : VALUES) {
            // Resolves each curve's OID so that a dotted-string input can match, as well as a
            // case-insensitive name.
            ASN1ObjectIdentifier oid = cfca.sadk.org.bouncycastle.asn1.x9.ECNamedCurveTable.getOID(value.curveName);
            if (value.curveName.equalsIgnoreCase(curveName) || (oid != null && oid.getId().equals(curveName))) {
                return value;
            }
        }
        // Falls back to resolving the input as a name or alias through the curve table and
        // matching the resulting parameters; a null spec yields null.
        return findECCCurveId(ECNamedCurveTable.getParameterSpec(curveName));
    }

    public static ECCCurveId findECCCurveId(ECParameterSpec spec) {
        if (spec == null) {
            return null;
        }
        for (ECCCurveId value : VALUES) {
            // Compares only the curve and base point, so a spec with an equal curve and generator
            // matches whatever name it was created under.
            if (value.curveParams.getCurve().equals(spec.getCurve()) && value.curveParams.getG().equals(spec.getG())) {
                return value;
            }
        }
        return null;
    }

    public static boolean isCardSupport(ECCCurveId curveId) {
        // Null-tolerant: a missing curve counts as unsupported, as does BRAINPOOL_P256R1.
        return curveId != null && curveId.cardSupport;
    }

    public int getCurveId() {
        return curveId;
    }

    public String getCurveName() {
        return curveName;
    }

    /**
     * @return 域的比特长度
     */
    public int getCurveBitLength() {
        return curveParams.getCurve().getFieldSize();
    }

    public int getCurveBytesLength() {
        // Rounds up to whole bytes: 256 bits gives 32, and 521 bits gives (521+7)/8 = 66.
        return (getCurveBitLength() + 7) / 8;
    }

    /**
     * @return 阶n的比特长度
     */
    public int getCurveNBitLength() {
        return curveParams.getN().bitLength();
    }

    public ECParameterSpec getCurveParams() {
        return curveParams;
    }

    @Override
    public String toString() {
        // Formats the ID as eight zero-padded hex digits after the name.
        return String.format("%s(0x%08x)", curveName, curveId);
    }
}
