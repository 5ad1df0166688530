/*
 * Stand-in for the Point Mobile PM80 magnetic card reader SDK (a device, not served). Off a PM80
 * (Build.MODEL) the constructor fails the way the SDK does, and the feature reports that it can't
 * start. On one, swipe() is a card through the reader: while a read is started it keeps the
 * tracks and calls the callback with the result code (low byte 0 = read, bits 8-10 = failed
 * tracks 1-3; 1 = read failed).
 */
package device.sdk;

import android.os.Build;

import device.common.MsrResult;
import device.common.MsrResultCallback;

public class MsrManager {
    private static MsrResultCallback callback;
    private static boolean reading;
    private static MsrResult card = new MsrResult("", "", "");

    public MsrManager() {
        if (!Build.MODEL.startsWith("PM80")) {
            throw new UnsupportedOperationException("No PM80 card reader on this device");
        }
    }

    /** A card swiped; false when no read is started (the card passes unread). */
    public static boolean swipe(String track1, String track2, String track3) {
        MsrResultCallback cb;
        synchronized (MsrManager.class) {
            if (callback == null || !reading) {
                return false;
            }
            reading = false;
            card = new MsrResult(track1, track2, track3);
            cb = callback;
        }
        int failed = (track1.isEmpty() ? 0x100 : 0) | (track2.isEmpty() ? 0x200 : 0) | (track3.isEmpty() ? 0x400 : 0);
        cb.onResult(0, failed == 0x700 ? 0x01 : failed);
        return true;
    }

    public int DeviceMsrOpen(MsrResultCallback cb) {
        synchronized (MsrManager.class) {
            callback = cb;
        }
        return 0;
    }

    public MsrResult DeviceMsrGetData(int tracks) {
        synchronized (MsrManager.class) {
            return card;
        }
    }

    public int DeviceMsrStartRead() {
        synchronized (MsrManager.class) {
            reading = true;
        }
        return 0;
    }

    public int DeviceMsrStopRead() {
        synchronized (MsrManager.class) {
            reading = false;
        }
        return 0;
    }

    public int DeviceMsrClose() {
        synchronized (MsrManager.class) {
            callback = null;
        }
        return 0;
    }
}
