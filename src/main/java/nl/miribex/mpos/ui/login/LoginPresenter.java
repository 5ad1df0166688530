/*
 * Drives the login screen, from the startup checks through sign-in to handing off to the main
 * screen. onResume subscribes to view events and bus events and starts an app version check. If no
 * newer app exists, a server version check follows. Depending on the answers, login then continues
 * with the stored pin, or an auto-login offer is shown. The server's Session status decides the
 * next step: start the main screen, show a message, or show a dialog whose answer returns through
 * onDialogResult and retries the login with changed flags. pincode, mHijack, mSelectedDrawerId and
 * mAutoLoginRequestedByUser carry the context between these steps. onCreate must come before
 * onResume, and onPause undoes what onResume registered.
 */
package nl.miribex.mpos.ui.login;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;

import com.zalteto.epos.services.LoginService;
import com.zalteto.epos.services.ServicesFactory;
import com.zalteto.epos.services.data.ErrorInfo;
import com.zalteto.epos.services.data.ErrorStatus;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.Session;
import com.zalteto.epos.services.utils.RxUtils;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import hu.akarnokd.rxjava2.consumers.CompletableConsumers;
import hu.akarnokd.rxjava2.consumers.MaybeConsumers;
import hu.akarnokd.rxjava2.consumers.ObservableConsumers;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.util.Date;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.action.BTMagReaderFeature;
import nl.miribex.mpos.action.HM516MagReaderFeature;
import nl.miribex.mpos.action.LoginAction;
import nl.miribex.mpos.action.PM80BarcodeScannerFeature;
import nl.miribex.mpos.action.PM80MagneticCardReaderFeature;
import nl.miribex.mpos.action.PaymentAction;
import nl.miribex.mpos.action.SunmiPrinterFeature;
import nl.miribex.mpos.controller.SessionHelper;
import nl.miribex.mpos.data.DialogResult;
import nl.miribex.mpos.data.Event;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.eventbus.ActionEvent;
import nl.miribex.mpos.eventbus.BarcodeScanEvent;
import nl.miribex.mpos.eventbus.OrderDataUpdatedEvent;
import nl.miribex.mpos.eventbus.ResponseErrorEvent;
import nl.miribex.mpos.eventbus.SessionReceivedEvent;
import nl.miribex.mpos.ui.common.RxDialogChoice;
import nl.miribex.mpos.ui.main.MainActivity;
import nl.miribex.mpos.utils.SystemUtils;
import nl.miribex.mpos.utils.UiUtils;

import org.apache.commons.lang3.time.DateUtils;

import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.startsWith;

/**
 * As a DialogResult, the presenter receives every dialog answer in onDialogResult, routed by the
 * tag it gave to the view when showing that dialog.
 */
@Singleton
public class LoginPresenter implements DialogResult<Bundle> {
    // Tasks
    private static final String ACTION_CHECK_NEW_VERSION    = "LoginCheckVersion";
    /**
     * Every action tag here begins with "Login", the prefix onResponseErrorEvent filters on. A tag
     * without that prefix would have its errors ignored by this presenter.
     */
    private static final String ACTION_LOGIN                = "LoginLogin";
    private static final String ACTION_CANCEL_ORDER         = "LoginCancelOrder";
    private static final String ACTION_LOGOUT               = "LoginLogout";
    private static final String ACTION_DOWNLOAD_APK         = "LoginDownloadAPK";

    // Tags
    private static final String TAG_PIN_CODE                = "PinCode";
    /**
     * These keys store the pin and the auto-login flag in the saved state, so both survive a
     * restart such as rotation.
     */
    private static final String TAG_AUTO_LOGIN_REQUESTED    = "AutoLoginRequested";
    /**
     * Dialog tags come back unchanged as the tag argument of onDialogResult, where they select the
     * branch.
     */
    public static final String TAG_DIALOG_LOGIN_DOUBLE      = "DoubleLogin";
    private static final String TAG_DIALOG_AUTOLOGIN        = "AutoLogin";
    private static final String TAG_DIALOG_NEW_VERSION      = "NewVersion";

    // Requests
    private static final int REQUEST_CODE_DOWNLOAD_NEW_VERSION = 100;

