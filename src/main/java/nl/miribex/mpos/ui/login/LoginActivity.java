/*
 * Login screen that sets up its locale, theme and activity-scoped Dagger graph, then passes
 * lifecycle events to LoginPresenter. Login tags reach the presenter by three routes: NFC tags
 * caught by foreground dispatch, a camera scan result from onActivityResult, and a
 * CAMERA_SCAN_CODE extra on the launching intent. The graph must be built and injected in onCreate
 * before anything reads mSettings or mPresenter. An NFC intent is only stored when it arrives and
 * is handled in the next onResume.
 */
package nl.miribex.mpos.ui.login;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;

import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.Injector;
import nl.miribex.mpos.POSApp;
import nl.miribex.mpos.R;
import nl.miribex.mpos.controller.SessionHelper;
import nl.miribex.mpos.data.DialogResult;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.ui.common.ConfirmDialog;
import nl.miribex.mpos.utils.SystemUtils;

public class LoginActivity extends AppCompatActivity implements HasObjectGraph, SelectDrawerDialog.Callbacks {

    private final static boolean DEBUG = false;

    private ObjectGraph mActivityGraph;
    @Inject Settings mSettings;
    @Inject LoginPresenter mPresenter;

    public static final String TAG_QUIT = "QuitApp";
    public static final String TAG_MESSAGE = "Msg";
    public static final String TAG_LOGOFF = "Logoff";

    private IntentFilter[] nfcIntentFilterArray;
    private String[][] nfcTechListsArray;
    private Intent nfcLastIntent;
    private PendingIntent nfcPendingIntent;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The session locale is applied to the base context so every resource this activity loads
        // uses that language.
        super.attachBaseContext(SystemUtils.updateLocale(newBase, SessionHelper.INSTANCE.getLocale()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        POSApp app = (POSApp) getApplication();
        // The theme is set before super.onCreate and setContentView so that it is applied to the
        // window and the inflated layout.
        setTheme(app.getAppTheme().getActivityThemeId());
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // With the quit flag set, the activity finishes before any graph is built or injected, so
        // mActivityGraph and mPresenter stay null.
        if (intent.getBooleanExtra(TAG_QUIT, false)) {
            finish();
            return;
        }

        // A child graph is formed by adding LoginModule, which holds this activity, on top of the
        // application graph.
        mActivityGraph = Injector.getApplicationGraph().plus(new LoginModule(this));
        mActivityGraph.inject(this);
        // This must come after inject because it reads the injected mSettings.
        setupOrientation();
        setContentView(R.layout.activity_login_screen);
        Bundle extras = getIntent().getExtras();
        mPresenter.onCreate(savedInstanceState, extras);

        // Tag-discovery intents relaunch this same class with SINGLE_TOP, so a running instance
        // receives them through onNewIntent instead of a new activity being started.
        nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        IntentFilter intentFilter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            intentFilter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
        }
        nfcIntentFilterArray = new IntentFilter[]{intentFilter};

        // Each inner array is a separate tech list, and a tag matches if it supports every tech in
        // any one list. Single-entry lists therefore accept a tag that supports any one of these
        // six techs.
        nfcTechListsArray = new String[][]{
                new String[]{NfcA.class.getName()},
                new String[]{NfcB.class.getName()},
                new String[]{NfcF.class.getName()},
                new String[]{NfcV.class.getName()},
                new String[]{IsoDep.class.getName()},
                new String[]{Ndef.class.getName()},
        };
        nfcLastIntent = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPresenter.onResume();
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            // Dispatch is enabled only while the activity is resumed, which matches the disable
            // call in onPause. A tag stored by onNewIntent while the activity was paused is then
            // processed here.
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, nfcIntentFilterArray, nfcTechListsArray);
            handleNFCIntent();
        }
        // This reads the launching intent, which onNewIntent does not replace, so the code is
        // removed from it once it has been passed on.
        handleCameraScanIntent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPresenter.onPause();
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            // Foreground dispatch has to be turned off before the activity leaves the foreground.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The presenter writes into the same bundle that onCreate later passes back to it as
        // savedInstanceState.
        mPresenter.onSaveState(outState);
    }


    @Override
    protected void onDestroy() {
        mActivityGraph = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request code 1001 is used, and its CAMERA_SCAN_CODE extra
        // becomes the login tag. Cancelled results and other request codes are ignored.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                String pinCode = data.getStringExtra("CAMERA_SCAN_CODE");
                mPresenter.loginWithTag(pinCode);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked. An empty result array, as with an interrupted
        // request, counts as denied.
        boolean bOk = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        mPresenter.onRequestPermissions(requestCode, bOk);
    }

    @Override
    public ObjectGraph getObjectGraph() {
        return mActivityGraph;
    }

    private void setupOrientation() {
        setRequestedOrientation(mSettings.getScreenOrientation());
    }

    @Override
    public void onSelectDrawerDone(boolean confirmed, UUID selectedDrawer) {
        // A cancelled selection does nothing, and a confirmed one starts the login for the chosen
        // drawer.
        if (confirmed) {
            mPresenter.startLoginAction(selectedDrawer);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The intent is only stored here. If several arrive before the next onResume, the last one
        // overwrites the earlier ones.
        this.nfcLastIntent = intent;
    }

    private void handleNFCIntent() {
        if (nfcLastIntent == null)
            return;

        // When decodeNfcIntent returns null, no login is attempted, but the stored intent is still
        // cleared below.
        String serNum = SystemUtils.decodeNfcIntent(nfcLastIntent);

        if (serNum != null)
            mPresenter.loginWithTag(serNum);

        // Clearing the intent keeps the same tag from being processed again on the next resume.
        nfcLastIntent = null;
    }

    private void handleCameraScanIntent() {
        Intent intent = getIntent();
        String code = intent.getStringExtra("CAMERA_SCAN_CODE");
        if (code != null) {
            intent.removeExtra("CAMERA_SCAN_CODE");
            mPresenter.loginWithTag(code);
        }
    }


    @Module(injects = {LoginActivity.class, ConfirmDialog.class})
    public static class LoginModule {

        private final LoginActivity mActivity;

        LoginModule(LoginActivity activity) {
            mActivity = activity;
        }

        @Provides
        @Singleton
        LoginView provideLoginView() {
            return new LoginView(mActivity);
        }

        @Provides
        DialogResult provideDialogResult(LoginPresenter presenter) {
            return presenter;
        }

    }

}
