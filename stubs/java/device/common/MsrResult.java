/*
 * Stand-in for the Point Mobile PM80 card reader SDK's read result (a device, not served).
 */
package device.common;

public class MsrResult {
    private String track1 = "";
    private String track2 = "";
    private String track3 = "";

    public String getMsrTrack1() {
        return track1;
    }

    public String getMsrTrack2() {
        return track2;
    }

    public String getMsrTrack3() {
        return track3;
    }
}
