package nl.miribex.mpos.ui.area;

import com.zalteto.epos.services.ServicesFactory;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.WorkspacePresenter;
import nl.miribex.mpos.ui.main.NavigationController;

/**
 * A {@code dagger.internal.Binding} implementation for {@link nl.miribex.mpos.ui.area.AreaPresenter}.
 *
 * <p>This implementation is non-default since the class has injectable members.
 *
 * @see nl.miribex.mpos.ui.area.AreaPresenter
 */
public final class AreaPresenter$$InjectAdapter extends Binding<AreaPresenter> {
  /**
   * One binding per AreaPresenter constructor parameter, plus the superclass members binding.
   */
  private Binding<AreaView> view;

  private Binding<NavigationController> navController;

  private Binding<ActionFactory> actionFactory;

  private Binding<ServicesFactory> servicesFactory;

  private Binding<Bus> bus;

  private Binding<Workspace> workspace;

  private Binding<WorkspacePresenter> supertype;

  /**
   * Creates a new binding to {@link nl.miribex.mpos.ui.area.AreaPresenter}, injecting its
   * dependencies through its {@code @Inject} constructor.
   */
  public AreaPresenter$$InjectAdapter() {
    // The first key provides instances and the "members/" key is for member injection. true marks
    // the binding as a singleton, matching @Singleton on AreaPresenter.
    super("nl.miribex.mpos.ui.area.AreaPresenter", "members/nl.miribex.mpos.ui.area.AreaPresenter",
        true, AreaPresenter.class);
  }

  /**
   * Links to dependencies of this binding with a keys to other Dagger providers.
   *
   * @param linker used to request bindings to other Dagger providers.
   */
  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified type names and must match the keys the providers register.
    view = (Binding<AreaView>) linker.requestBinding("nl.miribex.mpos.ui.area.AreaView", AreaPresenter.class, getClass().getClassLoader());
    navController = (Binding<NavigationController>) linker.requestBinding("nl.miribex.mpos.ui.main.NavigationController", AreaPresenter.class, getClass().getClassLoader());
    actionFactory = (Binding<ActionFactory>) linker.requestBinding("nl.miribex.mpos.action.ActionFactory", AreaPresenter.class, getClass().getClassLoader());
    servicesFactory = (Binding<ServicesFactory>) linker.requestBinding("com.zalteto.epos.services.ServicesFactory", AreaPresenter.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", AreaPresenter.class, getClass().getClassLoader());
    workspace = (Binding<Workspace>) linker.requestBinding("nl.miribex.mpos.data.Workspace", AreaPresenter.class, getClass().getClassLoader());
    // Requested so that fields WorkspacePresenter declares with @Inject get filled.
    supertype = (Binding<WorkspacePresenter>) linker.requestBinding("members/nl.miribex.mpos.ui.WorkspacePresenter", AreaPresenter.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Adds the dependencies of this binding to {@code dependencies}.
   *
   * @param getBindings database of bindings to inject dependencies into.
   * @param injectMembersBindings database of members injections to inject members onto.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(view);
    getBindings.add(navController);
    getBindings.add(actionFactory);
    getBindings.add(servicesFactory);
    getBindings.add(bus);
    getBindings.add(workspace);
    // The supertype is only needed for member injection, not for constructing instances.
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance, 
   * recursively injecting all of its superclasses.

   * @param object object whose members to inject.
   */
  @Override
  public void injectMembers(AreaPresenter object) {
    supertype.injectMembers(object);
  }

  /**
   * Returns the {@link nl.miribex.mpos.ui.area.AreaPresenter} instance to be injected with the given members.
   */
  @Override
  public AreaPresenter get() {
    // Arguments follow the AreaPresenter constructor order. Superclass fields are injected after
    // construction, so they are not available inside the constructor.
    AreaPresenter result = new AreaPresenter(view.get(), navController.get(), actionFactory.get(), servicesFactory.get(), bus.get(), workspace.get());
    injectMembers(result);
    return result;
  }
}
