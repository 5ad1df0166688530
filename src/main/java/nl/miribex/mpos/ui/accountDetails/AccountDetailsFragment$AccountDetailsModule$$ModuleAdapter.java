/*
 * Registers the three provider methods of the account-details module with a Dagger 1 object graph,
 * one binding per provided type, keyed by that type's class name. For each binding, attach asks
 * the linker for the bindings of the method's parameters. getDependencies reports those bindings
 * so the graph can validate and link them. get then resolves them and calls the module method. The
 * SearchView and Workspace bindings both feed the SearchPresenter binding, so the presenter's
 * inputs come from this module plus the graph it is added to.
 */
package nl.miribex.mpos.ui.accountDetails;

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
import nl.miribex.mpos.ui.accountDetails.AccountDetailsFragment.AccountDetailsModule;
import nl.miribex.mpos.ui.main.MainView;
import nl.miribex.mpos.ui.main.NavigationController;
import nl.miribex.mpos.ui.search.SearchPresenter;
import nl.miribex.mpos.ui.search.SearchView;

/**
 * A manifest of {@code @Provides} methods for {@link AccountDetailsFragment.AccountDetailsModule}.
 */
public final class AccountDetailsFragment$AccountDetailsModule$$ModuleAdapter extends ModuleAdapter<AccountDetailsModule> {
  /**
   * Types this module declares it injects, written as members/ keys. They mirror the injects
   * attribute on the module annotation.
   */
  private static final String[] INJECTS = { "members/nl.miribex.mpos.ui.accountDetails.AccountDetailsFragment", "members/nl.miribex.mpos.ui.common.GenericSelectDialog", "members/nl.miribex.mpos.ui.common.ConfirmDialog", };

  private static final Class<?>[] STATIC_INJECTIONS = { };

  private static final Class<?>[] INCLUDES = { };

