/*
 * Stand-in for the Point Mobile PM80 scanner SDK (a device, not served). Off a PM80 (Build.MODEL)
 * the constructor fails the way the SDK does, and the feature reports that it can't start. On one,
 * scan() is the scan key over a label: the decoder keeps the result and, in user-message output
 * (result type 0), broadcasts device.common.USERMSG.
 */
package device.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.nio.charset.StandardCharsets;

import device.common.DecodeResult;

public class ScanManager {
    private static int resultType = 2;
    private static String symName = "";
    private static String text = "";

    public ScanManager() {
        if (!Build.MODEL.startsWith("PM80")) {
            throw new UnsupportedOperationException("No PM80 scanner on this device");
        }
    }

    /** A label read (an empty symbology: the read failed). */
    public static synchronized void scan(Context context, String symbology, String code) {
        symName = symbology;
        text = code;
        if (resultType == 0) {
            context.sendBroadcast(new Intent("device.common.USERMSG"));
        }
    }

    public int aDecodeGetDecodeEnable() {
        return 1;
    }

    public synchronized int aDecodeGetResultType() {
        return resultType;
    }

    public synchronized void aDecodeSetResultType(int type) {
        resultType = type;
    }

    public synchronized int aDecodeGetResult(DecodeResult result) {
        result.symName = symName;
        result.decodeValue = text.getBytes(StandardCharsets.UTF_8);
        return result.decodeValue.length;
    }
}
