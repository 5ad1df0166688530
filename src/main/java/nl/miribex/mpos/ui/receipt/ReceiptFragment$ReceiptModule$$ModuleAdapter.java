/*
 * Tells Dagger what ReceiptModule offers: the six classes it may members-inject, no static
 * injections and no included modules. getBindings registers two provider bindings under their type
 * names. ReceiptView comes from provideReceiptView, with MainView and Settings looked up from the
 * graph. Workspace comes from provideWorkspace, which needs no dependencies. The Linker turns
 * these keys into objects when something asks for them.
 */
package nl.miribex.mpos.ui.receipt;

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
 * A {@code ModuleAdapter} which can provide all bindings and members-injections
 * for {@code injects}-annotated types in {@link nl.miribex.mpos.ui.receipt.ReceiptFragment.ReceiptModule}.
 * The {@link dagger.internal.Linker} loads an instance when a requested key
 * is not otherwise available.
 * @see dagger.internal.ModuleAdapter
 */
public final class ReceiptFragment$ReceiptModule$$ModuleAdapter extends ModuleAdapter<ReceiptFragment.ReceiptModule> {
  /**
   * Members-injection keys for the fragment and its dialogs, which match the injects list on
   * ReceiptModule. Asking this module to inject any other class fails at graph validation.
   */
  private static final String[] INJECTS = {
      "members/nl.miribex.mpos.ui.receipt.ReceiptFragment",
      "members/nl.miribex.mpos.ui.common.CalculatorDialog",
      "members/nl.miribex.mpos.ui.common.ConfirmDialog",
      "members/nl.miribex.mpos.ui.common.DiscountSelectDialog",
      "members/nl.miribex.mpos.ui.common.GenericSelectDialog",
      "members/nl.miribex.mpos.ui.common.ServiceLevelDialog"
  };

  private static final Class<?>[] STATIC_INJECTIONS = {};

  private static final Class<?>[] INCLUDES = {};

  public ReceiptFragment$ReceiptModule$$ModuleAdapter() {
    // The two trailing flags mark the module as complete and not a library, so every dependency of
    // its providers must be resolvable from the parent graph.
    super(ReceiptFragment.ReceiptModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override
  public void getBindings(BindingsGroup map, ReceiptFragment.ReceiptModule module) {
    map.contributeProvidesBinding("nl.miribex.mpos.ui.receipt.ReceiptView", new ProvideReceiptViewProvidesAdapter(module));
    map.contributeProvidesBinding("nl.miribex.mpos.data.Workspace", new ProvideWorkspaceProvidesAdapter(module));
  }

  /**
   * A {@code Binding<ReceiptView>} implementation which satisfies
   * a Dagger binding to {@link ReceiptFragment.ReceiptModule#provideReceiptView(nl.miribex.mpos.ui.main.MainView, nl.miribex.mpos.data.Settings)}.
   */
  public static final class ProvideReceiptViewProvidesAdapter extends ProvidesBinding<ReceiptView> {
    private final ReceiptFragment.ReceiptModule module;
    private Binding<MainView> view;
    private Binding<Settings> settings;

    public ProvideReceiptViewProvidesAdapter(ReceiptFragment.ReceiptModule module) {
      // The second argument is true because provideReceiptView is @Singleton. Within one receipt
      // graph every request gets the same ReceiptView.
      super("nl.miribex.mpos.ui.receipt.ReceiptView", true, "nl.miribex.mpos.ui.receipt.ReceiptFragment.ReceiptModule", "provideReceiptView");
      this.module = module;
      setLibrary(false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // Both dependencies must come from the parent graph, because this module provides neither
      // MainView nor Settings.
      view = (Binding<MainView>) linker.requestBinding("nl.miribex.mpos.ui.main.MainView", ReceiptFragment.ReceiptModule.class, getClass().getClassLoader());
      settings = (Binding<Settings>) linker.requestBinding("nl.miribex.mpos.data.Settings", ReceiptFragment.ReceiptModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(view);
      getBindings.add(settings);
    }

    @Override
    public ReceiptView get() {
      // Each call goes to the module. Single-instance caching comes from the singleton flag passed
      // in the constructor, not from this method.
      return module.provideReceiptView(view.get(), settings.get());
    }
  }

  /**
   * A {@code Binding<Workspace>} implementation which satisfies
   * a Dagger binding to {@link ReceiptFragment.ReceiptModule#provideWorkspace()}.
   */
  public static final class ProvideWorkspaceProvidesAdapter extends ProvidesBinding<Workspace> {
    private final ReceiptFragment.ReceiptModule module;

    public ProvideWorkspaceProvidesAdapter(ReceiptFragment.ReceiptModule module) {
      // Not a singleton, so each request calls provideWorkspace again and picks up whatever
      // workspace the fragment holds at that moment.
      super("nl.miribex.mpos.data.Workspace", false, "nl.miribex.mpos.ui.receipt.ReceiptFragment.ReceiptModule", "provideWorkspace");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Workspace get() {
      return module.provideWorkspace();
    }
  }
}