    private final LoginView mView;
    /**
     * Sent with every login request. It is null until a drawer is chosen, and it is reset to null
     * when the server answers DRAWER_IN_USE.
     */
    private UUID mSelectedDrawerId;              // When multiple drawers exist

    private final Bus eventBus;
    private final ActionFactory actionFactory;
    private final ServicesFactory servicesFactory;
    private final Settings mSettings;
    /**
     * Holds the view, dialog and server-version subscriptions. onPause clears it rather than
     * disposing it, so the same container can be reused on the next resume.
     */
    private CompositeDisposable composite = new CompositeDisposable();

    private Bundle mArgs;                        // The intent bundle
    private boolean mRestarted;                  // Whether activity is restarted after onSavedState
    /**
     * Starts empty, so the isNotBlank checks that continue a login stay false until a pin has been
     * entered or restored.
     */
    private String pincode = "";
    private boolean mHijack;                     // Whether to hijack or resume the logged in user
    private boolean mAutoLoginRequestedByUser;   // Whether the user has clicked Auto logon

    /**
     * Stopping all features here means none run while the login screen is shown.
     * checkFeaturesToStart starts the enabled ones again before the next screen opens.
     */
    @Inject
    public LoginPresenter(LoginView view, Bus bus, ActionFactory af, ServicesFactory sf, Settings settings) {
        mView = view;
        this.eventBus = bus;
        this.actionFactory = af;
        this.servicesFactory = sf;
        this.mSettings = settings;
        actionFactory.stopAllFeatures();
    }

    public void onCreate(Bundle savedState, Bundle args) {
        mArgs = args;

        // A null savedState means a fresh start. A non-null one marks a restart, which makes
        // onResume skip the version check.
        if (savedState == null) {
            this.mRestarted = false;
        } else {
            // Reconstruct after state change (e.g. device rotation)
            this.mRestarted = true;
            this.pincode = savedState.getString(TAG_PIN_CODE);
            this.mAutoLoginRequestedByUser = savedState.getBoolean(TAG_AUTO_LOGIN_REQUESTED);
        }
        // Shows the server info cached in Settings; checkNewServerVersionFlow replaces it when it
        // fetches fresh info.
        mView.setServerVersionInfo(mSettings.getServerInfo());
    }

    public void onResume() {
        // Registration comes before the post, so this presenter receives the "UserLogout" event
        // too, but onActionEvent has no case for that tag and ignores it.
        eventBus.register(this);
        eventBus.post(new ActionEvent("UserLogout"));

        // Handle clicks from the view
        ObservableConsumers.subscribeAutoDispose(mView.getEventsObservable(), composite, this::handleViewEvent);

        boolean logoff = getBooleanExtra(mArgs, "Logoff");
        // The version check runs only on a fresh start that is not a logoff. For example, after
        // rotation (mRestarted true) or with the "Logoff" extra set, checkNewVersion is false.
        boolean checkNewVersion = !logoff && !mRestarted;

        Completable startup = mView.showStartupUI(checkNewVersion);
        // Both the logoff message and the version check wait until the view's startup animation
        // completes. A failure is reported as a response error through handleRxError.
        CompletableConsumers.subscribeAutoDispose(startup, composite, () -> {
            if (logoff) {
                String msg = getStringExtra(mArgs, "Msg");
                if (isNotBlank(msg)) {
                    mView.showMessageDialog(msg);
                }
            }
            if (checkNewVersion) {
                checkNewAppVersion();
            }
        }, throwable -> handleRxError("Check app version", throwable));

        boolean isCameraEnabled = mSettings.getBoolean(Settings.Meta.CAMERA_ENABLED);
        mView.setCameraScanButtonVisibility(isCameraEnabled);
    }

    /**
     * Unregistering stops bus events while paused. Clearing the composite also drops any pending
     * server-version flow, so its login continuation does not run.
     */
    public void onPause() {
        eventBus.unregister(this);
        composite.clear();
    }

