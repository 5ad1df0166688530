/*
 * Dagger module adapter for StockEditorModule: getBindings registers four provider bindings, keyed
 * by type name, and each one forwards to one @Provides method of the module instance handed in.
 * StockEditorView is the only singleton binding, and its provider pulls MainView and Settings from
 * the graph. The FragmentView and OnClickHandler providers in turn request StockEditorView, so
 * within one graph both are built from the same view. The Workspace provider has no dependencies
 * and reads the workspace straight from the fragment. Each provider with dependencies must be
 * attached by the linker before get is called, since its dependency bindings are null until then.
 */
package nl.miribex.mpos.ui.stock;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.FragmentView;
import nl.miribex.mpos.ui.main.MainView;
import nl.miribex.mpos.utils.OnClickHandler;

/**
 * A manager for a specific module's states and bindings.
 */
public final class StockEditorFragment$StockEditorModule$$ModuleAdapter extends ModuleAdapter<StockEditorFragment.StockEditorModule> {
    /**
     * Members keys of the seven classes named in the module's injects list; these are the entry
     * points this module declares for member injection.
     */
    private static final String[] INJECTS = {
            "members/nl.miribex.mpos.ui.stock.StockEditorFragment", 
            "members/nl.miribex.mpos.ui.menu.accordion.AccordionPagerView", 
            "members/nl.miribex.mpos.ui.menu.chooser.CategoryPagerView", 
            "members/nl.miribex.mpos.ui.common.ConfirmDialog", 
            "members/nl.miribex.mpos.ui.common.GenericSelectDialog", 
            "members/nl.miribex.mpos.ui.common.StockEditorDialog", 
            "members/nl.miribex.mpos.ui.common.NotificationsDialog"
    };

    private static final Class<?>[] STATIC_INJECTIONS = { };

    private static final Class<?>[] INCLUDES = { };
    
    public StockEditorFragment$StockEditorModule$$ModuleAdapter() {
        // The arguments after the arrays mark the module as not overriding other bindings, as
        // complete, and as not a library module.
        super(StockEditorFragment.StockEditorModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false );
    }
    
    @Override
    public void getBindings(BindingsGroup map, StockEditorFragment.StockEditorModule module) {
        // Provided keys are bare type names with no members/ prefix, because these bindings supply
        // instances rather than inject fields.
        map.contributeProvidesBinding("nl.miribex.mpos.ui.stock.StockEditorView", new ProvideStockEditorViewProvidesAdapter(module));
        map.contributeProvidesBinding("nl.miribex.mpos.ui.FragmentView", new ProvideFragmentViewProvidesAdapter(module));
        map.contributeProvidesBinding("nl.miribex.mpos.utils.OnClickHandler", new ProvideOnClickHandlerProvidesAdapter(module));
        map.contributeProvidesBinding("nl.miribex.mpos.data.Workspace", new ProvideWorkspaceProvidesAdapter(module));
    }
    
     /**
     * Adapter for the {@link nl.miribex.mpos.data.Workspace } binding
     *
     */
    public static final class ProvideWorkspaceProvidesAdapter extends ProvidesBinding<Workspace> {
        
        
        private final StockEditorFragment.StockEditorModule module;
        
        public ProvideWorkspaceProvidesAdapter(StockEditorFragment.StockEditorModule module) {
            // The false argument makes the binding unscoped, so each request calls
            // provideWorkspace again and picks up the fragment's current workspace.
            super("nl.miribex.mpos.data.Workspace", false, "nl.miribex.mpos.ui.stock.StockEditorFragment.StockEditorModule", "provideWorkspace");
            this.module = module;
            setLibrary(false);
        }
        

        
        
        @Override
        public Workspace get() {
            return module.provideWorkspace();
        }
        
        
    }
    
    
     /**
     * Adapter for the {@link nl.miribex.mpos.utils.OnClickHandler } binding
     *
     */
    public static final class ProvideOnClickHandlerProvidesAdapter extends ProvidesBinding<OnClickHandler> {
        
        private Binding<StockEditorView> view;
        
        private final StockEditorFragment.StockEditorModule module;
        
