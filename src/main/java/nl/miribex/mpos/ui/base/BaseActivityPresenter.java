/*
 * Base presenter that keeps the launch arguments and the view it drives; its lifecycle hooks are
 * empty so subclasses can override them.
 */
package nl.miribex.mpos.ui.base;

import android.os.Bundle;

public class BaseActivityPresenter {
    private final Bundle args;
    private final BaseActivityView view;

    public BaseActivityPresenter(Bundle args, BaseActivityView view) {
        this.args = args;
        this.view = view;
    }

    // Life cycle methods

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    // Argument helpers

    protected String getStringArg(String argName) {
        // Missing arguments or a missing key produce a warning through the view and yield an empty
        // string; a present key holding a non-String value still makes Bundle.getString return
        // null.
        if (args==null) {
            getView().showMessage("Warning: this activity has no arguments");
            return "";
        }
        if (!args.containsKey(argName)) {
            getView().showMessage("Warning: the argument '" + argName + "' of type String is not provided");
            return "";
        }
        return args.getString(argName);
    }

    // Protected getters

    protected BaseActivityView getView() {
        return view;
    }
}
