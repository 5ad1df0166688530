/*
 * Text wizard page whose input field takes numbers: it reuses TextPageView and only overrides
 * setInputType.
 */
package nl.miribex.mpos.ui.wizard.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.InputType;

import nl.miribex.mpos.ui.wizard.model.Page;

public class NumberView extends TextPageView {
    public NumberView(Context context, Page page) {
        super(context, page);
    }

    @SuppressLint("InlinedApi")
    @Override protected void setInputType() {
        // Both branches set TYPE_CLASS_NUMBER, so every SDK level gets the same input type.
        if (Build.VERSION.SDK_INT < 11) {
            mEditTextInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            int type = InputType.TYPE_CLASS_NUMBER;
            mEditTextInput.setInputType(type);
        }
    }
}
