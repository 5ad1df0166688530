/*
 * Stand-in for the Point Mobile PM80 card reader SDK's read result (a device, not served).
 */
package device.common;

public class MsrResult {
    private final String track1;
    private final String track2;
    private final String track3;

    public MsrResult(String track1, String track2, String track3) {
        this.track1 = track1;
        this.track2 = track2;
        this.track3 = track3;
    }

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
