/*
 * Base presenter that keeps the ActivityView it drives and reads String values from a Bundle.
 */
package nl.miribex.mpos.ui;

import android.os.Bundle;

public class ActivityPresenter {

    private final ActivityView view;

    public ActivityPresenter(ActivityView view) {
        this.view = view;
    }

    protected ActivityView getView() {
        return view;
    }

    protected String getString(Bundle data, String key) {
        // A missing bundle or key shows a warning toast through the view and gives an empty string
        // rather than null.
        if(data!=null&&data.containsKey(key)) {
            return data.getString(key);
        } else {
            view.showMessage("Warning! The " + key + " parameter of type String is not provided!");
            return "";
        }
    }
}
