/*
 * Describes AreaFragment.AreaModule to Dagger 1 in code. It lists the types the module may inject
 * and registers one binding for each @Provides method, and each binding forwards to the module
 * instance.
 */
package nl.miribex.mpos.ui.area;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.main.MainView;

/**
 * Hand-written adapter of AreaFragment.AreaModule, in the form of the other fragments' adapters
 * (no dagger-compiler runs). The INJECTS must match the module's injects list.
 */
public final class AreaFragment$AreaModule$$ModuleAdapter extends ModuleAdapter<AreaFragment.AreaModule> {
  /**
   * Each entry is Dagger's "members/" key plus the class's full name. A class that is renamed or
   * moved breaks the lookup at runtime, not at compile time.
   */
  private static final String[] INJECTS = { "members/nl.miribex.mpos.ui.area.AreaFragment", "members/nl.miribex.mpos.ui.area.AreaActionDialog", "members/nl.miribex.mpos.ui.common.ConfirmDialog", "members/nl.miribex.mpos.ui.common.NotificationsDialog", "members/nl.miribex.mpos.ui.winsale.ClientInfoDialog", };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public AreaFragment$AreaModule$$ModuleAdapter() {
    // The flags are, in order, overrides false, complete true and library false. These match
    // @Module's defaults, since AreaModule sets only injects.
    super(AreaFragment.AreaModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override
  public void getBindings(BindingsGroup map, AreaFragment.AreaModule module) {
    map.contributeProvidesBinding("nl.miribex.mpos.ui.area.AreaView", new ProvideAreaViewProvidesAdapter(module));
    map.contributeProvidesBinding("nl.miribex.mpos.data.Workspace", new ProvideWorkspaceProvidesAdapter(module));
  }

  public static final class ProvideAreaViewProvidesAdapter extends ProvidesBinding<AreaView> {
    private final AreaFragment.AreaModule module;
    private Binding<MainView> view;

    public ProvideAreaViewProvidesAdapter(AreaFragment.AreaModule module) {
      // IS_SINGLETON mirrors the @Singleton on provideAreaView, so the graph keeps a single
      // AreaView.
      super("nl.miribex.mpos.ui.area.AreaView", IS_SINGLETON, "nl.miribex.mpos.ui.area.AreaFragment.AreaModule", "provideAreaView");
      this.module = module;
      setLibrary(false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // This module does not provide MainView, so the linker resolves it from the graph this
      // module is added to.
      view = (Binding<MainView>) linker.requestBinding("nl.miribex.mpos.ui.main.MainView", AreaFragment.AreaModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Declaring the MainView binding lets Dagger link it before get is called.
      getBindings.add(view);
    }

    @Override
    public AreaView get() {
      return module.provideAreaView(view.get());
    }
  }

  public static final class ProvideWorkspaceProvidesAdapter extends ProvidesBinding<Workspace> {
    private final AreaFragment.AreaModule module;

    public ProvideWorkspaceProvidesAdapter(AreaFragment.AreaModule module) {
      // NOT_SINGLETON means each request calls provideWorkspace again. No attach is needed because
      // the method takes no parameters.
      super("nl.miribex.mpos.data.Workspace", NOT_SINGLETON, "nl.miribex.mpos.ui.area.AreaFragment.AreaModule", "provideWorkspace");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Workspace get() {
      return module.provideWorkspace();
    }
  }
}
