/*
 * Hosts the settings screens: a root PreferencesFragment in contentSettings, with at most one
 * nested screen pushed onto the back stack. onCreate extends the application graph with a module
 * that exposes this activity as DialogResult. Dialog results are forwarded to the current content
 * fragment. Bus events are handled only between onResume and onPause. Fragments report through
 * SettingsCallbacks, and the collected flags decide what Back does at the root: restart the
 * process, log out, or return to the caller activity with its workspace state.
 */
package nl.miribex.mpos.ui.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.IntDef;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zalteto.epos.services.data.ErrorInfo;
import com.zalteto.epos.services.data.ErrorStatus;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.EnumSet;

import javax.inject.Inject;

import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.Injector;
import nl.miribex.mpos.POSApp;
import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.action.LoginAction;
import nl.miribex.mpos.controller.SessionHelper;
import nl.miribex.mpos.data.DialogResult;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.eventbus.ActionEvent;
import nl.miribex.mpos.eventbus.BarcodeScanEvent;
import nl.miribex.mpos.eventbus.ResponseErrorEvent;
import nl.miribex.mpos.ui.common.ResponseErrorDetailsDialog;
import nl.miribex.mpos.utils.SystemUtils;
import nl.miribex.mpos.utils.UiUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * A class representing settings screen.
 * This screen hosts tree hierarchy of preference screens.
 */
public class SettingsActivity extends AppCompatActivity implements HasObjectGraph, SettingsCallbacks, DialogResult<Bundle> {

    /** Intent Extra tag for caller activity class name */
    public final static String TAG_CALLER_ACTIVITY = "Caller";
    /** Intent Extra tag for parcelable WorkspaceState */
    public final static String TAG_WORKSPACE_STATE = "WorkspaceState";
    /** Nested settings tag for generic manager settings */
    public final static String TAG_MANAGER_SETTINGS = "ManagerSettings";
    /** Nested settings tag for server updates */
    public final static String TAG_SERVER_UPDATE_SETTINGS = "ServerUpdate";

    private final static String TAG_SETTINGS_FLAGS = "SettingsFlags";
    private final static String TAG_NESTED_FRAGMENT = "NestedFragment";
    /**
     * Tags the registration task, so hasRunningTask and onActionEvent can recognise it.
     */
    private final static String TAG_REGISTER_DEVICE = "RegisterDevice";

    /**
     * Bit flags that can be combined. With both set, mFlags is 0x0003, and Back at the root
     * restarts because restart is checked first.
     */
    public final static int FLAG_RESTART_APPLICATION = 0x0001;
    public final static int FLAG_SERVER_URL_CHANGED = 0x0002;

    @Inject Settings mSettings;
    @Inject ActionFactory mActionFactory;
    @Inject Bus mEventBus;

    private ObjectGraph mActivityGraph;
    /**
     * Bitmask changed through onSettingsFlagChanged and kept across recreation through the saved
     * state.
     */
    private @Flags int mFlags;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The session locale is applied before the base context is attached, so resources resolve
        // in that locale.
        newBase = SystemUtils.updateLocale(newBase, SessionHelper.INSTANCE.getLocale());
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection comes first, so mSettings is ready for the orientation call below and
        // getObjectGraph returns this graph from then on.
        mActivityGraph = Injector.getApplicationGraph().plus(new SettingsActivityModule(this));
        mActivityGraph.inject(this);

