/*
 * Supplies Dagger with the bindings declared by SearchModule: a singleton SearchView built from
 * MainView, a singleton SearchPresenter built from six other bindings, and an unscoped Workspace
 * read from the fragment. Each ProvidesBinding uses the same three steps: it requests its
 * dependencies by key in attach, reports them in getDependencies, and calls the matching module
 * method in get. INJECTS limits the classes this module may inject into, and the module has no
 * includes or static injections.
 */
package nl.miribex.mpos.ui.search;

import com.zalteto.epos.services.ServicesFactory;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.main.MainView;
import nl.miribex.mpos.ui.main.NavigationController;

/**
 * A manifest of {@code @Provides} methods for SearchFragment.SearchModule.
 */
public final class SearchFragment$SearchModule$$ModuleAdapter extends ModuleAdapter<SearchFragment.SearchModule> {
  /**
   * Members keys of the classes this module may inject into: a graph extended with it can inject
   * SearchFragment and both dialogs.
   */
  private static final String[] INJECTS = { "members/nl.miribex.mpos.ui.search.SearchFragment", "members/nl.miribex.mpos.ui.common.GenericSelectDialog", "members/nl.miribex.mpos.ui.common.ConfirmDialog", };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public SearchFragment$SearchModule$$ModuleAdapter() {
    // In order, the flags declare the module non-overriding, complete and not a library.
    super(nl.miribex.mpos.ui.search.SearchFragment.SearchModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override
  public void getBindings(BindingsGroup bindings, SearchFragment.SearchModule module) {
    // Keys are fully qualified type names without qualifiers. They must equal the strings
    // dependents request in attach, e.g. the presenter adapter asks for
    // "nl.miribex.mpos.ui.search.SearchView".
    bindings.contributeProvidesBinding("nl.miribex.mpos.ui.search.SearchView", new ProvideSearchViewProvidesAdapter(module));
    // SearchPresenter depends on SearchView and Workspace, which are contributed here; its other
    // four keys, and MainView, must resolve from the parent graph.
    bindings.contributeProvidesBinding("nl.miribex.mpos.ui.search.SearchPresenter", new ProvideSearchPresenterProvidesAdapter(module));
    // The presenter resolves its workspace through this binding, which reads the fragment's
    // workspace.
    bindings.contributeProvidesBinding("nl.miribex.mpos.data.Workspace", new ProvideWorkspaceProvidesAdapter(module));
  }

  /**
   * A {@code Binding<SearchView>} which implements
   * {@link javax.inject.Provider#get()} by delegating to
   * {@link SearchFragment.SearchModule#provideSearchView(nl.miribex.mpos.ui.main.MainView)}. This implements
   * {@link javax.inject.Singleton}-scoped bindings.
   */
  public static final class ProvideSearchViewProvidesAdapter extends ProvidesBinding<SearchView> {
    private final SearchFragment.SearchModule module;
    /**
     * Stays null until attach links it, so get must only be called on a linked binding.
     */
    private Binding<MainView> view;

    public ProvideSearchViewProvidesAdapter(SearchFragment.SearchModule module) {
      // true marks the binding as singleton-scoped, so provideSearchView runs once per graph and
      // later requests share the same view.
      super("nl.miribex.mpos.ui.search.SearchView", true, "nl.miribex.mpos.ui.search.SearchFragment.SearchModule", "provideSearchView");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      view = (Binding<MainView>) linker.requestBinding("nl.miribex.mpos.ui.main.MainView", SearchFragment.SearchModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(view);
    }

    @Override
    public SearchView get() {
      return module.provideSearchView(view.get());
    }
  }

  /**
   * A {@code Binding<SearchPresenter>} which implements
   * {@link javax.inject.Provider#get()} by delegating to
   * {@link SearchFragment.SearchModule#provideSearchPresenter( nl.miribex.mpos.ui.search.SearchView, nl.miribex.mpos.ui.main.NavigationController, nl.miribex.mpos.action.ActionFactory, com.zalteto.epos.services.ServicesFactory, com.squareup.otto.Bus, nl.miribex.mpos.data.Workspace)}.
   * This implements {@link javax.inject.Singleton}-scoped bindings.
   */
  public static final class ProvideSearchPresenterProvidesAdapter extends ProvidesBinding<SearchPresenter> {
    private final SearchFragment.SearchModule module;
    private Binding<SearchView> view;
    private Binding<NavigationController> nc;
    private Binding<ActionFactory> af;
    private Binding<ServicesFactory> sf;
    private Binding<Bus> bus;
    private Binding<Workspace> workspace;

    public ProvideSearchPresenterProvidesAdapter(SearchFragment.SearchModule module) {
      super("nl.miribex.mpos.ui.search.SearchPresenter", true, "nl.miribex.mpos.ui.search.SearchFragment.SearchModule", "provideSearchPresenter");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      // SearchView resolves to the sibling binding in this module, so creating the presenter first
      // creates, or reuses, the scoped view.
      view = (Binding<SearchView>) linker.requestBinding("nl.miribex.mpos.ui.search.SearchView", SearchFragment.SearchModule.class, getClass().getClassLoader());
      nc = (Binding<NavigationController>) linker.requestBinding("nl.miribex.mpos.ui.main.NavigationController", SearchFragment.SearchModule.class, getClass().getClassLoader());
      af = (Binding<ActionFactory>) linker.requestBinding("nl.miribex.mpos.action.ActionFactory", SearchFragment.SearchModule.class, getClass().getClassLoader());
      sf = (Binding<ServicesFactory>) linker.requestBinding("com.zalteto.epos.services.ServicesFactory", SearchFragment.SearchModule.class, getClass().getClassLoader());
      bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", SearchFragment.SearchModule.class, getClass().getClassLoader());
      workspace = (Binding<Workspace>) linker.requestBinding("nl.miribex.mpos.data.Workspace", SearchFragment.SearchModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(view);
      getBindings.add(nc);
      getBindings.add(af);
      getBindings.add(sf);
      getBindings.add(bus);
      // All six go into getBindings rather than injectMembersBindings, because they are fetched
      // with get as constructor arguments.
      getBindings.add(workspace);
    }

    @Override
    public SearchPresenter get() {
      // The argument order must match provideSearchPresenter's parameters: view, navigation
      // controller, action factory, services factory, bus, workspace.
      return module.provideSearchPresenter(view.get(), nc.get(), af.get(), sf.get(), bus.get(), workspace.get());
    }
  }

  /**
   * A {@code Binding<Workspace>} which implements
   * {@link javax.inject.Provider#get()} by delegating to
   * {@link SearchFragment.SearchModule#provideWorkspace()}.
   */
  public static final class ProvideWorkspaceProvidesAdapter extends ProvidesBinding<Workspace> {
    private final SearchFragment.SearchModule module;

    public ProvideWorkspaceProvidesAdapter(SearchFragment.SearchModule module) {
      // false leaves Workspace unscoped, so each request calls provideWorkspace again and sees the
      // fragment's workspace at that moment.
      super("nl.miribex.mpos.data.Workspace", false, "nl.miribex.mpos.ui.search.SearchFragment.SearchModule", "provideWorkspace");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Workspace get() {
      // Needs no linked bindings; the module already holds the fragment it reads from.
      return module.provideWorkspace();
    }
  }
}
