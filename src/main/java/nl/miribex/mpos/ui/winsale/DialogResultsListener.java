/*
 * Receives a dialog's tag, result code and data bundle, returning a boolean.
 */
package nl.miribex.mpos.ui.winsale;

import android.os.Bundle;

public interface DialogResultsListener {

  public boolean onDialogResult(String tag, int resultCode, Bundle dataList);

}
