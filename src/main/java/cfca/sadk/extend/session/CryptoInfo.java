/*
 * Immutable card settings: a master switch, per-algorithm switches and a slow-operation warning
 * threshold in milliseconds. Each per-algorithm getter ANDs its switch with the master, so with
 * enableCard false every per-algorithm getter returns false.
 */
package cfca.sadk.extend.session;

/**
 * 密码卡配置: 是否启用密码卡及各算法的密码卡, 耗时告警阈值(毫秒).
 * 各算法的开关只在启用密码卡时生效.
 */
public class CryptoInfo {

    private final boolean enableCard;

    private final boolean enableSM2Card;

    private final boolean enableRSACard;

    private final boolean enableECCCard;

    /**
     * Stored as given with no range check, so zero or negative values pass through.
     */
    private final long warningLongTimeThreshold;

    public CryptoInfo(boolean enableCard, boolean enableSM2Card, boolean enableRSACard, boolean enableECCCard,
            long warningLongTimeThreshold) {
        this.enableCard = enableCard;
        this.enableSM2Card = enableSM2Card;
        this.enableRSACard = enableRSACard;
        this.enableECCCard = enableECCCard;
        this.warningLongTimeThreshold = warningLongTimeThreshold;
    }

    public boolean isEnableCard() {
        return enableCard;
    }

    public boolean isEnableSM2Card() {
        // Example: enableCard=false with enableSM2Card=true yields false here.
        return enableCard && enableSM2Card;
    }

    public boolean isEnableRSACard() {
        return enableCard && enableRSACard;
    }

    public boolean isEnableECCCard() {
        return enableCard && enableECCCard;
    }

    public long getWarningLongTimeThreshold() {
        return warningLongTimeThreshold;
    }

    @Override
    public String toString() {
        // Prints the raw stored flags, so a per-algorithm flag may read true here while its getter
        // returns false.
        return "CryptoInfo [enableCard=" + enableCard + ",enableSM2Card=" + enableSM2Card + ",enableRSACard=" + enableRSACard
                + ",enableECCCard=" + enableECCCard + ",warningLongTimeThreshold=" + warningLongTimeThreshold + "]";
    }
}
