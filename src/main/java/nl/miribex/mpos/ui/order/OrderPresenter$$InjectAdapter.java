/*
 * Dagger binding that creates OrderPresenter by constructor injection and then fills the fields
 * declared on WorkspacePresenter. attach fetches one binding per constructor argument plus the
 * superclass members binding. getDependencies reports the six argument bindings as get
 * dependencies and the superclass binding as a members dependency. get resolves all six values,
 * calls the constructor and then runs injectMembers, which only delegates to the superclass
 * binding because OrderPresenter declares no injected fields of its own.
 */
package nl.miribex.mpos.ui.order;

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
 * A binding that
 * injects the dependencies of {@link nl.miribex.mpos.ui.order.OrderPresenter}.
 */
public final class OrderPresenter$$InjectAdapter extends Binding<OrderPresenter> {
  private Binding<nl.miribex.mpos.ui.order.OrderView> view;
  private Binding<NavigationController> nc;
  private Binding<ActionFactory> actionFactory;
  private Binding<ServicesFactory> servicesFactory;
  private Binding<Bus> bus;
  private Binding<Workspace> workspace;
  private Binding<WorkspacePresenter> supertype;

  public OrderPresenter$$InjectAdapter() {
    // The true flag marks it singleton, matching @Singleton on the class, so a graph hands out one
    // presenter.
    super("nl.miribex.mpos.ui.order.OrderPresenter", "members/nl.miribex.mpos.ui.order.OrderPresenter", true, OrderPresenter.class);
  }

  /**
   * Used internally link bindings/providers together at injection time.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    view = (Binding<nl.miribex.mpos.ui.order.OrderView>)linker.requestBinding("nl.miribex.mpos.ui.order.OrderView", OrderPresenter.class, getClass().getClassLoader());
    nc = (Binding<NavigationController>)linker.requestBinding("nl.miribex.mpos.ui.main.NavigationController", OrderPresenter.class, getClass().getClassLoader());
    actionFactory = (Binding<ActionFactory>)linker.requestBinding("nl.miribex.mpos.action.ActionFactory", OrderPresenter.class, getClass().getClassLoader());
    servicesFactory = (Binding<ServicesFactory>)linker.requestBinding("com.zalteto.epos.services.ServicesFactory", OrderPresenter.class, getClass().getClassLoader());
    bus = (Binding<Bus>)linker.requestBinding("com.squareup.otto.Bus", OrderPresenter.class, getClass().getClassLoader());
    // Within this graph Workspace comes from OrderModule.provideWorkspace, so the presenter
    // receives the fragment's workspace at construction time.
    workspace = (Binding<Workspace>)linker.requestBinding("nl.miribex.mpos.data.Workspace", OrderPresenter.class, getClass().getClassLoader());
    // The members/ key asks only for field injection of WorkspacePresenter, not for construction.
    supertype = (Binding<WorkspacePresenter>)linker.requestBinding("members/nl.miribex.mpos.ui.WorkspacePresenter", OrderPresenter.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to get dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(view);
    getBindings.add(nc);
    getBindings.add(actionFactory);
    getBindings.add(servicesFactory);
    getBindings.add(bus);
    getBindings.add(workspace);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully-injected instance of {@link nl.miribex.mpos.ui.order.OrderPresenter OrderPresenter}.
   */
  @Override
  public OrderPresenter get() {
    // Argument order must match the OrderPresenter constructor: view, navigation controller,
    // action factory, services factory, bus, workspace.
    OrderPresenter result = new OrderPresenter(view.get(), nc.get(), actionFactory.get(), servicesFactory.get(), bus.get(), workspace.get());
    // Runs after construction, so superclass fields are still unset while the constructor body
    // executes.
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * optionally including fields on superclasses.
   */
  @Override
  public void injectMembers(OrderPresenter object) {
    supertype.injectMembers(object);
  }

}
