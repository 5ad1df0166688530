/*
 * Wraps the login activity's views: a numeric pin entry driven by an on-screen numpad, the login,
 * settings and camera-scan buttons, the startup logo animation, and the dialogs and screen changes
 * the login flow asks for. Call getEventsObservable first, because it looks up the views that
 * clear, showStartupUI and updateLoginBtnVisibility use. Its Observable attaches the listeners
 * when subscribed. It turns key presses and clicks into Event values that carry an action id, a
 * tap kind and, for login, the current pin. Digit, backspace and clear keys edit the pin locally
 * and only refresh the login button; they emit nothing.
 */
package nl.miribex.mpos.ui.login;

import android.content.Intent;
import android.content.res.Configuration;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.ServerVersionInfo;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

import nl.miribex.mpos.R;
import nl.miribex.mpos.data.Event;
import nl.miribex.mpos.ui.ActivityView;
import nl.miribex.mpos.ui.OnActionClickListener;
import nl.miribex.mpos.ui.common.ConfirmDialog;
import nl.miribex.mpos.ui.common.ConfirmRxDialog;
import nl.miribex.mpos.ui.common.MessageDialog;
import nl.miribex.mpos.ui.common.NumpadView;
import nl.miribex.mpos.ui.common.RxDialogChoice;
import nl.miribex.mpos.ui.main.MainActivity;
import nl.miribex.mpos.ui.scan.CameraScanActivity;
import nl.miribex.mpos.ui.settings.SettingsActivity;
import nl.miribex.mpos.utils.OnClickHandler;
import nl.miribex.mpos.utils.UiUtils;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("WeakerAccess")
public class LoginView extends ActivityView {

    private ImageView       mLogoImage;
    TextInputEditText mPincodeEdit;
    private NumpadView      mPincodeView;
    private ImageButton     mCameraScanView;
    private TextView        mSettingsView;
    private Button          mLoginView;
    private TextInputLayout mInputLayout;

    public LoginView(AppCompatActivity activity) {
        super(activity);
    }

    /**
     * Empties the pin, which hides both the login button and the password visibility toggle
     * because the pin is now empty.
     */
    public void clear() {
        mPincodeEdit.setText("");
        updateLoginBtnVisibility();
    }

