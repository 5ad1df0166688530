/*
 * Stand-in for the Sunmi printer service itself (a device service, not served): the printer of a
 * Sunmi terminal and the customer display of a T1mini. A test or the start binds it for the
 * service intent; it keeps what was printed (ESC/POS bytes, bitmaps) and the display's two lines.
 */
package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class SunmiPrinter extends IWoyouService.Stub {
    private final ByteArrayOutputStream paper = new ByteArrayOutputStream();
    private int bitmaps;
    private String lcdTop = "";
    private String lcdBottom = "";

    /** The printed text (ESC/POS commands dropped to their printable characters). */
    public synchronized String printedText() {
        return new String(paper.toByteArray(), StandardCharsets.UTF_8).replaceAll("\u001b.", "");
    }

    public synchronized int printedBitmaps() {
        return bitmaps;
    }

    public synchronized String[] display() {
        return new String[]{lcdTop, lcdBottom};
    }

    @Override
    public void printerInit(ICallback callback) {
        sendRAWData(new byte[]{0x1b, 0x40}, callback);
    }

    @Override
    public String getPrinterSerialNo() {
        return "SN-STANDIN-1";
    }

    @Override
    public String getPrinterModal() {
        return "T1mini stand-in";
    }

    @Override
    public String getPrinterVersion() {
        return "1.0";
    }

    @Override
    public synchronized int getPrintedLength() {
        return paper.size();
    }

    @Override
    public void setAlignment(int alignment, ICallback callback) {
        sendRAWData(new byte[]{0x1b, 0x61, (byte) alignment}, callback);
    }

    @Override
    public void printQRCode(String data, int moduleSize, int errorLevel, ICallback callback) {
        printTextWithFont("[QR " + data + "]\n", null, 0, callback);
    }

    @Override
    public void lineWrap(int n, ICallback callback) {
        sendRAWData(new String(new char[n]).replace('\0', '\n').getBytes(StandardCharsets.UTF_8), callback);
    }

    @Override
    public void printBarCode(String data, int symbology, int height, int width, int textPosition, ICallback callback) {
        printTextWithFont("[barcode " + data + "]\n", null, 0, callback);
    }

    @Override
    public synchronized void sendRAWData(byte[] data, ICallback callback) {
        paper.write(data, 0, data.length);
    }

    @Override
    public void printTextWithFont(String text, String typeface, float fontSize, ICallback callback) {
        sendRAWData(text.getBytes(StandardCharsets.UTF_8), callback);
    }

    @Override
    public synchronized void printBitmap(Bitmap bitmap, ICallback callback) {
        bitmaps++;
    }

    @Override
    public synchronized void sendLCDDoubleString(String topText, String bottomText, ICallback callback) {
        lcdTop = topText;
        lcdBottom = bottomText;
    }
}
