package cfca.sadk.algorithm.common;

/**
 * 产生密钥对的属性: 是否可导出, 卡内密钥号及用途(1: 加密, 2: 签名)
 */
public class GenKeyAttribute {

    /**
     * Keys are exportable unless a caller sets this to false.
     */
    public boolean isExport = true;

    public int keyNum;

    public int keyUsage;
}
