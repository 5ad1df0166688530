/*
 * Exposes the providers of AppLevelModule to a Dagger object graph. getBindings registers one
 * binding per provider method, keyed by the fully qualified name of the type it returns. When the
 * graph links, each binding's attach looks up the bindings it needs by those same keys, and
 * getDependencies reports them for graph validation. get then calls the matching module method
 * with the values those bindings supply. The chain runs from Context to Settings, from Settings to
 * OkHttpClient, and from both to ServicesFactory, while the ActionFactory needed for
 * TaskDispatcher is not among the bindings registered here.
 */
package nl.miribex.mpos;

import android.content.Context;

import com.zalteto.epos.services.ServicesFactory;
import com.zalteto.epos.services.data.Session;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.action.TaskDispatcher;
import nl.miribex.mpos.data.Settings;

import okhttp3.OkHttpClient;

public final class AppLevelModule$$ModuleAdapter extends ModuleAdapter<AppLevelModule> {
    /**
     * Member-injection keys, in Dagger's "members/" form, for the classes whose injected fields
     * this module is declared to serve; the graph checks these entry points against the bindings
     * it can resolve.
     */
    private static final String[] INJECTS = new String[]{
            "members/nl.miribex.mpos.ui.scan.CameraScanActivity",
            "members/nl.miribex.mpos.ui.winsale.CardReaderStateActivity",
            "members/nl.miribex.mpos.ui.settings.PreferencesFragment",
            "members/nl.miribex.mpos.ui.settings.NestedPreferenceFragment",
            "members/nl.miribex.mpos.ui.RetainModelFragment",
            "members/nl.miribex.mpos.ui.common.ResponseErrorDetailsDialog",
            "members/nl.miribex.mpos.ui.login.SelectDrawerDialog",
            "members/nl.miribex.mpos.POSApp",
            "members/nl.miribex.mpos.ui.settings.SelectBluetoothDeviceDialog",
            "members/nl.miribex.mpos.ui.winsale.CardSwipeDialog",
            "members/nl.miribex.mpos.action.BTMagReaderFeature",
            "members/nl.miribex.mpos.action.PM80BarcodeScannerFeature",
            "members/nl.miribex.mpos.action.PM80BarcodeScannerFeature$ScanResultReceiver",
            "members/nl.miribex.mpos.action.PM80MagneticCardReaderFeature",
            "members/nl.miribex.mpos.action.SunmiPrinterFeature",
            "members/nl.miribex.mpos.action.HM516MagReaderFeature",
            "members/nl.miribex.mpos.action.Task",
            "members/nl.miribex.mpos.action.LoginAction",
            "members/nl.miribex.mpos.action.AreaAction",
            "members/nl.miribex.mpos.action.OrderAction",
            "members/nl.miribex.mpos.action.MenuAction",
            "members/nl.miribex.mpos.action.PaymentAction",
            "members/nl.miribex.mpos.action.ServerEventAction",
            "members/nl.miribex.mpos.CustomReportSender",
            "members/nl.miribex.mpos.ui.wizard.ui.CalculatorPageView",
    };

    private static final Class<?>[] STATIC_INJECTIONS = new Class<?>[]{
    };

    private static final Class<?>[] INCLUDES = new Class<?>[]{
    };

    /**
     * Passes no overrides, an empty include list and no static injections. complete set to true
     * asks the graph to resolve every dependency of these bindings, and library set to true keeps
     * bindings that nothing uses from being reported.
     */
    public AppLevelModule$$ModuleAdapter() {
        super(AppLevelModule.class, INJECTS, STATIC_INJECTIONS, false /*overrides*/, INCLUDES, true /*complete*/, true /*library*/);
    }

    /**
     * Each key passed here must equal the string the adapters request in attach, since linking
     * matches bindings by these names; a mismatch leaves a dependency unresolved.
     */
    @Override
    public void getBindings(BindingsGroup bindings, AppLevelModule module) {
        // Context and Bus need no other binding, so their adapters override neither attach nor
        // getDependencies.
        bindings.contributeProvidesBinding("android.content.Context", new ProvideApplicationContextProvidesAdapter(module));
        bindings.contributeProvidesBinding("com.squareup.otto.Bus", new ProvideBusProvidesAdapter(module));
        bindings.contributeProvidesBinding("okhttp3.OkHttpClient", new ProvideHttpClientProvidesAdapter(module));
        bindings.contributeProvidesBinding("com.zalteto.epos.services.ServicesFactory", new ProvideServicesFactoryProvidesAdapter(module));
        bindings.contributeProvidesBinding("com.zalteto.epos.services.data.Session", new ProvideSessionProvidesAdapter(module));
        bindings.contributeProvidesBinding("nl.miribex.mpos.data.Settings", new ProvideSettingsProvidesAdapter(module));
        bindings.contributeProvidesBinding("nl.miribex.mpos.action.TaskDispatcher", new ProvideTaskDispatcherProvidesAdapter(module));
    }

    /**
     * Adapter for AppLevelModule#provideApplicationContext().
     */
    public static final class ProvideApplicationContextProvidesAdapter extends ProvidesBinding<Context> {
        private final AppLevelModule module;

        public ProvideApplicationContextProvidesAdapter(AppLevelModule module) {
            // The second argument marks the binding as a singleton, matching the @Singleton on
            // provideApplicationContext, so the graph calls get once and reuses the result.
            super("android.content.Context", true, "nl.miribex.mpos.AppLevelModule", "provideApplicationContext");
            this.module = module;
            setLibrary(true);

        }

        @Override
        public Context get() {
            return module.provideApplicationContext();
        }

    }