    public void onSaveState(Bundle saveState) {
        // Saves the pin currently shown in the view rather than the field, so digits typed but not
        // yet sent survive a restart.
        saveState.putString(TAG_PIN_CODE, mView.getPincode());
        saveState.putBoolean(TAG_AUTO_LOGIN_REQUESTED, mAutoLoginRequestedByUser);
    }

    /**
     * Handles only REQUEST_CODE_DOWNLOAD_NEW_VERSION. downloadNewVersion also calls it directly
     * with granted true when storage permission is already held. A granted request starts the
     * async APK download, whose completion arrives in onActionEvent as ACTION_DOWNLOAD_APK. A
     * denial exits the app.
     */
    public void onRequestPermissions(int requestCode, boolean granted) {
        if (requestCode == REQUEST_CODE_DOWNLOAD_NEW_VERSION) {
            if (granted) {
                actionFactory.get(LoginAction.class).downloadNewAppVersion()
                        .setErrorStatus(ErrorStatus.WARNING)
                        .setTag(ACTION_DOWNLOAD_APK)
                        .execAsync();
                mView.showProgressBar(true);
            } else {
                UiUtils.exitApplication(this.mView.getActivity());
            }
        }
    }

    @Subscribe
    public void onActionEvent(ActionEvent ev) {
        String tag = ev.tag();
        switch (tag) {
            case ACTION_CHECK_NEW_VERSION :
                Bundle params = ev.extras();
                // Missing version strings default to "0" and are used only as dialog text. The
                // decision rests on the HasNewVersion flag.
                String currentInstalledVersion = params.getString("CurrentVersion", "0");
                String offeredNewVersion = params.getString("OfferedVersion", "0");
                boolean hasNewerVersion = params.getBoolean("HasNewVersion");
                // In debug mode the user confirms the upgrade. Otherwise the download starts
                // straight away, and the login does not continue in this path. With no newer app,
                // the server version check runs next.
                if (hasNewerVersion) {
                    // Only ask for confirmation in debug mode
                    if (mSettings.getBoolean(Settings.Meta.DEBUG_MODE)) {
                        mView.showConfirmAppUpgradeVersion(TAG_DIALOG_NEW_VERSION,currentInstalledVersion, offeredNewVersion);
                    } else {
                        downloadNewVersion();
                    }
                } else {
                    checkNewServerVersionFlow();
                }
                break;

            case ACTION_DOWNLOAD_APK :
                mView.showProgressBar(false);
                // Below API 24 a plain file Uri is handed to the installer. From API 24 on, the
                // platform rejects file Uris shared with other apps, so a FileProvider content Uri
                // with a read grant is used. Its authority must match a FileProvider declared for
                // the app.
                if (Build.VERSION.SDK_INT < 24) {
                    Uri uri = Uri.fromFile(SystemUtils.getApkFile());
                    Intent promptInstall = new Intent(Intent.ACTION_VIEW);
                    promptInstall.setDataAndType(uri, "application/vnd.android.package-archive");
                    promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mView.getActivity().startActivity(promptInstall);
                } else {
                    File file = SystemUtils.getApkFile();
                    Uri uri = FileProvider.getUriForFile(mView.getActivity(), "nl.miribex.mpos.fileprovider", file);
                    Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    mView.getActivity().startActivity(intent);
                }
                break;
        }
    }

    /**
     * Arrives after the cancelPayment started in the PAYMENT_ACTIVE case. If the payment had
     * already started, the main screen opens in active-payment mode with that order. Otherwise it
     * opens in active-order mode.
     */
    @Subscribe
    public void onOrderDataUpdatedEvent(OrderDataUpdatedEvent ev) {
        String tag = ev.getTag();
        switch (tag) {
            case ACTION_CANCEL_ORDER :
                if (ev.getOrderData().isPaymentStarted()) {
                    startup(MainActivity.STARTUP_ACTIVE_PAYMENT, ev.getOrderData());
                } else {
                    startup(MainActivity.STARTUP_ACTIVE_ORDER, null);
                }
                break;
        }
    }