    /**
     * Looks up every view at call time, so the fields are set before anything subscribes. The
     * listeners are installed only on subscription, and a later subscription replaces them, so
     * only the latest subscriber receives events.
     */
    public Observable<Event<?>> getEventsObservable() {
        mLogoImage = getActivity().findViewById(R.id.login_footage);
        mCameraScanView = getActivity().findViewById(R.id.camera_button);
        mPincodeEdit = getActivity().findViewById(R.id.login_edit_pincode);
        // TYPE_NULL keeps the soft keyboard from editing the field, so digits arrive only through
        // the numpad handler below.
        mPincodeEdit.setInputType(InputType.TYPE_NULL);
        // Shows every character as a bullet; see MyPasswordTransformationMethod.
        mPincodeEdit.setTransformationMethod(new MyPasswordTransformationMethod());
        mInputLayout = getActivity().findViewById(R.id.input_layout);
        mSettingsView = getActivity().findViewById(R.id.settings_button);
        mLoginView = getActivity().findViewById(R.id.login_button);
        mPincodeView = getActivity().findViewById(R.id.login_pin_calculator);
        mPincodeView.setLoginPinCodeMode();

        return Observable.create(emitter -> {
            mPincodeView.setOnClickHandler(new OnClickHandler() {
                @Override
                public boolean onActionClick(int actionId, int position, int tap, Object tag) {
                    // Only short taps are handled. Long taps and unlisted ids fall through to
                    // return false, which reports the key as not handled.
                    if (tap == OnActionClickListener.SHORT_TAP) {
                        switch (actionId) {
                            case R.id.calc_key_back: {
                                // Backspace drops the last digit, so "1234" becomes "123". On an
                                // empty pin it changes nothing but still refreshes the button.
                                String pin = getPincode();
                                int len = pin.length();
                                if (len > 0) {
                                    mPincodeEdit.setText(pin.substring(0, len - 1));
                                }
                                updateLoginBtnVisibility();
                                return true;
                            }

                            case R.id.calc_key_clear:
                                clear();
                                return true;

                            case R.id.calc_key_1:
                            case R.id.calc_key_2:
                            case R.id.calc_key_3:
                            case R.id.calc_key_4:
                            case R.id.calc_key_5:
                            case R.id.calc_key_6:
                            case R.id.calc_key_7:
                            case R.id.calc_key_8:
                            case R.id.calc_key_9:
                            case R.id.calc_key_0:
                                // The key's tag holds the digit text to append, so tag "7" turns
                                // "12" into "127".
                                mPincodeEdit.append((String) tag);
                                updateLoginBtnVisibility();
                                return true;

                            case R.id.calc_key_login:
                            case R.id.calc_key_settings:
                                // Numpad login and settings keys send their own key id and the tap
                                // kind, together with the pin, so the subscriber tells them apart
                                // by id.
                                emitter.onNext(new Event<>(actionId, tap, UiUtils.toStr(mPincodeEdit)));
                                return true;

                            default:
                        }
                    }
                    return false;
                }
            });

            mPincodeEdit.setOnEditorActionListener((v, actionId, event) -> {
                // Fires on the keyboard Done action or on an Enter key press. The event goes out
                // as R.id.action_login, not as the numpad's login id.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                    event.getAction() == KeyEvent.ACTION_DOWN && event.getUnicodeChar() == '\n') {
                    emitter.onNext(new Event<>(R.id.action_login, 1, UiUtils.toStr(mPincodeEdit)));
                    return true;
                }
                return false;
            });
            // A normal click on the settings button sends tap kind 1 and a long click sends tap
            // kind 2, both with no pin. Returning true consumes the long click, so no click
            // follows it.
            mSettingsView.setOnClickListener(v -> emitter.onNext(new Event<>(R.id.calc_key_settings, 1, null)));
            mSettingsView.setOnLongClickListener(v -> {
                emitter.onNext(new Event<>(R.id.calc_key_settings, 2, null));
                return true;
            });
            // The login button sends the same id as the numpad login key, with tap kind 1 and the
            // pin.
            mLoginView.setOnClickListener(v -> emitter.onNext(new Event<>(R.id.calc_key_login, 1, UiUtils.toStr(mPincodeEdit))));
            mCameraScanView.setOnClickListener(v -> emitter.onNext(new Event<>(R.id.action_camera_scan, 1, null)));
        });
    }

    public String getPincode() {
        Editable edit = mPincodeEdit.getText();
        // Returns "" when the field has no text, so callers can take its length without a null
        // check.
        return edit != null ? edit.toString() : "";
    }

    public void setCameraScanButtonVisibility(boolean isVisible) {
        // Does nothing until getEventsObservable has found the button. GONE also frees the
        // button's layout space.
        if (mCameraScanView != null) {
            mCameraScanView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    public void setServerVersionInfo(ServerVersionInfo info) {
        // A null info leaves both labels as they are. Otherwise each label is shown with its value
        // when that value is non-empty, and hidden when it is empty or null, independently of the
        // other.
        if (info != null) {
            TextView serverVersionView = getActivity().findViewById(R.id.server_version);
            TextView licenseKeyView = getActivity().findViewById(R.id.license_key);
            if (StringUtils.isNotEmpty(info.serverVersion)) {
                serverVersionView.setText(info.serverVersion);
                serverVersionView.setVisibility(View.VISIBLE);
            } else {
                serverVersionView.setVisibility(View.GONE);
            }
            if (StringUtils.isNotEmpty(info.licenseKey)) {
                licenseKeyView.setText(info.licenseKey);
                licenseKeyView.setVisibility(View.VISIBLE);
            } else {
                licenseKeyView.setVisibility(View.GONE);
            }
        }
    }

    public void showCameraScanScreen() {
        AppCompatActivity activity = getActivity();
        Intent i = new Intent(activity, CameraScanActivity.class);
        // "Caller" carries the launching activity's class name, and request code 1001 identifies
        // the scan result when it returns to the activity.
        i.putExtra("Caller", activity.getClass().getName());
        activity.startActivityForResult(i, 1001);
    }

    public void showConfirmAlreadyLoggedIn(String tag) {
        String title = getString(R.string.login_hijack_session_title);
        String msg = getString(R.string.login_hijack_session_msg);
        // The three confirm dialogs here share one shape: title and message come from resources,
        // the third argument is null, and each is shown under the tag the caller supplies.
        DialogFragment dlg = ConfirmDialog.newInstance(title, msg, null);
        dlg.show(getActivity().getSupportFragmentManager(), tag);
    }

    public void showConfirmAutoLogon(String tag) {
        String title = getString(R.string.login_autologin_title);
        String msg = getString(R.string.login_autologin_msg);
        DialogFragment dlg = ConfirmDialog.newInstance(title, msg, null);
        dlg.show(getActivity().getSupportFragmentManager(), tag);
    }

    public void showConfirmAppUpgradeVersion(String tag, String currentVersion, String newVersion) {
        String title = getString(R.string.login_new_version_title);
        String vt = getString(R.string.login_new_version_msg);
        // The message resource is a format string filled with the current version and then the new
        // one, in that order.
        String msg = String.format(vt, currentVersion, newVersion);
        DialogFragment dlg = ConfirmDialog.newInstance(title, msg, null);
        dlg.show(getActivity().getSupportFragmentManager(), tag);
    }

    /**
     * Emits the user's choice as a Maybe; the negative button is labelled as postponing the
     * upgrade.
     */
    public Maybe<RxDialogChoice> showConfirmServerUpgradeDialog() {
        return new ConfirmRxDialog(getActivity(), R.string.login_server_upgrade_available)
            .title(R.string.login_server_upgrade_title)
            .negativeButton(R.string.login_server_upgrade_postpone)
            .show();
    }

    public Maybe<RxDialogChoice> showMissingPermisionMessage() {
        return new ConfirmRxDialog(getActivity(), R.string.login_missing_permission_msg)
              .title(R.string.login_missing_permission_title)
              .show();
    }

    public void showSelectDrawerDialog(String pinCode, boolean autoLogon) {
        // The picker loads drawers for this pin and auto-logon flag itself. No target fragment is
        // set here, so the hosting activity must implement SelectDrawerDialog.Callbacks or the
        // dialog throws on attach.
        DialogFragment dlg = SelectDrawerDialog.getInstance(pinCode, autoLogon);
        dlg.show(getActivity().getSupportFragmentManager(), "SelectDrawerDialog");
    }

    @Override
    public void showMessage(int resId) {
        super.showMessage(resId);
    }

    public void showMessageDialog(String msg) {
        DialogFragment dlg = MessageDialog.newInstance(msg);
        dlg.show(getActivity().getSupportFragmentManager(), "MessageDialog");
    }

    public void showNextScreen(int requestCode, OrderData orderData) {
        Intent i = new Intent(getActivity(), MainActivity.class);
        // Passes the request code and the order to MainActivity, then finishes the login activity
        // so going back does not return to the pin screen.
        i.putExtra(MainActivity.TAG_STARTUP_CODE, requestCode);
        i.putExtra(MainActivity.TAG_STARTUP_ORDER, orderData);
        getActivity().startActivity(i);
        getActivity().finish();
    }

    public void showSettingsScreen(boolean showServerUpdate) {
        AppCompatActivity activity = getActivity();
        Intent i = new Intent(activity, SettingsActivity.class);
        i.putExtra("Caller", activity.getClass().getName());
        // "ServerUpdate" tells the settings screen whether to show the server update; the login
        // activity is finished here as well.
        i.putExtra("ServerUpdate", showServerUpdate);
        activity.startActivity(i);
        activity.finish();
    }

    /**
     * Builds the startup layout for the current display orientation. With animation, the logo
     * fades in over 500 ms after a 100 ms delay. Portrait and landscape then show the pin field
     * and the numpad and complete 500 ms later. Square scales the logo 1.5x, shows only the numpad
     * and completes at the animation's end. Undefined starts no animation. Without animation the
     * same layout is set at once, and the login button is refreshed before completing.
     */
    public Completable showStartupUI(boolean useAnimation) {
        return Completable.create(emitter -> {
            final int orientation = getDisplayOrientation();

            if (useAnimation) {
                // The animation is set up synchronously on the subscribing thread, when this is
                // subscribed just below.
                Completable source = Completable.fromRunnable(() -> {
                    // The logo starts fully transparent, so the fade-in begins from nothing.
                    mLogoImage.setAlpha(0.0f);
                    switch (orientation) {
                        case Configuration.ORIENTATION_PORTRAIT:
                        case Configuration.ORIENTATION_LANDSCAPE:
                            mLogoImage.animate()
                                    .alpha(1.0F)
                                    .setDuration(500)
                                    .setStartDelay(100)
                                    .withEndAction(() -> {
                                        mPincodeEdit.setVisibility(View.VISIBLE);
                                        mPincodeView.setVisibility(View.VISIBLE);
                                        // Maybe.empty().delay completes after 500 ms on RxJava's
                                        // computation scheduler by default, so onComplete is
                                        // signalled from that thread, not from the UI thread.
                                        Maybe.empty().delay(500, TimeUnit.MILLISECONDS)
                                            .doOnComplete(emitter::onComplete)
                                            .subscribe();
                                    });
                            break;
                        case Configuration.ORIENTATION_UNDEFINED:
                            break;

                        case Configuration.ORIENTATION_SQUARE:
                            mLogoImage.animate()
                                    .scaleX(1.5F)
                                    .scaleY(1.5F)
                                    .alpha(1.0F)
                                    .setDuration(500)
                                    .setStartDelay(100)
                                    .withEndAction(() -> {
                                        mPincodeView.setVisibility(View.VISIBLE);
                                        emitter.onComplete();
                                    });
                            break;

                        default:
                            break;
                    }
                });
                source.subscribe();
            } else {
                // Without animation the logo appears at full opacity at once instead of fading in.
                mLogoImage.setAlpha(1.0f);
                switch (orientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                    case Configuration.ORIENTATION_LANDSCAPE:
                        mPincodeEdit.setVisibility(View.VISIBLE);
                        mPincodeView.setVisibility(View.VISIBLE);
                        break;

                    case Configuration.ORIENTATION_UNDEFINED:
                        break;

                    case Configuration.ORIENTATION_SQUARE:
                        mLogoImage.setScaleX(1.5f);
                        mLogoImage.setScaleY(1.5f);
                        mPincodeView.setVisibility(View.VISIBLE);
                        break;

                    default:
                        break;
                }
                updateLoginBtnVisibility();
                emitter.onComplete();
            }
        });
    }

    final void updateLoginBtnVisibility() {
        // The login button and password toggle are shown only while the pin has at least one
        // digit: "" hides both and "5" shows both.
        boolean isVisible = getPincode().length() > 0;
        mLoginView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        mInputLayout.setPasswordVisibilityToggleEnabled(isVisible);
    }

    /**
     * Displays every character as a bullet while the field keeps the real text.
     */
    private static class MyPasswordTransformationMethod extends PasswordTransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new PasswordCharSequence(source);
        }

        private static char DOT = '\u2022';

        private static class PasswordCharSequence implements CharSequence {
            private CharSequence mSource;
            public PasswordCharSequence(CharSequence source) {
                mSource = source; // Store char sequence
            }
            public char charAt(int index) {
                // Every position reads as the bullet whatever the source character, so "1234" is
                // drawn as four bullets.
                return DOT;
            }
            public int length() {
                // The length matches the real text, so cursor positions and layout stay aligned
                // with it.
                return mSource.length(); // Return default
            }
            public CharSequence subSequence(int start, int end) {
                // Sub-ranges stay masked, so a subsequence shows no part of the pin either.
                return new PasswordCharSequence(mSource.subSequence(start, end)); // Masked sub-range
            }
        }
    }


}
