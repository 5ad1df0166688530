/*
 * Registers the two providers of OrderFragment.OrderModule, OrderView and Workspace, with a Dagger
 * object graph. getBindings contributes one ProvidesBinding per key, and each one holds the module
 * instance and calls the matching module method on get. The OrderView provider first has its
 * MainView and Settings bindings linked in attach, then passes their values to provideOrderView.
 * The Workspace provider needs no dependencies and just calls provideWorkspace.
 */
package nl.miribex.mpos.ui.order;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.main.MainView;

/**
 * A manifest of {@link nl.miribex.mpos.ui.order.OrderFragment.OrderModule}.
 * 
 */
public final class OrderFragment$OrderModule$$ModuleAdapter extends ModuleAdapter<nl.miribex.mpos.ui.order.OrderFragment.OrderModule> {
  /**
   * Entry points: members-injection keys for the fragment and six dialog classes that a graph
   * using this module is declared to inject.
   */
  private static final String[] INJECTS = { "members/nl.miribex.mpos.ui.order.OrderFragment", "members/nl.miribex.mpos.ui.common.CalculatorDialog", "members/nl.miribex.mpos.ui.common.ConfirmDialog", "members/nl.miribex.mpos.ui.common.DiscountSelectDialog", "members/nl.miribex.mpos.ui.common.GenericSelectDialog", "members/nl.miribex.mpos.ui.common.ServiceLevelDialog", "members/nl.miribex.mpos.ui.common.NotificationsDialog", };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public OrderFragment$OrderModule$$ModuleAdapter() {
    // Flags after the arrays, in order: not overriding, no included modules, complete, not a
    // library module.
    super(nl.miribex.mpos.ui.order.OrderFragment.OrderModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override
  public void getBindings(BindingsGroup map, nl.miribex.mpos.ui.order.OrderFragment.OrderModule module) {
    map.contributeProvidesBinding("nl.miribex.mpos.ui.order.OrderView", new ProvideOrderViewProvidesAdapter(module));
    map.contributeProvidesBinding("nl.miribex.mpos.data.Workspace", new ProvideWorkspaceProvidesAdapter(module));
  }

  /**
   * A {@link ProvidesBinding @Provides} method's binding.
   * 
   */
  public static final class ProvideWorkspaceProvidesAdapter extends ProvidesBinding<Workspace> {
    private final nl.miribex.mpos.ui.order.OrderFragment.OrderModule module;

    public ProvideWorkspaceProvidesAdapter(nl.miribex.mpos.ui.order.OrderFragment.OrderModule module) {
      // Not singleton: each get calls provideWorkspace again and so reads the fragment's current
      // workspace.
      super("nl.miribex.mpos.data.Workspace", false, "nl.miribex.mpos.ui.order.OrderFragment.OrderModule", "provideWorkspace");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Workspace get() {
      return module.provideWorkspace();
    }
  }

  /**
   * A {@link ProvidesBinding @Provides} method's binding.
   * 
   */
  public static final class ProvideOrderViewProvidesAdapter extends ProvidesBinding<nl.miribex.mpos.ui.order.OrderView> {
    private final nl.miribex.mpos.ui.order.OrderFragment.OrderModule module;
    private Binding<MainView> view;
    private Binding<Settings> settings;

    public ProvideOrderViewProvidesAdapter(nl.miribex.mpos.ui.order.OrderFragment.OrderModule module) {
      // Singleton within the graph, so every injection of OrderView in that graph gets the same
      // instance.
      super("nl.miribex.mpos.ui.order.OrderView", true, "nl.miribex.mpos.ui.order.OrderFragment.OrderModule", "provideOrderView");
      this.module = module;
      setLibrary(false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      view = (Binding<MainView>)linker.requestBinding("nl.miribex.mpos.ui.main.MainView", OrderFragment.OrderModule.class, getClass().getClassLoader());
      // Both are requested on behalf of OrderModule; attach must run before get, which
      // dereferences these bindings.
      settings = (Binding<Settings>)linker.requestBinding("nl.miribex.mpos.data.Settings", OrderFragment.OrderModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(view);
      getBindings.add(settings);
    }

    @Override
    public nl.miribex.mpos.ui.order.OrderView get() {
      // Resolves MainView and Settings at call time; the module builds the view around its own
      // fragment.
      return module.provideOrderView(view.get(), settings.get());
    }
  }
}
