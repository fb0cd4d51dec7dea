/*
 * Immutable holder for a device's name, serial and version; the only way to read these values back
 * is toString.
 */
package cfca.sadk.lib.crypto;

/**
 * 密码设备信息
 */
public class DeviceInfo {

    private final String deviceName;

    private final String deviceSerial;

    private final String version;

    public DeviceInfo(String deviceName, String deviceSerial, String version) {
        this.deviceName = deviceName;
        this.deviceSerial = deviceSerial;
        this.version = version;
    }

    @Override
    public String toString() {
        return "DeviceInfo [deviceName=" + deviceName + ",deviceSerial=" + deviceSerial + ",version=" + version + "]";
    }
}
