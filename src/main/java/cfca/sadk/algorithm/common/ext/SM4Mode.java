/*
 * Names the three SM4 transformations with PKCS7 padding and tests strings against them: equals
 * checks exact membership, isNeedIV checks whether CBC or OFB appears after the first character.
 */
package cfca.sadk.algorithm.common.ext;

public final class SM4Mode {

    public final String SM4_CBC = "SM4/CBC" + "/" + "PKCS7Padding";

    public final String SM4_ECB = "SM4/ECB" + "/" + "PKCS7Padding";

    public final String SM4_OFB = "SM4/OFB" + "/" + "PKCS7Padding";

    /**
     * Overloads rather than overrides Object.equals, so collections and equality checks on SM4Mode
     * objects never call it.
     */
    public final boolean equals(String transformation) {
        return transformation != null && ((SM4_CBC.equals(transformation)) || (SM4_ECB.equals(transformation)) || (SM4_OFB.equals(transformation)));
    }

    public final boolean isNeedIV(String transformation) {
        // Using indexOf > 0 rather than >= 0 means a string starting with CBC or OFB is reported
        // as needing no IV, while CBC or OFB anywhere later counts, even outside these three
        // names.
        return transformation != null && (transformation.indexOf("CBC") > 0 || transformation.indexOf("OFB") > 0);
    }

}
