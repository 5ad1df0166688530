/*
 * Wraps an AppCompatActivity with helpers for the title bar, toasts, snackbars, a centred progress
 * spinner, dialogs and the keep-screen-on window flag. The constructor looks up the title and
 * subtitle views once, so the setters do nothing when the layout lacks them. The keep-screen-on
 * flag lives on the window, so onSaveInstanceState and onRestoreInstanceState must be called from
 * the owner's matching callbacks to carry it across recreation. The spinner and snackbars work on
 * the activity's content view.
 */
package nl.miribex.mpos.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalteto.epos.services.data.ErrorInfo;

import nl.miribex.mpos.R;
import nl.miribex.mpos.eventbus.ResponseErrorEvent;
import nl.miribex.mpos.ui.common.ErrorDialog;
import nl.miribex.mpos.ui.common.ResponseErrorDetailsDialog;
import nl.miribex.mpos.utils.UiUtils;

import org.apache.commons.lang3.StringUtils;

public class ActivityView {


    /**
     * Bundle key under which the keep-screen-on flag is saved and restored.
     */
    private static final String STATE_KEEP_SCREEN_ON = "KeepScreenOn";

    private final AppCompatActivity mOwnerActivity;
    private final TextView mTitle;
    private final TextView mSubtitle;
    /**
     * Read once at construction and not refreshed, so getDisplayOrientation reports the value from
     * when this view was created.
     */
    private final int      mDisplayOrientation;

    public ActivityView(AppCompatActivity owner) {
        mOwnerActivity = owner;
        mDisplayOrientation = UiUtils.getOrientation(owner);
        // Either view may be null when the layout lacks it; the title and subtitle setters check
        // for that.
        mTitle = (TextView) owner.findViewById(R.id.app_title);
        mSubtitle = (TextView) owner.findViewById(R.id.app_subtitle);
        // The title icon is shown in every orientation except portrait (1)
        if (mDisplayOrientation != 1) {
            View titleIcon = owner.findViewById(R.id.app_title_icon);
            if (titleIcon != null) {
                titleIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    public void onSaveInstanceState(Bundle outState) {

        boolean keepScreenOn;
        Window window = mOwnerActivity.getWindow();
        // Reads the live window flag rather than a cached field, so changes made directly on the
        // window are saved too.
        keepScreenOn = (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        outState.putBoolean(STATE_KEEP_SCREEN_ON, keepScreenOn);

    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // A bundle without the key gives false, which clears the flag.
        keepScreenOn(savedInstanceState.getBoolean(STATE_KEEP_SCREEN_ON));
    }

    public AppCompatActivity getActivity() {
        return mOwnerActivity;
    }

    public View getContentView() {
        return mOwnerActivity.findViewById(android.R.id.content);
    }

    public int getDisplayOrientation() {
        return mDisplayOrientation;
    }

    public Drawable getDrawable(int resId) {
        return mOwnerActivity.getResources().getDrawable(resId);
    }

    public String getString(int resId) {
        return mOwnerActivity.getString(resId);
    }
    public boolean isDialogActive(String tag) {
        // True when any fragment, not only a dialog, is registered under the tag.
        FragmentManager fm = mOwnerActivity.getSupportFragmentManager();
        return fm.findFragmentByTag(tag)!=null;
    }

    public void keepScreenOn(boolean value) {
        Window window = getActivity().getWindow();

        if (value) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void setTitle(String text) {
        if (mTitle != null) {
            mTitle.setText(text);
        }
    }

    public void setTitle(int resId) {
        if (mTitle != null) {
            mTitle.setText(resId);
        }
    }

    public void setSubtitle(String text) {
        if (mSubtitle != null) {
            // Null or empty text clears the subtitle and hides it with GONE so it takes no space;
            // any other text, even whitespace only, is shown.
            if (StringUtils.isNotEmpty(text)) {
                mSubtitle.setText(text);
                mSubtitle.setVisibility(View.VISIBLE);
            } else {
                mSubtitle.setText(null);
                mSubtitle.setVisibility(View.GONE);
            }
        }
    }

    public void showMessage(int resId) {
        Toast.makeText(mOwnerActivity,resId, Toast.LENGTH_SHORT).show();
    }

    public void showMessage(String msg) {
        Toast.makeText(mOwnerActivity,msg, Toast.LENGTH_SHORT).show();
    }

    public void showProgressBar(boolean enabled) {
        AppCompatActivity activity = getActivity();

        // The spinner is found by its id, so enabling twice adds only one and disabling with none
        // present does nothing.
        View view = activity.findViewById(R.id.fragment_progress_bar);
        if( enabled && view==null) {
            ProgressBar progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleLarge);
            progressBar.setIndeterminate(true);
            // This id is how later calls find the spinner again.
            progressBar.setId(R.id.fragment_progress_bar);

            View contentView = getContentView();
            // Only a FrameLayout content view gets the spinner, centred by gravity; otherwise
            // enabling shows nothing.
            if(contentView instanceof FrameLayout) {
                final FrameLayout content = (FrameLayout)contentView;
                content.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }

        } else if(!enabled && view!=null) {
            View contentView = getContentView();
            // Removal likewise only goes through a FrameLayout content view.
            if(contentView instanceof FrameLayout) {
                final FrameLayout content = (FrameLayout)contentView;
                content.removeView(view);
            }
        }
    }

    public void showSnackbar(int msgId, Snackbar.Callback callback) {
        String msg = mOwnerActivity.getString(msgId);
        // The short overloads use no action and the long duration.
        showSnackbar(msg,  callback,null, null, Snackbar.LENGTH_LONG);
    }

    public void showSnackbar(String msg, Snackbar.Callback callback) {
        showSnackbar(msg,  callback,null, null, Snackbar.LENGTH_LONG);
    }

    public void showSnackbar(String msg, Snackbar.Callback callback, String action, View.OnClickListener listener, int duration) {

        Snackbar snackbar = Snackbar.make(getContentView(), msg, duration);
        snackbar.addCallback(callback);
        snackbar.setAction(action, listener);

        View view = snackbar.getView();

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // When the params support margins, the snackbar is lifted 24 dp above the bottom edge,
        // converted to pixels for the screen density; otherwise it keeps its default placement.
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) lp).bottomMargin = UiUtils.convertDip2Pixels(mOwnerActivity, 24);
            view.setLayoutParams(lp);
        }
        snackbar.show();
    }

    public void showResponseDetailsDialog(ResponseErrorEvent ev) {
        final ResponseErrorDetailsDialog dlg = ResponseErrorDetailsDialog.newInstance(ev);
        dlg.show(mOwnerActivity.getSupportFragmentManager(), "ResponseDetailsDialog");
    }

    public void showErrorPopupMsg(ErrorInfo info) {

        ErrorDialog dlg = ErrorDialog.newInstance(info.textColor(),info.backgroundColor(),info.title(), info.message());
        // Any dialog already shown under the same tag is dismissed first, so a new error replaces
        // the previous popup instead of stacking on it.
        DialogFragment oldDlg = (DialogFragment) mOwnerActivity.getSupportFragmentManager().findFragmentByTag("ErrorPopupMsgDialog");
        if (oldDlg != null) { oldDlg.dismiss(); }
        dlg.show(mOwnerActivity.getSupportFragmentManager(), "ErrorPopupMsgDialog");
    }
}
