/*
 * Supplies the application-wide objects that the module adapter wraps, all built from the
 * application passed to the constructor. Bus, HTTP client, services factory, Settings and Context
 * carry @Singleton, while Session and TaskDispatcher do not.
 */
package nl.miribex.mpos;

import android.content.Context;

import com.zalteto.epos.services.ServicesFactory;
import com.zalteto.epos.services.ServicesFactoryDelegate;
import com.zalteto.epos.services.data.Session;
import com.squareup.otto.Bus;

import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.action.TaskDispatcher;
import nl.miribex.mpos.controller.SessionHelper;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.utils.UiUtils;

import okhttp3.OkHttpClient;

public class AppLevelModule {
    private final FuturePosApplication mApp;

    public AppLevelModule(FuturePosApplication app) {
        mApp = app;
    }

    @Singleton
    Context provideApplicationContext() {
        return mApp.getApplicationContext();
    }

    @Singleton
    Bus provideBus() {
        return new BusProvider();
    }

    /**
     * Timeouts, in seconds, are read from Settings once when the client is built, so later changes
     * to those settings do not reach this singleton client. Every request passes through
     * RetryInterceptor.
     */
    @Singleton
    OkHttpClient provideHttpClient(Settings settings) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(new RetryInterceptor(settings));
        builder.connectTimeout(settings.getConnectTimeout(), TimeUnit.SECONDS);
        builder.readTimeout(settings.getDataReadTimeout(), TimeUnit.SECONDS);
        return builder.build();
    }

    @Singleton
    ServicesFactory provideServicesFactory(OkHttpClient client, Settings settings) {
        return new ServicesFactoryDelegate(client, settings);
    }

    Session provideSession() {
        return SessionHelper.INSTANCE.getSession();
    }

    @Singleton
    Settings provideSettings(Context context) {
        return new Settings(context, UiUtils.isTablet(context));
    }

    /**
     * Returns the ActionFactory itself, which must therefore implement TaskDispatcher.
     */
    TaskDispatcher provideTaskDispatcher(ActionFactory actionFactory) {
        return actionFactory;
    }
}
