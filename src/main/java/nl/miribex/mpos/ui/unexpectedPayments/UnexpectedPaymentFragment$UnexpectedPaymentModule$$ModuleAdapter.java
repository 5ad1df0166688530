/*
 * Registers the two bindings of UnexpectedPaymentModule with a Dagger object graph without
 * reflection. getBindings contributes a view binding and a workspace binding. The view binding
 * asks the graph for MainView in attach, reports it in getDependencies and passes it to
 * provideView. The workspace binding has no dependencies and calls provideWorkspace on each get.
 */
package nl.miribex.mpos.ui.unexpectedPayments;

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
 * the {@code @Provides} methods of UnexpectedPaymentFragment.UnexpectedPaymentModule.
 */
public final class UnexpectedPaymentFragment$UnexpectedPaymentModule$$ModuleAdapter extends ModuleAdapter<UnexpectedPaymentFragment.UnexpectedPaymentModule> {
  /**
   * Members-injection keys for the five classes in the module's injects list, in the same order.
   */
  private static final String[] INJECTS = { "members/nl.miribex.mpos.ui.unexpectedPayments.UnexpectedPaymentFragment", "members/nl.miribex.mpos.ui.common.GenericSelectDialog", "members/nl.miribex.mpos.ui.common.ConfirmDialog", "members/nl.miribex.mpos.ui.common.NotificationsDialog", "members/nl.miribex.mpos.ui.winsale.ClientInfoDialog", };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public UnexpectedPaymentFragment$UnexpectedPaymentModule$$ModuleAdapter() {
    // No overrides, no included modules and no static injections; the module is marked complete
    // and not a library.
    super(UnexpectedPaymentFragment.UnexpectedPaymentModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override
  public void getBindings(BindingsGroup bindings, UnexpectedPaymentFragment.UnexpectedPaymentModule module) {
    bindings.contributeProvidesBinding("nl.miribex.mpos.ui.unexpectedPayments.UnexpectedPaymentView", new ProvideViewProvidesAdapter(module));
    // A Workspace requested from this graph resolves to the fragment's workspace through this
    // binding.
    bindings.contributeProvidesBinding("nl.miribex.mpos.data.Workspace", new ProvideWorkspaceProvidesAdapter(module));
  }

  public static final class ProvideViewProvidesAdapter extends ProvidesBinding<UnexpectedPaymentView> {
    private final UnexpectedPaymentFragment.UnexpectedPaymentModule module;
    private Binding<MainView> view;

    public ProvideViewProvidesAdapter(UnexpectedPaymentFragment.UnexpectedPaymentModule module) {
      // true marks the view as a singleton, matching @Singleton on provideView, so one
      // UnexpectedPaymentView is shared within the graph.
      super("nl.miribex.mpos.ui.unexpectedPayments.UnexpectedPaymentView", true, "nl.miribex.mpos.ui.unexpectedPayments.UnexpectedPaymentFragment.UnexpectedPaymentModule", "provideView");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      // MainView is not provided by this module, so it resolves from the graph the module is added
      // onto.
      view = (Binding<MainView>) linker.requestBinding("nl.miribex.mpos.ui.main.MainView", UnexpectedPaymentFragment.UnexpectedPaymentModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(view);
    }

    @Override
    public UnexpectedPaymentView get() {
      return module.provideView(view.get());
    }
  }

  public static final class ProvideWorkspaceProvidesAdapter extends ProvidesBinding<Workspace> {
    private final UnexpectedPaymentFragment.UnexpectedPaymentModule module;

    public ProvideWorkspaceProvidesAdapter(UnexpectedPaymentFragment.UnexpectedPaymentModule module) {
      // false means no singleton, so every request calls provideWorkspace again and gets the
      // workspace the fragment holds at that moment.
      super("nl.miribex.mpos.data.Workspace", false, "nl.miribex.mpos.ui.unexpectedPayments.UnexpectedPaymentFragment.UnexpectedPaymentModule", "provideWorkspace");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Workspace get() {
      return module.provideWorkspace();
    }
  }
}