        public ProvideOnClickHandlerProvidesAdapter(StockEditorFragment.StockEditorModule module) {
            super("nl.miribex.mpos.utils.OnClickHandler", false, "nl.miribex.mpos.ui.stock.StockEditorFragment.StockEditorModule", "provideOnClickHandler");
            this.module = module;
            setLibrary(false);
        }
        
        
        @Override
        @SuppressWarnings("unchecked")
        public void attach(Linker linker) {
            // Resolves the StockEditorView binding that get needs; view stays null until the
            // linker calls attach.
            view = (Binding<StockEditorView>) linker.requestBinding("nl.miribex.mpos.ui.stock.StockEditorView", StockEditorFragment.StockEditorModule.class, getClass().getClassLoader());
        }
        
        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
            // Listed as a get dependency because the handler is produced from a fully provided
            // view, not by injecting fields.
            getBindings.add(view);
        }
        
        @Override
        public OnClickHandler get() {
            // Because StockEditorView is a singleton binding, this asks the one view instance of
            // this graph for its action click handler.
            return module.provideOnClickHandler(view.get());
        }
        
        
    }
    
    
     /**
     * Adapter for the {@link nl.miribex.mpos.ui.FragmentView } binding
     *
     */
    public static final class ProvideFragmentViewProvidesAdapter extends ProvidesBinding<FragmentView> {
        
        private Binding<StockEditorView> view;
        
        private final StockEditorFragment.StockEditorModule module;
        
        public ProvideFragmentViewProvidesAdapter(StockEditorFragment.StockEditorModule module) {
            super("nl.miribex.mpos.ui.FragmentView", false, "nl.miribex.mpos.ui.stock.StockEditorFragment.StockEditorModule", "provideFragmentView");
            this.module = module;
            setLibrary(false);
        }
        
        
        @Override
        @SuppressWarnings("unchecked")
        public void attach(Linker linker) {
            view = (Binding<StockEditorView>) linker.requestBinding("nl.miribex.mpos.ui.stock.StockEditorView", StockEditorFragment.StockEditorModule.class, getClass().getClassLoader());
        }
        
        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
            getBindings.add(view);
        }
        
        @Override
        public FragmentView get() {
            // Returns the singleton StockEditorView itself under the FragmentView key, so both
            // keys reach the same object.
            return module.provideFragmentView(view.get());
        }
        
        
    }
    
    
     /**
     * Adapter for the {@link nl.miribex.mpos.ui.stock.StockEditorView } binding
     *
     */
    public static final class ProvideStockEditorViewProvidesAdapter extends ProvidesBinding<StockEditorView> {
        
        private Binding<MainView> view;
        
        private Binding<Settings> settings;
        
        private final StockEditorFragment.StockEditorModule module;
        
        public ProvideStockEditorViewProvidesAdapter(StockEditorFragment.StockEditorModule module) {
            // true marks this binding as singleton, matching @Singleton on provideStockEditorView,
            // so the view is created once per graph and then reused.
            super("nl.miribex.mpos.ui.stock.StockEditorView", true, "nl.miribex.mpos.ui.stock.StockEditorFragment.StockEditorModule", "provideStockEditorView");
            this.module = module;
            setLibrary(false);
        }
        
        
        @Override
        @SuppressWarnings("unchecked")
        public void attach(Linker linker) {
            view = (Binding<MainView>) linker.requestBinding("nl.miribex.mpos.ui.main.MainView", StockEditorFragment.StockEditorModule.class, getClass().getClassLoader());
            // Neither MainView nor Settings is provided by this module, so the linker has to
            // resolve them from the rest of the graph.
            settings = (Binding<Settings>) linker.requestBinding("nl.miribex.mpos.data.Settings", StockEditorFragment.StockEditorModule.class, getClass().getClassLoader());
        }
        
        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
            getBindings.add(view);
            getBindings.add(settings);
        }
        
        @Override
        public StockEditorView get() {
            // Runs on the first request only; later requests get the cached view because the
            // binding is a singleton.
            return module.provideStockEditorView(view.get(), settings.get());
        }
        
        
    }
    
    
}
