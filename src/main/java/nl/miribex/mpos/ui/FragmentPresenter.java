/*
 * Abstract base for fragment presenters: holds the FragmentView, the fragment's arguments and a
 * restart flag driven by lifecycle calls, and supplies typed Bundle readers. onCreate must run
 * before getArguments or isRestarted give useful values. Each get reader shows a warning toast
 * through the view and returns a default when the bundle or key is missing, while optBoolean
 * returns false silently.
 */
package nl.miribex.mpos.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.zalteto.epos.services.data.Discount;

import info.javaperformance.money.Money;
import info.javaperformance.money.MoneyFactory;

import nl.miribex.mpos.data.DialogResult;

public abstract class FragmentPresenter implements OnActionClickListener, DialogResult<Bundle> {

    /**
     * Set by onCreate when saved state is present and cleared by onPause, so it is true only up to
     * the first pause after a recreation.
     */
    private boolean mRestarted;
    protected final FragmentView mView;
    private Bundle mArguments;

    public FragmentPresenter(FragmentView view) {
        mView = view;
    }


    public void onCreate(Bundle savedInstanceState, Bundle args) {
        mArguments = args;

        if (savedInstanceState != null) {
            mRestarted = true;
        }
    }

    public void onResume() {
    }

    public void onPause() {
        mRestarted=false;
    }

    public void onSaveState(Bundle outState) {
    }

    public void onDestroy() {
        // Destroying the presenter also tears down its view.
        mView.onDestroyView();
    }

    protected void onDialogAttached(DialogFragment dlg) {
    }

    protected void onDialogDetached(DialogFragment dlg) {
    }

    public Bundle getArguments() {
        return mArguments;
    }

    public boolean isRestarted() {
        return mRestarted;
    }

    protected Money getMoney(Bundle data, String key) {
        if(data!=null&&data.containsKey(key)) {
            // The amount is stored as a string and parsed by MoneyFactory; a missing key gives
            // Money.ZERO.
            return MoneyFactory.fromString(data.getString(key));
        } else {
            mView.showMessage("Warning! The " + key + " parameter of type Money is not provided!");
            return Money.ZERO;
        }
    }

    protected boolean getBoolean(Bundle data, String key) {
            if(data!=null&&data.containsKey(key)) {
            return data.getBoolean(key);
        } else {
            mView.showMessage("Warning! The " + key + " parameter of type boolean is not provided!");
            return false;
        }
    }

    protected Discount getDiscount(Bundle data, String key) {
        if(data!=null&&data.containsKey(key)) {
            return (Discount) data.getSerializable(key);
        } else {
            mView.showMessage("Warning! The " + key + " parameter of type Discount is not provided!");
            // A missing key gives a new default Discount rather than null.
            return new Discount();
        }
    }

    protected int getInt(Bundle data, String key) {
        if(data!=null&&data.containsKey(key)) {
            return data.getInt(key);
        } else {
            mView.showMessage("Warning! The " + key + " parameter of type Integer is not provided!");
            return 0;
        }
    }

    protected <T> T getSerializable(Bundle data, String key) {
        if(data!=null&&data.containsKey(key)) {
            // Unchecked cast to the caller's type, so a mismatch surfaces as a ClassCastException
            // where the caller uses the result; unlike the other readers, missing data gives null.
            return(T)data.getSerializable(key);
        } else {
            mView.showMessage("Warning! The " + key + " parameter of type Serializable is not provided!");
            return null;
        }
    }

    protected String getString(Bundle data, String key) {
        if(data!=null&&data.containsKey(key)) {
            return data.getString(key);
        } else {
            mView.showMessage("Warning! The " + key + " parameter of type String is not provided!");
            return "";
        }
    }

    protected boolean optBoolean(Bundle data, String key) {
        // Same lookup as getBoolean but without the warning toast.
        if(data!=null&&data.containsKey(key)) {
            return data.getBoolean(key);
        } else {
            return false;
        }
    }
}
