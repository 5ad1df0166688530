/*
 * Registers the presenter binding of ActiveShiftsModule with a Dagger object graph without
 * reflection. getBindings contributes one binding under the presenter's key. When the graph links,
 * attach looks up the five bindings that providePresenter takes, getDependencies reports them, and
 * get calls providePresenter with their current values. The view, navigation, action, services and
 * bus bindings come from the graph this module is added onto, since the module itself provides
 * only the presenter.
 */
package nl.miribex.mpos.ui.shift;

import com.zalteto.epos.services.ServicesFactory;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.ui.main.MainView;
import nl.miribex.mpos.ui.main.NavigationController;

/**
 * Written by hand in the form dagger-compiler gives (no annotation processing in this build):
 * the {@code @Provides} method of ActiveShiftsFragment.ActiveShiftsModule.
 */
public final class ActiveShiftsFragment$ActiveShiftsModule$$ModuleAdapter extends ModuleAdapter<ActiveShiftsFragment.ActiveShiftsModule> {
  /**
   * Members-injection keys for the types listed in the module's injects, the same five classes in
   * the same order.
   */
  private static final String[] INJECTS = { "members/nl.miribex.mpos.ui.shift.ActiveShiftsFragment", "members/nl.miribex.mpos.ui.common.GenericSelectDialog", "members/nl.miribex.mpos.ui.common.ConfirmDialog", "members/nl.miribex.mpos.ui.common.NotificationsDialog", "members/nl.miribex.mpos.ui.winsale.ClientInfoDialog", };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public ActiveShiftsFragment$ActiveShiftsModule$$ModuleAdapter() {
    // The false before INCLUDES means this module overrides no bindings; true marks it complete,
    // and the last false marks it as not a library module.
    super(ActiveShiftsFragment.ActiveShiftsModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override
  public void getBindings(BindingsGroup bindings, ActiveShiftsFragment.ActiveShiftsModule module) {
    // The key must equal the name the linker requests for the fragment's presenter field; for a
    // nested class that name uses '$'.
    bindings.contributeProvidesBinding("nl.miribex.mpos.ui.shift.ActiveShiftsFragment$ActiveShiftsPresenter", new ProvidePresenterProvidesAdapter(module));
  }

  public static final class ProvidePresenterProvidesAdapter extends ProvidesBinding<ActiveShiftsFragment.ActiveShiftsPresenter> {
    private final ActiveShiftsFragment.ActiveShiftsModule module;
    private Binding<MainView> view;
    private Binding<NavigationController> nc;
    private Binding<ActionFactory> af;
    private Binding<ServicesFactory> sf;
    private Binding<Bus> bus;

    public ProvidePresenterProvidesAdapter(ActiveShiftsFragment.ActiveShiftsModule module) {
      // true marks the binding as a singleton, matching @Singleton on providePresenter, so the
      // graph calls providePresenter once and hands out the same presenter each time.
      super("nl.miribex.mpos.ui.shift.ActiveShiftsFragment$ActiveShiftsPresenter", true, "nl.miribex.mpos.ui.shift.ActiveShiftsFragment.ActiveShiftsModule", "providePresenter");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      // Each request is made on behalf of the module class and resolved when the graph links; get
      // needs attach to have run first.
      view = (Binding<MainView>) linker.requestBinding("nl.miribex.mpos.ui.main.MainView", ActiveShiftsFragment.ActiveShiftsModule.class, getClass().getClassLoader());
      nc = (Binding<NavigationController>) linker.requestBinding("nl.miribex.mpos.ui.main.NavigationController", ActiveShiftsFragment.ActiveShiftsModule.class, getClass().getClassLoader());
      af = (Binding<ActionFactory>) linker.requestBinding("nl.miribex.mpos.action.ActionFactory", ActiveShiftsFragment.ActiveShiftsModule.class, getClass().getClassLoader());
      sf = (Binding<ServicesFactory>) linker.requestBinding("com.zalteto.epos.services.ServicesFactory", ActiveShiftsFragment.ActiveShiftsModule.class, getClass().getClassLoader());
      bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", ActiveShiftsFragment.ActiveShiftsModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Reporting the five dependencies lets the linker check and link them before get is called.
      getBindings.add(view);
      getBindings.add(nc);
      getBindings.add(af);
      getBindings.add(sf);
      getBindings.add(bus);
    }

    @Override
    public ActiveShiftsFragment.ActiveShiftsPresenter get() {
      return module.providePresenter(view.get(), nc.get(), af.get(), sf.get(), bus.get());
    }
  }
}
