/*
 * Stand-in for the Point Mobile PM80 scanner SDK (a device, not served): there is no PM80
 * decoder here, so the constructor fails the way the SDK does off a PM80 and the feature
 * reports that it can't start.
 */
package device.sdk;

import device.common.DecodeResult;

public class ScanManager {
    public ScanManager() {
        throw new UnsupportedOperationException("No PM80 scanner on this device");
    }

    public int aDecodeGetDecodeEnable() {
        return 0;
    }

    public int aDecodeGetResultType() {
        return 0;
    }

    public void aDecodeSetResultType(int type) {
    }

    public int aDecodeGetResult(DecodeResult result) {
        return 0;
    }
}