  public AccountDetailsFragment$AccountDetailsModule$$ModuleAdapter() {
    // Arguments in order: module class, injectable types, no static injections, overrides false,
    // no includes, complete true, library false. With complete set, every dependency must resolve
    // from this module together with the graph it is plussed onto.
    super(AccountDetailsModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override public void getBindings(BindingsGroup map, AccountDetailsModule module) {
    // Each key string must equal the fully qualified name of the provided type, because dependents
    // look bindings up by those strings.
    map.contributeProvidesBinding("nl.miribex.mpos.ui.search.SearchView", new ProvideSearchViewProvidesAdapter(module));
    map.contributeProvidesBinding("nl.miribex.mpos.ui.search.SearchPresenter", new ProvideSearchPresenterProvidesAdapter(module));
    map.contributeProvidesBinding("nl.miribex.mpos.data.Workspace", new ProvideWorkspaceProvidesAdapter(module));
  }

  /**
   * A {@code @Provides} method for {@link AccountDetailsFragment.AccountDetailsModule#provideSearchView(MainView)}.
   */
  public static final class ProvideSearchViewProvidesAdapter extends ProvidesBinding<SearchView> {
    /**
     * Module instance that holds the fragment; get delegates to it.
     */
    private final AccountDetailsModule module;

    /**
     * Filled by attach and null before linking, so get is only valid after the linker has run.
     */
    private Binding<MainView> view;

    public ProvideSearchViewProvidesAdapter(AccountDetailsModule module) {
      // true marks the binding as a singleton, so within this graph provideSearchView runs once
      // and its view is reused.
      super("nl.miribex.mpos.ui.search.SearchView", true, "nl.miribex.mpos.ui.accountDetails.AccountDetailsFragment.AccountDetailsModule", "provideSearchView");
      this.module = module;
      setLibrary(false);
    }

    @Override public void attach(Linker linker) {
      // MainView is not provided here and must come from the parent graph. The module class and
      // class loader let the linker name the requester and load the binding.
      view = (Binding<MainView>) linker.requestBinding("nl.miribex.mpos.ui.main.MainView", AccountDetailsModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings,
        Set<Binding<?>> injectMembersBindings) {
      // Only provision dependencies are reported; the provider method injects no fields, so the
      // members-injection set is left untouched.
      getBindings.add(view);
    }

    /**
     * Resolves MainView at call time and hands it to the module method.
     */
    @Override public SearchView get() {
      return module.provideSearchView(view.get());
    }
  }

  /**
   * A {@code @Provides} method for {@link AccountDetailsFragment.AccountDetailsModule#provideSearchPresenter(SearchView, NavigationController, ActionFactory, ServicesFactory, Bus, Workspace)}.
   */
  public static final class ProvideSearchPresenterProvidesAdapter extends ProvidesBinding<SearchPresenter> {
    private final AccountDetailsModule module;

    private Binding<SearchView> view;

    private Binding<NavigationController> nc;

    private Binding<ActionFactory> af;

    private Binding<ServicesFactory> sf;

    private Binding<Bus> bus;

    private Binding<Workspace> workspace;

    public ProvideSearchPresenterProvidesAdapter(AccountDetailsModule module) {
      super("nl.miribex.mpos.ui.search.SearchPresenter", true, "nl.miribex.mpos.ui.accountDetails.AccountDetailsFragment.AccountDetailsModule", "provideSearchPresenter");
      this.module = module;
      setLibrary(false);
    }

    @Override public void attach(Linker linker) {
      // SearchView resolves to this module's singleton binding, so the presenter shares its view
      // instance with any other SearchView dependent in this graph.
      view = (Binding<SearchView>) linker.requestBinding("nl.miribex.mpos.ui.search.SearchView", AccountDetailsModule.class, getClass().getClassLoader());
      nc = (Binding<NavigationController>) linker.requestBinding("nl.miribex.mpos.ui.main.NavigationController", AccountDetailsModule.class, getClass().getClassLoader());
      af = (Binding<ActionFactory>) linker.requestBinding("nl.miribex.mpos.action.ActionFactory", AccountDetailsModule.class, getClass().getClassLoader());
      sf = (Binding<ServicesFactory>) linker.requestBinding("com.zalteto.epos.services.ServicesFactory", AccountDetailsModule.class, getClass().getClassLoader());
      bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", AccountDetailsModule.class, getClass().getClassLoader());
      // Workspace resolves to this module's unscoped binding, so its value is read from the
      // fragment when the presenter is built.
      workspace = (Binding<Workspace>) linker.requestBinding("nl.miribex.mpos.data.Workspace", AccountDetailsModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings,
        Set<Binding<?>> injectMembersBindings) {
      getBindings.add(view);
      getBindings.add(nc);
      getBindings.add(af);
      getBindings.add(sf);
      getBindings.add(bus);
      getBindings.add(workspace);
    }

    @Override public SearchPresenter get() {
      // Argument order must match the module method's parameters: view, navigation controller,
      // action factory, services factory, bus, workspace.
      return module.provideSearchPresenter(view.get(), nc.get(), af.get(), sf.get(), bus.get(), workspace.get());
    }
  }

  /**
   * A {@code @Provides} method for {@link AccountDetailsFragment.AccountDetailsModule#provideWorkspace()}.
   */
  public static final class ProvideWorkspaceProvidesAdapter extends ProvidesBinding<Workspace> {
    private final AccountDetailsModule module;

    public ProvideWorkspaceProvidesAdapter(AccountDetailsModule module) {
      // false leaves this binding unscoped, so every get calls provideWorkspace again. It has no
      // parameters, so it needs no attach or getDependencies.
      super("nl.miribex.mpos.data.Workspace", false, "nl.miribex.mpos.ui.accountDetails.AccountDetailsFragment.AccountDetailsModule", "provideWorkspace");
      this.module = module;
      setLibrary(false);
    }

    @Override public Workspace get() {
      return module.provideWorkspace();
    }
  }
}