    /**
     * Adapter for AppLevelModule#provideBus().
     */
    public static final class ProvideBusProvidesAdapter extends ProvidesBinding<Bus> {
        private final AppLevelModule module;

        public ProvideBusProvidesAdapter(AppLevelModule module) {
            super("com.squareup.otto.Bus", true, "nl.miribex.mpos.AppLevelModule", "provideBus");
            this.module = module;
            setLibrary(true);

        }

        @Override
        public Bus get() {
            return module.provideBus();
        }

    }

    /**
     * Adapter for AppLevelModule#provideHttpClient().
     */
    public static final class ProvideHttpClientProvidesAdapter extends ProvidesBinding<OkHttpClient> {
        private final AppLevelModule module;
        /**
         * Filled by attach during linking; until then this field is null, so get must not run
         * earlier.
         */
        private Binding<Settings> settings;

        public ProvideHttpClientProvidesAdapter(AppLevelModule module) {
            super("okhttp3.OkHttpClient", true, "nl.miribex.mpos.AppLevelModule", "provideHttpClient");
            this.module = module;
            setLibrary(true);

        }

        @Override
        public void attach(Linker linker) {
            // Asks the linker for the Settings binding under its type-name key and names
            // AppLevelModule as the requester for error messages. The cast is unchecked because
            // requestBinding returns a wildcard binding.
            settings = (Binding<Settings>) linker.requestBinding("nl.miribex.mpos.data.Settings", AppLevelModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
            // Settings goes into the first set because it is passed to the provider method, not
            // injected into fields.
            getBindings.add(settings);
        }

        @Override
        public OkHttpClient get() {
            // Fetches Settings first, which may in turn build it from Context, then lets the
            // module build the client from it.
            return module.provideHttpClient(settings.get());
        }

    }

    /**
     * Adapter for AppLevelModule#provideServicesFactory().
     */
    public static final class ProvideServicesFactoryProvidesAdapter extends ProvidesBinding<ServicesFactory> {
        private final AppLevelModule module;
        private Binding<OkHttpClient> client;
        private Binding<Settings> settings;

        public ProvideServicesFactoryProvidesAdapter(AppLevelModule module) {
            super("com.zalteto.epos.services.ServicesFactory", true, "nl.miribex.mpos.AppLevelModule", "provideServicesFactory");
            this.module = module;
            setLibrary(true);

        }

        @Override
        public void attach(Linker linker) {
            // Both bindings must be attached before get runs; their order here does not matter.
            client = (Binding<OkHttpClient>) linker.requestBinding("okhttp3.OkHttpClient", AppLevelModule.class, getClass().getClassLoader());
            settings = (Binding<Settings>) linker.requestBinding("nl.miribex.mpos.data.Settings", AppLevelModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
            getBindings.add(client);
            getBindings.add(settings);
        }

        @Override
        public ServicesFactory get() {
            // Both bindings are singletons, so the factory receives the same client and Settings
            // instances that other consumers get.
            return module.provideServicesFactory(client.get(), settings.get());
        }

    }

    /**
     * Adapter for AppLevelModule#provideSession().
     */
    public static final class ProvideSessionProvidesAdapter extends ProvidesBinding<Session> {
        private final AppLevelModule module;

        public ProvideSessionProvidesAdapter(AppLevelModule module) {
            // The singleton flag is false, matching provideSession without @Singleton. Every get
            // therefore asks the module again and picks up whatever session SessionHelper holds at
            // that moment.
            super("com.zalteto.epos.services.data.Session", false, "nl.miribex.mpos.AppLevelModule", "provideSession");
            this.module = module;
            setLibrary(true);

        }

        @Override
        public Session get() {
            return module.provideSession();
        }

    }

    /**
     * Adapter for AppLevelModule#provideSettings().
     */
    public static final class ProvideSettingsProvidesAdapter extends ProvidesBinding<Settings> {
        private final AppLevelModule module;
        private Binding<Context> context;

        public ProvideSettingsProvidesAdapter(AppLevelModule module) {
            super("nl.miribex.mpos.data.Settings", true, "nl.miribex.mpos.AppLevelModule", "provideSettings");
            this.module = module;
            setLibrary(true);

        }

        @Override
        public void attach(Linker linker) {
            // Settings depends only on Context, the root of this module's chain.
            context = (Binding<Context>) linker.requestBinding("android.content.Context", AppLevelModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
            getBindings.add(context);
        }

        @Override
        public Settings get() {
            return module.provideSettings(context.get());
        }

    }

    /**
     * Adapter for AppLevelModule#provideTaskDispatcher().
     */
    public static final class ProvideTaskDispatcherProvidesAdapter extends ProvidesBinding<TaskDispatcher> {
        private final AppLevelModule module;
        private Binding<ActionFactory> actionFactory;

        public ProvideTaskDispatcherProvidesAdapter(AppLevelModule module) {
            // Not a singleton, so each lookup calls provideTaskDispatcher again; whether the
            // ActionFactory it receives is shared depends on that binding.
            super("nl.miribex.mpos.action.TaskDispatcher", false, "nl.miribex.mpos.AppLevelModule", "provideTaskDispatcher");
            this.module = module;
            setLibrary(true);

        }

        @Override
        public void attach(Linker linker) {
            actionFactory = (Binding<ActionFactory>) linker.requestBinding("nl.miribex.mpos.action.ActionFactory", AppLevelModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
            getBindings.add(actionFactory);
        }

        @Override
        public TaskDispatcher get() {
            // Passes the ActionFactory instance through unchanged as the dispatcher.
            return module.provideTaskDispatcher(actionFactory.get());
        }

    }

}