        // The theme is set before super.onCreate and setContentView so that it applies to the
        // window.
        setTheme(((POSApp)getApplication()).getAppTheme().getActivityThemeId());
        super.onCreate(savedInstanceState);
        setRequestedOrientation(mSettings.getScreenOrientation());
        setContentView(R.layout.activity_settings_screen);
        Toolbar tb = (Toolbar) findViewById(R.id.settings_toolbar);
        if(tb != null) {
            setSupportActionBar(tb);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_settings_white);
            getSupportActionBar().setTitle(R.string.settings_activity_title);
        }

        FragmentManager fm = getSupportFragmentManager();
        // On a fresh start only the root screen is shown.
        if(savedInstanceState == null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.contentSettings, new PreferencesFragment());
            transaction.commit();
        } else {
            // Restoring the flags keeps a pending restart or logout alive across recreation. The
            // back stack is then cleared, the root rebuilt, and the nested screen whose title
            // matches the saved nested screen title is reopened.
            mFlags = savedInstanceState.getInt(TAG_SETTINGS_FLAGS);
            // clear all fragments to avoid confusion about flow...
            int cnt = fm.getBackStackEntryCount();
            for (int i = 0; i < cnt; i++) {
                fm.popBackStack();
            }
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.contentSettings, new PreferencesFragment());
            transaction.commit();
            CharSequence title = savedInstanceState.getCharSequence(TAG_NESTED_FRAGMENT);
            // Screens with titleResId 0 (SERVER_URL, UPDATE_SERVER, ABOUT) are skipped, and a null
            // saved title matches nothing. If the saved title equals the text of
            // settings_login_title, LOGIN is reopened.
            for(SettingsScreenMetadata screen : SettingsScreenMetadata.values()) {
                if(screen.titleResId != 0 && StringUtils.equals(title, getString(screen.titleResId))) {
                    onNestedPreferenceSelected(screen);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits event delivery to when the activity
        // is in the foreground.
        mEventBus.register(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs after onResume has registered with the bus, so the scan event is posted while this
        // activity is subscribed.
        handleScanIntent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mEventBus.unregister(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flags are always saved. The title is saved only when a nested screen is on the back
        // stack, which is what makes onCreate reopen it.
        outState.putInt(TAG_SETTINGS_FLAGS, mFlags);
        if(getSupportActionBar() != null && getSupportFragmentManager().getBackStackEntryCount() > 0)
            outState.putCharSequence(TAG_NESTED_FRAGMENT, getSupportActionBar().getTitle());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Extras returned for request 1001 are merged into this activity's intent.
        // handleScanIntent can then find CAMERA_SCAN_CODE when onPostResume runs.
        if(requestCode == 1001 && resultCode == Activity.RESULT_OK && data.getExtras() != null)
            getIntent().putExtras(data.getExtras());
    }

    @Override
    public void onBackPressed() {
        // At the root screen the flags choose between restart, logout, and returning to the
        // caller.
        if(getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if(hasFlag(FLAG_RESTART_APPLICATION)) { // restart application
                ProcessPhoenix.triggerRebirth(this);
            } else if(hasFlag(FLAG_SERVER_URL_CHANGED)) {
                // Logs out and closes settings instead of returning to the caller.
                mActionFactory.get(LoginAction.class).logout(false, true, null).exec();
                finish();
            } else {
                try {
                    // A missing or unknown class name throws here. The catch shows a toast and the
                    // activity stays open.
                    String clazz = getIntent().getStringExtra(TAG_CALLER_ACTIVITY);
                    Parcelable ws = getIntent().getParcelableExtra(TAG_WORKSPACE_STATE);
                    Intent intent = new Intent(this, Class.forName(clazz));
                    intent.putExtra(TAG_WORKSPACE_STATE, ws);
                    startActivity(intent);
                    finish();
                } catch(Exception e) {
                    UiUtils.showToast(this, "Failed to navigate back from the Settings activity.\n" + e.getMessage());
                }
            }
        } else {
            // From a nested screen, Back pops to the root and restores the root title and menu.
            getSupportFragmentManager().popBackStack();
            getSupportActionBar().setTitle(R.string.settings_activity_title);
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.preferences, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if(id == R.id.menu_preferences_regiser_pos) {
            // Skips the request while a registration is still running, so a second tap starts no
            // duplicate.
            if(!mActionFactory.hasRunningTask(TAG_REGISTER_DEVICE))
                registerDevice();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public ObjectGraph getObjectGraph() {
        return mActivityGraph;
    }

    @Override
    public void onDialogResult(String tag, int resultCode, Bundle extras) {
        // Forwards to whichever fragment currently fills the content area. If it is not a
        // DialogResult, the result is dropped.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.contentSettings);
        if(f instanceof DialogResult<?>) {
            ((DialogResult<Bundle>) f).onDialogResult(tag, resultCode, extras);
        }
    }

    @Subscribe
    public void onActionEvent(final ActionEvent ev) {
        // Only registration results are handled; their non-empty ResponseText is shown as a toast.
        switch (ev.tag()) {
            case TAG_REGISTER_DEVICE: {
                String s = ev.extraString("ResponseText");
                if(StringUtils.isNotEmpty(s))
                    UiUtils.showToast(this, s);
                break;
            }
        }
    }

    @Subscribe
    public void onResponseErrorEvent(final ResponseErrorEvent ev) {
        // Every response error first runs this reset on the LoginAction. INFO shows a toast and
        // prefers the message resource over the plain text. WARNING, ERROR and CRITICAL show a
        // snackbar. Any other status shows nothing.
        mActionFactory.get(LoginAction.class).reset(1).exec();
        ErrorInfo err = ev.errorInfo();
        switch(err.errorStatus()) {
            case INFO: {
                if(err.messageResId() != 0)
                    UiUtils.showToast(this, err.messageResId());
                else UiUtils.showToast(this, err.message());
            } break;
            case WARNING:
            case ERROR:
            case CRITICAL: {
                View view = findViewById(android.R.id.content);
                String msg = err.messageResId() != 0 ? getString(err.messageResId()) : err.message();
                Snackbar bar = Snackbar.make(view, msg, Snackbar.LENGTH_LONG).setCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        // Logs out when the snackbar closes if the event asks to clear the
                        // activity stack, unless it was closed by pressing its Details action.
                        if(ev.isClearActivityStack() && event != DISMISS_EVENT_ACTION) {
                            mActionFactory.get(LoginAction.class).logout(false, true, null).exec();
                        }
                    }
                });
                // The Details action, which opens the response details dialog, is offered only in
                // debug mode.
                if(mSettings.getBoolean(Settings.Meta.DEBUG_MODE)) {
                    bar.setAction(R.string.common_msg_details, v -> {
                        ResponseErrorDetailsDialog dlg = ResponseErrorDetailsDialog.newInstance(ev);
                        dlg.show(getSupportFragmentManager(), "ResponseDetailsDialog");
                    });
                }
                bar.show();
            } break;
        }
    }

    @Override
    public void onNestedPreferenceSelected(SettingsScreenMetadata screen) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replaces the root with the nested screen and records it on the back stack, so Back
        // returns to the root.
        transaction.replace(R.id.contentSettings, NestedPreferenceFragment.newInstance(screen), TAG_NESTED_FRAGMENT);
        transaction.addToBackStack(TAG_NESTED_FRAGMENT);
        transaction.commit();
        // Runs the commit at once, so the nested fragment is in place before the title changes and
        // the menu is rebuilt.
        getSupportFragmentManager().executePendingTransactions();
        getSupportActionBar().setTitle(screen.titleResId);
        invalidateOptionsMenu();
    }

    @Override
    @SuppressLint("SwitchIntDef")
    public void onSettingsFlagChanged(int flag, boolean value) {
        // Setting a flag ORs it in; clearing it masks it out. With mFlags 0x0001, setting 0x0002
        // gives 0x0003, and clearing 0x0001 then leaves 0x0002. A server URL change also starts
        // device registration right away.
        if(value) {
            mFlags = mFlags | flag;
            switch(flag) {
                case FLAG_SERVER_URL_CHANGED: {
                    registerDevice();
                } break;
            }
        } else {
            mFlags = mFlags & ~flag;
        }
    }

    /**
     * Builds the options from the intent extras and the debug setting; with none of them present,
     * the set is empty.
     */
    EnumSet<ScreenOptions> getScreenOptions() {
        EnumSet<ScreenOptions> opts = EnumSet.noneOf(ScreenOptions.class);
        if(getIntent().getBooleanExtra(TAG_MANAGER_SETTINGS, false))
            opts.add(ScreenOptions.SHOW_MANAGER_SETTINGS);
        if(getIntent().getBooleanExtra(TAG_SERVER_UPDATE_SETTINGS, false))
            opts.add(ScreenOptions.SHOW_SERVER_UPDATE_SETTINGS);
        if(mSettings.getBoolean(Settings.Meta.DEBUG_MODE))
            opts.add(ScreenOptions.DEBUG_MODE_SETTINGS);
        return opts;
    }

    private void handleScanIntent() {
        String s = getIntent().getStringExtra("CAMERA_SCAN_CODE");
        if(s != null) {
            // create keydown event for event bus
            mEventBus.post(new BarcodeScanEvent(0, "KEYDOWN", s));
            // Removing the extra stops the same scan from being posted again on the next resume.
            getIntent().removeExtra("CAMERA_SCAN_CODE");
        }
    }

    /** Checks whether the given flag is set */
    private boolean hasFlag(@Flags int flag) {
        // For example, with mFlags 0x0002, checking 0x0001 gives false and checking 0x0002 gives
        // true.
        return (mFlags & flag) != 0;
    }

    /** Register POS with settings parameters */
    private void registerDevice() {
        // Registers asynchronously under the configured device name. The tag lets onActionEvent
        // and hasRunningTask match this task.
        mActionFactory.get(LoginAction.class)
                .registerPOSTerminal(mSettings.getString(Settings.Meta.DEVICE_NAME))
                .setTag(TAG_REGISTER_DEVICE)
                .setErrorStatus(ErrorStatus.WARNING)
                .execAsync();
    }

    /**
     * Added on top of the application graph in onCreate. It hands this activity, as DialogResult,
     * to SettingsActivity and QRCodeEditDialog.
     */
    @Module(
        library = true,
        injects = {
            SettingsActivity.class,
            QRCodeEditDialog.class
        }
    )
    static class SettingsActivityModule {

        private final SettingsActivity mActivity;

        SettingsActivityModule(SettingsActivity activity) {
            mActivity = activity;
        }

        @Provides
        DialogResult provideDialogResult() {
            return mActivity;
        }
    }

    /**
     * flag=true lets lint accept OR-combined values. Source retention keeps the annotation out of
     * the compiled class.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag=true, value={FLAG_RESTART_APPLICATION, FLAG_SERVER_URL_CHANGED})
    public @interface Flags {}
}
