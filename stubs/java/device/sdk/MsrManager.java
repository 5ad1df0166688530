/*
 * Stand-in for the Point Mobile PM80 magnetic card reader SDK (a device, not served): there is
 * no PM80 reader here, so the constructor fails the way the SDK does off a PM80 and the feature
 * reports that it can't start.
 */
package device.sdk;

import device.common.MsrResult;
import device.common.MsrResultCallback;

public class MsrManager {
    public MsrManager() {
        throw new UnsupportedOperationException("No PM80 card reader on this device");
    }

    public int DeviceMsrOpen(MsrResultCallback callback) {
        return -1;
    }

    public MsrResult DeviceMsrGetData(int tracks) {
        return new MsrResult();
    }

    public int DeviceMsrStartRead() {
        return -1;
    }

    public int DeviceMsrStopRead() {
        return -1;
    }

    public int DeviceMsrClose() {
        return -1;
    }
}
