/*
 * Exposes the menu module's provider methods to the injection runtime as bindings, each keyed by a
 * fully qualified type name. getBindings registers four bindings. The linker then calls attach on
 * each to resolve what it needs, getDependencies to learn the dependency graph, and get to build a
 * value by calling the matching method on the module instance the binding holds. MenuView needs
 * MainView and Settings, which are not provided here and so must come from the parent graph.
 * FragmentView and OnClickHandler both need MenuView, and Workspace needs nothing injected.
 */
package nl.miribex.mpos.ui.menu;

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

public final class MenuFragment$MenuModule$$ModuleAdapter extends ModuleAdapter<MenuFragment.MenuModule> {
  /**
   * Keys in the "members/" form, one for each class in the module's injects list, naming the types
   * whose fields a graph built with this module can fill in.
   */
  private static final String[] INJECTS = { "members/nl.miribex.mpos.ui.menu.MenuFragment", "members/nl.miribex.mpos.ui.menu.accordion.AccordionPagerView", "members/nl.miribex.mpos.ui.menu.chooser.CategoryPagerView", "members/nl.miribex.mpos.ui.common.AmountCalculatorDialog", "members/nl.miribex.mpos.ui.common.ExtraCalculatorDialog", "members/nl.miribex.mpos.ui.common.CalculatorDialog", "members/nl.miribex.mpos.ui.common.wizard.CashActionsDialog", "members/nl.miribex.mpos.ui.common.ConfirmDialog", "members/nl.miribex.mpos.ui.common.WebShopDeliveryTimeDialog", "members/nl.miribex.mpos.ui.common.DiscountSelectDialog", "members/nl.miribex.mpos.ui.common.FindRelationDialog", "members/nl.miribex.mpos.ui.common.GenericSelectDialog", "members/nl.miribex.mpos.ui.common.SelectPriceLevelDialog", "members/nl.miribex.mpos.ui.common.ServiceLevelDialog", "members/nl.miribex.mpos.ui.common.NotificationsDialog", "members/nl.miribex.mpos.ui.common.CheckBalanceDialog", "members/nl.miribex.mpos.ui.winsale.ClientInfoDialog", };
  private static final Class<?>[] STATIC_INJECTIONS = {  };
  private static final Class<?>[] INCLUDES = {  };

  public MenuFragment$MenuModule$$ModuleAdapter() {
    // With complete set to true, every dependency must be resolvable once the module sits on its
    // parent graph, which here has to supply MainView and Settings.
    super(nl.miribex.mpos.ui.menu.MenuFragment.MenuModule.class, INJECTS, STATIC_INJECTIONS,
        false /*overrides*/,
        INCLUDES,
        true /*complete*/,
        false /*library*/);
  }

  @Override
  public void getBindings(BindingsGroup br, nl.miribex.mpos.ui.menu.MenuFragment.MenuModule module) {
    // Because each key is a type name, a request for that type anywhere in the graph resolves to
    // the adapter registered on that line.
    br.contributeProvidesBinding("nl.miribex.mpos.ui.menu.MenuView", new ProvideMenuViewProvidesAdapter(module));
    br.contributeProvidesBinding("nl.miribex.mpos.ui.FragmentView", new ProvideFragmentViewProvidesAdapter(module));
    br.contributeProvidesBinding("nl.miribex.mpos.utils.OnClickHandler", new ProvideOnClickHandlerProvidesAdapter(module));
    br.contributeProvidesBinding("nl.miribex.mpos.data.Workspace", new ProvideWorkspaceProvidesAdapter(module));
  }

  /**
   * A {@code ProvidesBinding<MenuView>} implementation which satisfies Dagger's
   * requirements for an injectable location.
   */
  public static final class ProvideMenuViewProvidesAdapter extends ProvidesBinding<MenuView> {
    /**
     * These bindings stay null until attach runs, so get must not be called before linking.
     */
    private Binding<MainView> view;
    private Binding<Settings> settings;
    private final MenuFragment.MenuModule module;

