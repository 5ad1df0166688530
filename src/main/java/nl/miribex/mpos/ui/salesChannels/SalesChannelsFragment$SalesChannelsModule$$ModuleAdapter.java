/*
 * Registers the two provider methods of SalesChannelsModule with a Dagger 1 object graph.
 * getBindings adds one binding for SalesChannelsView and one for Workspace, each under the key of
 * its type name. The view binding asks for MainView when it is linked (attach), declares it as a
 * dependency, and passes its value to provideView on each get. The workspace binding has no
 * dependencies.
 */
package nl.miribex.mpos.ui.salesChannels;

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
 * the {@code @Provides} methods of SalesChannelsFragment.SalesChannelsModule.
 */
public final class SalesChannelsFragment$SalesChannelsModule$$ModuleAdapter extends ModuleAdapter<SalesChannelsFragment.SalesChannelsModule> {
  /**
   * Member-injection keys for the five classes listed in the module's injects, in the "members/"
   * form the graph looks up.
   */
  private static final String[] INJECTS = { "members/nl.miribex.mpos.ui.salesChannels.SalesChannelsFragment", "members/nl.miribex.mpos.ui.common.GenericSelectDialog", "members/nl.miribex.mpos.ui.common.ConfirmDialog", "members/nl.miribex.mpos.ui.common.NotificationsDialog", "members/nl.miribex.mpos.ui.winsale.ClientInfoDialog", };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public SalesChannelsFragment$SalesChannelsModule$$ModuleAdapter() {
    // Arguments in order: module class, injectable keys, static injections, overrides false,
    // includes, complete true, library false.
    super(SalesChannelsFragment.SalesChannelsModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override
  public void getBindings(BindingsGroup bindings, SalesChannelsFragment.SalesChannelsModule module) {
    // Each key is the fully qualified type name, so other bindings that ask for that type receive
    // these providers.
    bindings.contributeProvidesBinding("nl.miribex.mpos.ui.salesChannels.SalesChannelsView", new ProvideViewProvidesAdapter(module));
    bindings.contributeProvidesBinding("nl.miribex.mpos.data.Workspace", new ProvideWorkspaceProvidesAdapter(module));
  }

  public static final class ProvideViewProvidesAdapter extends ProvidesBinding<SalesChannelsView> {
    private final SalesChannelsFragment.SalesChannelsModule module;
    private Binding<MainView> view;

    public ProvideViewProvidesAdapter(SalesChannelsFragment.SalesChannelsModule module) {
      // The second argument marks the binding as a singleton, matching @Singleton on provideView,
      // so the graph creates one SalesChannelsView per graph.
      super("nl.miribex.mpos.ui.salesChannels.SalesChannelsView", true, "nl.miribex.mpos.ui.salesChannels.SalesChannelsFragment.SalesChannelsModule", "provideView");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      // Resolves the MainView binding from the graph this module is added to; the linker must run
      // this before get.
      view = (Binding<MainView>) linker.requestBinding("nl.miribex.mpos.ui.main.MainView", SalesChannelsFragment.SalesChannelsModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Declaring MainView as a dependency lets the graph check that it can be supplied.
      getBindings.add(view);
    }

    @Override
    public SalesChannelsView get() {
      return module.provideView(view.get());
    }
  }

  public static final class ProvideWorkspaceProvidesAdapter extends ProvidesBinding<Workspace> {
    private final SalesChannelsFragment.SalesChannelsModule module;

    public ProvideWorkspaceProvidesAdapter(SalesChannelsFragment.SalesChannelsModule module) {
      // Not a singleton: each request calls provideWorkspace again.
      super("nl.miribex.mpos.data.Workspace", false, "nl.miribex.mpos.ui.salesChannels.SalesChannelsFragment.SalesChannelsModule", "provideWorkspace");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Workspace get() {
      return module.provideWorkspace();
    }
  }
}
