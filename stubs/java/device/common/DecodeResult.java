/*
 * Stand-in for the Point Mobile PM80 scanner SDK's decode result (a device, not served).
 */
package device.common;

public class DecodeResult {
    public String symName = "";
    public byte[] decodeValue = new byte[0];

    public DecodeResult recycle() {
        symName = "";
        decodeValue = new byte[0];
        return this;
    }

    @Override
    public String toString() {
        return new String(decodeValue);
    }
}