    public ProvideMenuViewProvidesAdapter(MenuFragment.MenuModule module) {
      // IS_SINGLETON mirrors the @Singleton on provideMenuView. Within one graph the MenuView is
      // built once, and the FragmentView and OnClickHandler bindings that request it share that
      // instance.
      super("nl.miribex.mpos.ui.menu.MenuView", IS_SINGLETON, "nl.miribex.mpos.ui.menu.MenuFragment.MenuModule", "provideMenuView");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      view = (Binding<MainView>) linker.requestBinding("nl.miribex.mpos.ui.main.MainView", MenuFragment.MenuModule.class, getClass().getClassLoader());
      settings = (Binding<Settings>) linker.requestBinding("nl.miribex.mpos.data.Settings", MenuFragment.MenuModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Both go into getBindings rather than injectMembersBindings because they are passed as
      // method arguments, not injected into fields.
      getBindings.add(view);
      getBindings.add(settings);
    }

    @Override
    public MenuView get() {
      // MainView and Settings are resolved first, then passed to the module method in that order.
      return module.provideMenuView(view.get(), settings.get());
    }
  }

  /**
   * A {@code ProvidesBinding<FragmentView>} implementation which satisfies Dagger's
   * requirements for an injectable location.
   */
  public static final class ProvideFragmentViewProvidesAdapter extends ProvidesBinding<FragmentView> {
    private Binding<MenuView> view;
    private final MenuFragment.MenuModule module;

    public ProvideFragmentViewProvidesAdapter(MenuFragment.MenuModule module) {
      // NOT_SINGLETON means every get calls provideFragmentView again, but that call returns the
      // MenuView it is handed, which is the shared singleton.
      super("nl.miribex.mpos.ui.FragmentView", NOT_SINGLETON, "nl.miribex.mpos.ui.menu.MenuFragment.MenuModule", "provideFragmentView");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      view = (Binding<MenuView>) linker.requestBinding("nl.miribex.mpos.ui.menu.MenuView", MenuFragment.MenuModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(view);
    }

    @Override
    public FragmentView get() {
      return module.provideFragmentView(view.get());
    }
  }

  /**
   * A {@code ProvidesBinding<OnClickHandler>} implementation which satisfies Dagger's
   * requirements for an injectable location.
   */
  public static final class ProvideOnClickHandlerProvidesAdapter extends ProvidesBinding<OnClickHandler> {
    private Binding<MenuView> view;
    private final MenuFragment.MenuModule module;

    public ProvideOnClickHandlerProvidesAdapter(MenuFragment.MenuModule module) {
      // Not a singleton, so every get asks the shared MenuView again for its action click handler.
      super("nl.miribex.mpos.utils.OnClickHandler", NOT_SINGLETON, "nl.miribex.mpos.ui.menu.MenuFragment.MenuModule", "provideOnClickHandler");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      view = (Binding<MenuView>) linker.requestBinding("nl.miribex.mpos.ui.menu.MenuView", MenuFragment.MenuModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(view);
    }

    @Override
    public OnClickHandler get() {
      return module.provideOnClickHandler(view.get());
    }
  }

  /**
   * A {@code ProvidesBinding<Workspace>} implementation which satisfies Dagger's
   * requirements for an injectable location.
   */
  public static final class ProvideWorkspaceProvidesAdapter extends ProvidesBinding<Workspace> {
    private final MenuFragment.MenuModule module;

    public ProvideWorkspaceProvidesAdapter(MenuFragment.MenuModule module) {
      // There is no attach or getDependencies override because provideWorkspace takes no
      // arguments. Each get reads the fragment's current workspace anew.
      super("nl.miribex.mpos.data.Workspace", NOT_SINGLETON, "nl.miribex.mpos.ui.menu.MenuFragment.MenuModule", "provideWorkspace");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Workspace get() {
      return module.provideWorkspace();
    }
  }
}
