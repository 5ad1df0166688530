/*
 * Stand-in for the Point Mobile PM80 card reader SDK's result callback (a device, not served).
 */
package device.common;

public interface MsrResultCallback {
    void onResult(int cmd, int result);
}
