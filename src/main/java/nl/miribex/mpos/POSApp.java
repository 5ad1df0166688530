/*
 * Starts the app process. It turns on crash reporting early, builds the dependency graph, injects
 * its own fields, and applies the session's locale at start and on configuration changes. On first
 * run it stores a device UUID and a device name in Settings.
 */
package nl.miribex.mpos;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.util.UUID;

import javax.inject.Inject;

import nl.miribex.mpos.controller.EventsController;
import nl.miribex.mpos.controller.SessionHelper;
import nl.miribex.mpos.data.AppTheme;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.utils.SystemUtils;
import nl.miribex.mpos.utils.UiUtils;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.apache.commons.lang3.StringUtils;

@ReportsCrashes(
        customReportContent = {
                ReportField.ANDROID_VERSION,
                ReportField.APP_VERSION_NAME,
                ReportField.PHONE_MODEL,
                ReportField.STACK_TRACE,
        },
        mailTo = "crash-reports@mail.example",
        resDialogIcon = android.R.drawable.ic_dialog_info,
        resDialogText = R.string.common_acra_toast,
        resDialogTitle = R.string.common_acra_app_name,
        mode = ReportingInteractionMode.DIALOG,
        reportSenderFactoryClasses = {CustomReportSenderFactory.class}
)
public class POSApp extends Application implements FuturePosApplication {
    @Inject EventsController mEventsController;

    @Inject Settings mSettings;

    // ACRA.init runs here, before onCreate, so crashes later in start-up are also reported.
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // The following line triggers the initialization of ACRA
        ACRA.init(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SystemUtils.updateLocale(getBaseContext(), SessionHelper.INSTANCE.getLocale());
    }

    // The graph must exist before inject runs, and mSettings stays null until inject has run, so
    // every later line depends on this order.
    @Override public void onCreate() {
        super.onCreate();

        // Prepare dependency injection
        Injector.create(new AppLevelModule(this));
        Injector.inject(this);

        // Crash reports are enabled only when the debug-mode setting is on.
        ACRA.getErrorReporter().setEnabled(mSettings.getBoolean(Settings.Meta.DEBUG_MODE));

        SystemUtils.updateLocale(getBaseContext(), SessionHelper.INSTANCE.getLocale());

        // Initialize the device's name, if not done yet
        String uuid = mSettings.getString(Settings.Meta.DEVICE_UUID);
        if (StringUtils.isEmpty(uuid)) {
            // Derive a stable UUID from the hexadecimal Android ID, or fall back to a random one
            try {
            // Parses the ID as base 16 and uses it for both halves, so an ID of 1f gives
            // 00000000-0000-001f-0000-00000000001f. A null or non-hex ID, or one above the signed
            // 64-bit limit, throws NumberFormatException and falls back to a random UUID.
            long id = Long.parseLong(
                    android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID), 16);
            uuid = new UUID(id, id).toString();
        } catch (NumberFormatException e) {
            uuid = UUID.randomUUID().toString();
        }
            // The device name is written only together with a new UUID, so it keeps its first
            // value on later starts.
            mSettings.setString(Settings.Meta.DEVICE_NAME, Build.MODEL + " (" + Build.PRODUCT + ")");
            mSettings.setString(Settings.Meta.DEVICE_UUID, uuid);
    }
}

    public AppTheme getAppTheme() {
        return UiUtils.getAppTheme(mSettings.getString(Settings.Meta.THEME));
    }

    @Override
    public ErrorReporter getErrorReporter() {
        return ACRA.getErrorReporter();
    }
}
