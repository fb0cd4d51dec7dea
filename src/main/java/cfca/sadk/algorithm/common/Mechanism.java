/*
 * Names an algorithm and carries an optional parameter object plus a settable curve name. The
 * string constants are the names the session helpers compare against, ignoring case.
 */
package cfca.sadk.algorithm.common;

/**
 * 算法机制: 名称及其参数
 */
public class Mechanism {

    public static final String SM2 = "SM2";
    public static final String RSA = "RSA";
    public static final String ECC = "ECC";

    public static final String SM3_SM2 = "SM3withSM2";

    public static final String RSA_PKCS = "RSA/ECB/PKCS1PADDING";

    private final String mechanismType;

    /**
     * Null when built with the one-argument constructor; it is held as an untyped Object for the
     * caller to cast.
     */
    private final Object param;

    /**
     * Not final and not set by any constructor, so it stays null until setCurveName is called.
     */
    private String curveName;

    public Mechanism(String mechanismType) {
        this(mechanismType, null);
    }

    public Mechanism(String mechanismType, Object param) {
        this.mechanismType = mechanismType;
        this.param = param;
    }

    public String getMechanismType() {
        return mechanismType;
    }

    public Object getParam() {
        return param;
    }

    /**
     * @return 椭圆曲线名称, 未设置时为null
     */
    public String getCurveName() {
        return curveName;
    }

    public void setCurveName(String curveName) {
        this.curveName = curveName;
    }

    @Override
    public String toString() {
        return "Mechanism [type=" + mechanismType + ",param=" + param + ",curveName=" + curveName + "]";
    }
}
