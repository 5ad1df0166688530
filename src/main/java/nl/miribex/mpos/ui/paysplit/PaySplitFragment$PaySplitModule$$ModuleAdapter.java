package nl.miribex.mpos.ui.paysplit;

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
 * A manifest of {@code @Provides} methods for {@link PaySplitFragment.PaySplitModule}.
 * This class should not be referenced by user code; it is public to work with Java's service loader.
 */
public final class PaySplitFragment$PaySplitModule$$ModuleAdapter extends ModuleAdapter<PaySplitFragment.PaySplitModule> {
  /**
   * These keys must match the injects list of PaySplitModule. The members prefix marks field
   * injection into an existing object, not construction.
   */
  private static final String[] INJECTS = { "members/nl.miribex.mpos.ui.paysplit.PaySplitFragment", "members/nl.miribex.mpos.ui.common.CalculatorDialog", "members/nl.miribex.mpos.ui.common.ConfirmDialog", "members/nl.miribex.mpos.ui.common.ExtraCalculatorDialog", "members/nl.miribex.mpos.ui.common.DiscountSelectDialog", "members/nl.miribex.mpos.ui.common.FindRelationDialog", "members/nl.miribex.mpos.ui.common.GenericSelectDialog", "members/nl.miribex.mpos.ui.common.SelectOptionsTreeDialog", "members/nl.miribex.mpos.ui.common.ServiceLevelDialog", "members/nl.miribex.mpos.ui.common.NotificationsDialog", };
  private static final Class<?>[] STATIC_INJECTIONS = {  };
  private static final Class<?>[] INCLUDES = {  };

  public PaySplitFragment$PaySplitModule$$ModuleAdapter() {
    // The empty arrays mirror the module annotation: no static injections and no included modules.
    super(PaySplitFragment.PaySplitModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override
  public void getBindings(BindingsGroup bindings, PaySplitFragment.PaySplitModule module) {
    // Keys are fully qualified type names. A key that differs from the injected type leaves that
    // dependency without a provider in this module.
    bindings.contributeProvidesBinding("nl.miribex.mpos.ui.paysplit.PaySplitView", new ProvidePaySplitViewProvidesAdapter(module));
    bindings.contributeProvidesBinding("nl.miribex.mpos.data.Workspace", new ProvideWorkspaceProvidesAdapter(module));
  }

  /**
   * A {@code @Provides} method for {@link PaySplitFragment.PaySplitModule#provideWorkspace}.
   * This class should not be referenced by user code; it is public to work with Java's service loader.
   */
  public static final class ProvideWorkspaceProvidesAdapter extends ProvidesBinding<Workspace> {
    private final PaySplitFragment.PaySplitModule module;

    public ProvideWorkspaceProvidesAdapter(PaySplitFragment.PaySplitModule module) {
      // false: not a singleton, so each get calls provideWorkspace again.
      super("nl.miribex.mpos.data.Workspace", false, "nl.miribex.mpos.ui.paysplit.PaySplitFragment.PaySplitModule", "provideWorkspace");
      this.module = module;
      setLibrary(false);
    }


    @Override
    public Workspace get() {
      return module.provideWorkspace();
    }
  }

  /**
   * A {@code @Provides} method for {@link PaySplitFragment.PaySplitModule#providePaySplitView}.
   * This class should not be referenced by user code; it is public to work with Java's service loader.
   */
  public static final class ProvidePaySplitViewProvidesAdapter extends ProvidesBinding<PaySplitView> {
    private final PaySplitFragment.PaySplitModule module;
    private Binding<MainView> view;
    private Binding<Settings> settings;

    public ProvidePaySplitViewProvidesAdapter(PaySplitFragment.PaySplitModule module) {
      // true matches @Singleton on providePaySplitView, so the graph caches the first PaySplitView
      // it builds.
      super("nl.miribex.mpos.ui.paysplit.PaySplitView", true, "nl.miribex.mpos.ui.paysplit.PaySplitFragment.PaySplitModule", "providePaySplitView");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      // This module provides neither MainView nor Settings, so both must resolve from the graph
      // this one extends.
      view = (Binding<MainView>) linker.requestBinding("nl.miribex.mpos.ui.main.MainView", PaySplitFragment.PaySplitModule.class, getClass().getClassLoader());
      settings = (Binding<Settings>) linker.requestBinding("nl.miribex.mpos.data.Settings", PaySplitFragment.PaySplitModule.class, getClass().getClassLoader());
    }


    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // These go in getBindings because they are passed as arguments to the provider method, not
      // injected into fields.
      getBindings.add(view);
      getBindings.add(settings);
    }

    @Override
    public PaySplitView get() {
      return module.providePaySplitView(view.get(), settings.get());
    }
  }
}
