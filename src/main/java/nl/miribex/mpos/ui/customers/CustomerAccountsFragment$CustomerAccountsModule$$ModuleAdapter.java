/*
 * Registers the bindings of CustomerAccountsModule with Dagger 1's runtime: the constructor hands
 * over the module's injects list, and getBindings contributes one ProvidesBinding per provider
 * method, keyed by the provided type's name. Each binding calls back into the module instance it
 * was built with, so both share that module's fragment. The view binding asks the linker for a
 * MainView binding in attach and resolves it in get, so it has to be linked before it is used.
 */
package nl.miribex.mpos.ui.customers;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.main.MainView;

/**
 * Written by hand in the form dagger-compiler gives (no annotation processing in this build):
 * the {@code @Provides} methods of CustomerAccountsFragment.CustomerAccountsModule.
 */
public final class CustomerAccountsFragment$CustomerAccountsModule$$ModuleAdapter extends ModuleAdapter<CustomerAccountsFragment.CustomerAccountsModule> {
  private static final String[] INJECTS = { "members/nl.miribex.mpos.ui.customers.CustomerAccountsFragment", "members/nl.miribex.mpos.ui.common.GenericSelectDialog", "members/nl.miribex.mpos.ui.common.ConfirmDialog", "members/nl.miribex.mpos.ui.common.NotificationsDialog", "members/nl.miribex.mpos.ui.winsale.ClientInfoDialog", };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public CustomerAccountsFragment$CustomerAccountsModule$$ModuleAdapter() {
    // The boolean arguments mirror the @Module attributes: overrides false, complete true, library
    // false.
    super(CustomerAccountsFragment.CustomerAccountsModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override
  public void getBindings(BindingsGroup bindings, CustomerAccountsFragment.CustomerAccountsModule module) {
    // Keys are plain fully qualified type names, so they must match the types of the fields being
    // injected.
    bindings.contributeProvidesBinding("nl.miribex.mpos.ui.customers.CustomerAccountsView", new ProvideViewProvidesAdapter(module));
    bindings.contributeProvidesBinding("nl.miribex.mpos.data.Workspace", new ProvideWorkspaceProvidesAdapter(module));
  }

  public static final class ProvideViewProvidesAdapter extends ProvidesBinding<CustomerAccountsView> {
    private final CustomerAccountsFragment.CustomerAccountsModule module;
    private Binding<MainView> view;

    public ProvideViewProvidesAdapter(CustomerAccountsFragment.CustomerAccountsModule module) {
      // The true second argument marks the binding as singleton, matching @Singleton on
      // provideView; the last two name the module and method it comes from.
      super("nl.miribex.mpos.ui.customers.CustomerAccountsView", true, "nl.miribex.mpos.ui.customers.CustomerAccountsFragment.CustomerAccountsModule", "provideView");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      // MainView is not provided by this module, so it has to come from the graph this module is
      // added onto.
      view = (Binding<MainView>) linker.requestBinding("nl.miribex.mpos.ui.main.MainView", CustomerAccountsFragment.CustomerAccountsModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Listing MainView as a dependency lets the graph link and check it before get is called.
      getBindings.add(view);
    }

    @Override
    public CustomerAccountsView get() {
      // Calls provideView with the linked MainView; as a singleton binding the graph keeps the
      // first result, so there is one CustomerAccountsView per fragment graph.
      return module.provideView(view.get());
    }
  }

  public static final class ProvideWorkspaceProvidesAdapter extends ProvidesBinding<Workspace> {
    private final CustomerAccountsFragment.CustomerAccountsModule module;

    public ProvideWorkspaceProvidesAdapter(CustomerAccountsFragment.CustomerAccountsModule module) {
      // Not a singleton (false), so each injection gets the workspace the fragment holds at that
      // moment.
      super("nl.miribex.mpos.data.Workspace", false, "nl.miribex.mpos.ui.customers.CustomerAccountsFragment.CustomerAccountsModule", "provideWorkspace");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Workspace get() {
      return module.provideWorkspace();
    }
  }
}