    @Subscribe
    public void onSessionReceivedEvent(SessionReceivedEvent event) {
        Session session = event.getSession();
        // A logged-in session is stored and the saved auto-login code is blanked. A later
        // auto-login dialog answer would then read a blank code from Settings.
        if (session.hasLoggedIn()) {
            // Save the session.
            SessionHelper.INSTANCE.setValue(session);
            // If autologin was active, reset it
            if (isNotBlank(mSettings.getString(Settings.Meta.AUTO_LOGIN_CODE))) {
                mSettings.setString(Settings.Meta.AUTO_LOGIN_CODE, "");
            }
        }
        switch (session.status()) {
            case LOGIN_SUCCESS: {
                startup(MainActivity.STARTUP_NORMAL_FLOW, null);
                break;
            }
            case ALREADY_LOGGED_IN: {
                // A positive answer to this dialog reaches moveLoginSessionToCurrent, which
                // repeats the login with hijack set to true.
                mView.showConfirmAlreadyLoggedIn(TAG_DIALOG_LOGIN_DOUBLE);
                break;
            }
            case TOO_MANY_SESSIONS: {
                mView.showMessage(R.string.msg_too_many_pos_sessions);
                break;
            }
            case DEVICE_NOT_REGISTERED: {
                mView.showMessage(R.string.msg_device_not_registered);
                break;
            }
            case DRAWER_IN_USE: {
                // The drawer is forgotten, so the next PIN asks for one again.
                mSelectedDrawerId = null;
                mView.showMessage(R.string.msg_drawer_in_use);
                break;
            }
            case DRAWER_NEEDED: {
                // Let the user select a drawer
                boolean isAutoLogin = mSettings.getBoolean(Settings.Meta.AUTO_LOGIN_ENABLED);
                // The dialog gets the last pin. The chosen drawer returns through
                // startLoginAction(UUID), which stores it and logs in again.
                mView.showSelectDrawerDialog(pincode, isAutoLogin);
                break;
            }
            case SESSION_ACTIVE: {
                startup(MainActivity.STARTUP_ACTIVE_ORDER, null);
                break;
            }
            case PAYMENT_ACTIVE: {
                // Features start before the cancel request. The flow then continues in
                // onOrderDataUpdatedEvent under ACTION_CANCEL_ORDER.
                checkFeaturesToStart();
                actionFactory.get(PaymentAction.class).cancelPayment(session.activeOrderId())
                        .setTag(ACTION_CANCEL_ORDER)
                        .setErrorStatus(ErrorStatus.WARNING).execAsync();
                break;
            }
            case AUTO_LOGIN_NOT_ALLOWED : {
                // Resetting the flag means later retries from dialogs or drawer selection send
                // autoLogin false.
                mAutoLoginRequestedByUser = false;
                mView.showSnackbar(R.string.msg_auto_login_not_allowed, null);
                break;
            }
        }
        // Runs after every status, including any not listed in the switch.
        mView.clear();
    }

