/*
 * Single bridge type combining the ECC, SM2 and RSA card interfaces with a device-info query.
 */
package cfca.sadk.extend.session.bridge;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.lib.crypto.DeviceInfo;

/**
 * 密码卡门面: ECC, SM2, RSA接口及设备信息
 */
public interface ICryptoBridge extends ICryptoBridgePartECC, ICryptoBridgePartSM2, ICryptoBridgePartRSA {

    DeviceInfo[] getDeviceInfos() throws CryptoException;
}
