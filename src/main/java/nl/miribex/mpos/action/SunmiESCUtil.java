/*
 * Static helpers, each returning a new array that holds one ESC/POS command, for joining into
 * print data.
 */
package nl.miribex.mpos.action;

import java.util.Arrays;

/**
 * ESC/POS command bytes for the Sunmi printer.
 */
public class SunmiESCUtil {
    private static final byte ESC = 0x1B;
    private static final byte LF = 0x0A;

    // ESC @
    public static byte[] initPrinter() {
        return new byte[]{ESC, 0x40};
    }

    // ESC E n
    public static byte[] boldOn() {
        return new byte[]{ESC, 0x45, 0x01};
    }

    public static byte[] boldOff() {
        return new byte[]{ESC, 0x45, 0x00};
    }

    // ESC - n
    public static byte[] underlineWithOneDotWidthOn() {
        return new byte[]{ESC, 0x2D, 0x01};
    }

    public static byte[] underlineOff() {
        return new byte[]{ESC, 0x2D, 0x00};
    }

    public static byte[] nextLine(int lineNum) {
        // Returns lineNum line-feed bytes, so nextLine(3) gives three 0x0A bytes. A count of 0
        // gives an empty array, and a negative count throws NegativeArraySizeException.
        byte[] result = new byte[lineNum];
        Arrays.fill(result, LF);
        return result;
    }
}
