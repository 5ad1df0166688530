/*
 * Immutable scan result holding a status code, a barcode type and a value; STATUS_OK and
 * STATUS_READ_FAIL are the defined statuses, and KEYDOWN names one type string.
 */
package nl.miribex.mpos.eventbus;

public class BarcodeScanEvent {

    public static final int STATUS_OK        = 0;
    public static final int STATUS_READ_FAIL = 1;

    public static final String BARCODE_TYPE_KEYDOWN = "KEYDOWN";

    public final int status;
    public final String barcodeType;
    public final String barcodeValue;

    public BarcodeScanEvent(int status, String barcodeType, String barcodeValue) {

        this.status = status;
        this.barcodeType = barcodeType;
        this.barcodeValue = barcodeValue;
    }

}
