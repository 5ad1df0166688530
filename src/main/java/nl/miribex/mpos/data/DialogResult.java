/*
 * Callback for dialogs that report a tag, result code and typed data.
 */
package nl.miribex.mpos.data;

public interface DialogResult<T> {
    // Codes from Android->DialogInterface.BUTTON_NEGATIVE
    int NEGATIVE = -2;
    int NEUTRAL = -3;
    int POSITIVE = -1;

    void onDialogResult(String tag, int result, T data);
}