    @Subscribe
    public void onResponseErrorEvent(ResponseErrorEvent ev) {
        // Only errors from actions tagged with the "Login" prefix are handled; other screens'
        // errors pass through. A non-zero messageResId takes precedence over the plain message
        // text.
        if (startsWith(ev.tag(), "Login")) {
            final boolean isDebug = mSettings.getBoolean(Settings.Meta.DEBUG_MODE);
            ErrorInfo errorInfo = ev.errorInfo();
            switch (ev.errorInfo().errorStatus()) {
                case INFO:
                    String msg;
                    if (errorInfo.messageResId() != 0) {
                        msg = mView.getString(errorInfo.messageResId());
                    } else {
                        msg = errorInfo.message();
                    }
                    UiUtils.showToast(mView.getActivity(), msg);
                    break;

                // These three levels share one snackbar. Any other status shows nothing, but it
                // still resets the progress bar and clears the view below.
                case WARNING:
                case ERROR:
                case CRITICAL:
                    if (errorInfo.messageResId() != 0) {
                        msg = mView.getString(errorInfo.messageResId());
                    } else {
                        msg = errorInfo.message();
                    }
                    mView.showSnackbar(msg, new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            // When the error asks to clear the activity stack, any dismissal other
                            // than through the snackbar's action logs out synchronously. Outside
                            // debug mode no action is offered, so every dismissal, for example a
                            // timeout, leads to logout.
                            if (ev.isClearActivityStack()) {
                                if (event != DISMISS_EVENT_ACTION) {
                                    // Dismissed without the action, perform logout.
                                    actionFactory.get(LoginAction.class).logout(false, false, null)
                                            .setTag(ACTION_LOGOUT).exec();
                                }
                            }
                        }
                    }, isDebug ? mView.getString(R.string.common_msg_details) : null,
                       isDebug ? view -> mView.showResponseDetailsDialog(ev) : null, 0);
                    break;
            }
            // Hides the progress bar that onRequestPermissions showed when the download started.
            if (ACTION_DOWNLOAD_APK.equals(ev.tag())) {
                mView.showProgressBar(false);
            }
            mView.clear();

        }
    }

    @Subscribe
    public void onBarcodeScanEvent(BarcodeScanEvent ev) {
        // Only a successful scan (status 0) of type "KEYDOWN" counts as a pin. It goes through
        // loginWithTag, so the version checks run before the login.
        if ((ev.status == 0) && "KEYDOWN".equals(ev.barcodeType)) {
            String pinCode = ev.barcodeValue;
            if (pinCode != null) {
                loginWithTag(pinCode);
            }
        }
    }

    @Override
    public void onDialogResult(String tag, int action, Bundle data) {
        if (action == DialogInterface.BUTTON_NEGATIVE) {
            switch (tag) {
                case TAG_DIALOG_NEW_VERSION:
                    // In production, declining the upgrade exits the app. In debug mode the login
                    // continues directly with the stored pin, and the server version check is
                    // skipped.
                    if (!mSettings.getBoolean(Settings.Meta.DEBUG_MODE)) {
                        // Exit the application if in production
                        UiUtils.exitApplication(mView.getActivity());
                    } else {
                        if (isNotBlank(this.pincode)) {
                            startLoginAction(pincode, mAutoLoginRequestedByUser, mHijack, false);
                        }
                    }
                    break;
            }
        } else if (action == DialogInterface.BUTTON_POSITIVE) {
            switch (tag) {
                case TAG_DIALOG_LOGIN_DOUBLE :
                    // Hijack the other users session and go to the next screen. Set active screen
                    moveLoginSessionToCurrent();
                    break;
                case TAG_DIALOG_AUTOLOGIN :
                    // User has clicked AutoLogin
                    mAutoLoginRequestedByUser = true;
                    // Logs in with the code saved in Settings, with autoLogin true and the current
                    // hijack flag.
                    String pincode = mSettings.getString(Settings.Meta.AUTO_LOGIN_CODE);
                    startLoginAction(pincode, true, mHijack, false);
                    break;
                case TAG_DIALOG_NEW_VERSION:
                    downloadNewVersion();
                    break;
            }
        }
    }

    /**
     * Called with the drawer chosen in the drawer dialog. The id is kept for later login attempts
     * until the server answers that the drawer is in use, and hijack is reset to false.
     */
    public void startLoginAction(UUID selectedId) {
        this.mSelectedDrawerId = selectedId;
        // Reuses the pin from the attempt that produced DRAWER_NEEDED.
        startLoginAction(pincode, mAutoLoginRequestedByUser, false, false);
    }

    /**
     * Passes checkNewVersion true, so the pin is only stored and the version checks run first. The
     * login then comes from the continuation at the end of the server flow. For example: a pin is
     * scanned, no app update is found, and the server check finishes, so startLoginAction(pin,
     * false, mHijack, false) sends the request.
     */
    public void loginWithTag(String pin) {
        startLoginAction(pin, false, false, true);
    }

    /**
     * Each setting is checked independently, so any combination of the five features can start.
     */
    private void checkFeaturesToStart() {
        // Start any required features
        if (mSettings.getBoolean(Settings.Meta.LOYALTY_BT_ENABLED)) {
            // Start the magnetic card Reader Feature
            actionFactory.startFeature(BTMagReaderFeature.class);
        }
        if (mSettings.getBoolean(Settings.Meta.PM80_MAGNETIC_READER_ENABLED)) {
            actionFactory.startFeature(PM80MagneticCardReaderFeature.class);
        }
        if (mSettings.getBoolean(Settings.Meta.PM80_BARCODE_SCANNER_ENABLED)) {
            actionFactory.startFeature(PM80BarcodeScannerFeature.class);
        }
        if (mSettings.getBoolean(Settings.Meta.SUNMI_PRINTER_ENABLED)) {
            actionFactory.startFeature(SunmiPrinterFeature.class);
        }
        if (mSettings.getBoolean(Settings.Meta.HM516_MAGNETIC_READER_ENABLED)) {
            actionFactory.startFeature(HM516MagReaderFeature.class);
        }

    }

    /**
     * The answer arrives in onActionEvent under ACTION_CHECK_NEW_VERSION. It reports failures as
     * warnings.
     */
    private void checkNewAppVersion() {
        // Check for a new Application version
        String current = mSettings.getVersionName();
        actionFactory.get(LoginAction.class).checkNewAppVersion(current)
                .setTag(ACTION_CHECK_NEW_VERSION)
                .setErrorStatus(ErrorStatus.WARNING).execAsync();
    }


    private void checkNewServerVersionFlow() {
        // SERVER_UPDATE_DELAY holds either 0 or a postpone-until time in epoch milliseconds. With
        // 0 the server is asked. With a past time the delay is reset and the server is asked. With
        // a future time, such as tomorrow after a NEGATIVE answer, the Maybe completes empty.
        Maybe<RxDialogChoice> updateFlow = Maybe.just(mSettings.getLong(Settings.Meta.SERVER_UPDATE_DELAY))
                .filter(updateDelay -> {
                    if (updateDelay == 0) return true;
                    long now = new Date().getTime();
                    if (updateDelay < now) {
                        // Delay has expired. Reset the delay and ask the question again
                        mSettings.setLong(Settings.Meta.SERVER_UPDATE_DELAY, 0L);
                        return true;
                    }
                    return false;
                })
                .flatMap(__ -> servicesFactory.obtain(LoginService.class)
                            .map(loginService -> loginService.getServerVersion(mSettings.getVersionName()))
                            .compose(RxUtils.applyMaybeSchedulers()))
                .doOnSuccess(versionInfo -> {
                    mSettings.setServerInfo(versionInfo);
                    mView.setServerVersionInfo(versionInfo);
                })
                .filter(versionInfo -> versionInfo.serverUpdateAvailable)
                .flatMap(__ -> mView.showConfirmServerUpgradeDialog())
                .doOnEvent((choice, error) -> {
                    if (choice != null) {
                        mSettings.setBoolean(Settings.Meta.SERVER_UPDATE_AVAILABLE, true);
                    }
                    if (choice == RxDialogChoice.NEGATIVE) {
                        // Postpone to upgrade till tomorrow
                        long tomorrow = DateUtils.addDays(new Date(), 1).getTime();
                        mSettings.setLong(Settings.Meta.SERVER_UPDATE_DELAY, tomorrow);
                    }
                    // Continue auto-login if needed
                    if (isNotBlank(pincode)) {
                        startLoginAction(pincode, false, mHijack, false);
                    } else if (mSettings.getBoolean(Settings.Meta.AUTO_LOGIN_ENABLED)) {
                        mView.showConfirmAutoLogon(TAG_DIALOG_AUTOLOGIN);
                    }
                });

        // The error consumer swallows failures, so a server error never reaches the error
        // snackbar. The login continuation has already run in doOnEvent.
        MaybeConsumers.subscribeAutoDispose(updateFlow,composite, choice -> {},
                throwable -> { /* Server errors are silently ignored */});
    }

    private void downloadNewVersion() {
        final AppCompatActivity ctx = mView.getActivity();
        // On API 25, or on API 26 and later without the install-packages permission, a notice is
        // shown first. Storage permission is requested only after the user dismisses it.
        // canRequestPackageInstalls is only reached on 26 and later because of the SDK check.
        if ((Build.VERSION.SDK_INT == 25) || (Build.VERSION.SDK_INT >= 26
                && !ctx.getPackageManager().canRequestPackageInstalls())) {
            // Notify the user about the missing Install-Applications permissions
            MaybeConsumers.subscribeAutoDispose(mView.showMissingPermisionMessage(),
                    composite, choice -> {
                        // Continue with storage access permission request
                        if (requestStorageAccessPermission()) {
                            this.onRequestPermissions(REQUEST_CODE_DOWNLOAD_NEW_VERSION, true);
                        } else if (ActivityCompat.shouldShowRequestPermissionRationale(mView.getActivity(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            UiUtils.exitApplication(mView.getActivity());
                        }
            });
        } else {
            // Grant storage access permission
            if (requestStorageAccessPermission()) {
                // Skip request. Go straight to download
                this.onRequestPermissions(REQUEST_CODE_DOWNLOAD_NEW_VERSION,true);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(mView.getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // requestStorageAccessPermission has already shown the denial message when a
                // rationale applies, so the app exits after that message. In the remaining case a
                // system request is pending under REQUEST_CODE_DOWNLOAD_NEW_VERSION.
                UiUtils.exitApplication(mView.getActivity());
            }
        }
    }

    /*** START TOOLS ***/

    private boolean getBooleanExtra(Bundle args, String key) {
        // A null args bundle counts as false.
        return args != null && args.getBoolean(key, false);
    }

    private String getStringExtra(Bundle args, String key) {
        // A null bundle yields null, which isNotBlank treats as blank.
        return args != null ? args.getString(key) : null;
    }

    private void handleRxError(String source, Throwable e) {
        eventBus.post(new ResponseErrorEvent(source, "Login", e));
    }

    /**
     * Unlike loginWithTag, this sends the login directly without a version check.
     */
    private void moveLoginSessionToCurrent() {
        // Move the existing login session to the current device.
        startLoginAction(pincode, mAutoLoginRequestedByUser, true, false);
    }

    /**
     * Returns true only when the permission is already held. Both other branches return false: one
     * shows the denial message, the other opens the system request.
     */
    private boolean requestStorageAccessPermission() {
        AppCompatActivity ctx = this.mView.getActivity();
        if (ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(ctx,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                mView.showMessage(R.string.msg_storage_permission_denied);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(ctx,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_CODE_DOWNLOAD_NEW_VERSION);
            }
        } else {
            return true;
        }
        return false;
    }

    private void startLoginAction(String pincode, boolean autoLogin, boolean hijack, boolean checkNewVersion) {
        // The pin and hijack flag are stored before anything else, because the dialog and
        // server-flow continuations later read these fields. autoLogin is not stored.
        this.pincode = pincode;
        this.mHijack = hijack;
        if (checkNewVersion) {
            checkNewAppVersion();
        } else if (!actionFactory.hasRunningTask(ACTION_LOGIN)) {
            actionFactory.get(LoginAction.class).login(pincode, mSelectedDrawerId, mHijack, autoLogin)
                    .setErrorStatus(ErrorStatus.WARNING)
                    .setTag(ACTION_LOGIN)
                    .execAsync();
        }
    }

    private void handleViewEvent(Event event) {
        // event.tap selects the handling. With value 1, the settings key opens settings with
        // false. With value 2, it passes SERVER_UPDATE_AVAILABLE, which becomes true once a
        // server-upgrade dialog has been answered.
        switch (event.tap) {
            case 1:
                switch(event.id) {
                    case R.id.action_login:
                    case R.id.calc_key_login:
                        // The view sends the entered pin as event.data. It is routed through the
                        // version check before the login is sent.
                        startLoginAction((String) event.data, false, false, true);
                        break;
                    case R.id.calc_key_settings:
                        mView.showSettingsScreen(false);
                        break;
                    case R.id.action_camera_scan:
                        mView.showCameraScanScreen();
                        break;
                }
                break;

            case 2:
                switch (event.id) {
                    case R.id.calc_key_settings:
                        mView.showSettingsScreen(mSettings.getBoolean(Settings.Meta.SERVER_UPDATE_AVAILABLE));
                        break;
                }
                break;
        }
    }

    /**
     * Enabled features are started before the main screen opens with the given startup mode and
     * optional order.
     */
    private void startup(int resultCode, OrderData orderData) {
        checkFeaturesToStart();
        mView.showNextScreen(resultCode, orderData);
    }
}
