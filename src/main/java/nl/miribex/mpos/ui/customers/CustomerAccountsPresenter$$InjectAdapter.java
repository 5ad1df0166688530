/*
 * Lets the Dagger object graph build a CustomerAccountsPresenter. attach asks the linker for one
 * binding per constructor argument, plus a members binding for WorkspacePresenter. getDependencies
 * reports those as constructor and members dependencies. get builds the presenter from the six
 * resolved values and then runs the supertype's member injection. attach must run before get or
 * injectMembers, because the binding fields stay null until then.
 */
package nl.miribex.mpos.ui.customers;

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
 * A {@link Binding} representing a type that can be injected.
 */
public final class CustomerAccountsPresenter$$InjectAdapter extends Binding<CustomerAccountsPresenter> {
  /**
   * One binding per constructor parameter, each filled by attach and null before it.
   */
  private Binding<CustomerAccountsView> view;
  private Binding<NavigationController> navigationController;
  private Binding<ActionFactory> actionFactory;
  private Binding<ServicesFactory> servicesFactory;
  private Binding<Bus> bus;
  private Binding<Workspace> workspace;
  private Binding<WorkspacePresenter> supertype;

  public CustomerAccountsPresenter$$InjectAdapter() {
    // The first key provides the class and the second injects its members; false marks the binding
    // as not singleton, and the class is given as the requiring source.
    super("nl.miribex.mpos.ui.customers.CustomerAccountsPresenter", "members/nl.miribex.mpos.ui.customers.CustomerAccountsPresenter", false, CustomerAccountsPresenter.class);
  }

  /**
   * Requests the bindings for the constructor arguments and the supertype members.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    view = (Binding<CustomerAccountsView>) linker.requestBinding("nl.miribex.mpos.ui.customers.CustomerAccountsView", CustomerAccountsPresenter.class, getClass().getClassLoader());
    navigationController = (Binding<NavigationController>) linker.requestBinding("nl.miribex.mpos.ui.main.NavigationController", CustomerAccountsPresenter.class, getClass().getClassLoader());
    actionFactory = (Binding<ActionFactory>) linker.requestBinding("nl.miribex.mpos.action.ActionFactory", CustomerAccountsPresenter.class, getClass().getClassLoader());
    servicesFactory = (Binding<ServicesFactory>) linker.requestBinding("com.zalteto.epos.services.ServicesFactory", CustomerAccountsPresenter.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", CustomerAccountsPresenter.class, getClass().getClassLoader());
    workspace = (Binding<Workspace>) linker.requestBinding("nl.miribex.mpos.data.Workspace", CustomerAccountsPresenter.class, getClass().getClassLoader());
    // Requested under the members/ key, so this binding injects WorkspacePresenter's fields into
    // an existing object instead of constructing one.
    supertype = (Binding<WorkspacePresenter>) linker.requestBinding("members/nl.miribex.mpos.ui.WorkspacePresenter", CustomerAccountsPresenter.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Collects all bindings that this binding depends on.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(view);
    getBindings.add(navigationController);
    getBindings.add(actionFactory);
    getBindings.add(servicesFactory);
    getBindings.add(bus);
    getBindings.add(workspace);
    // The supertype goes into the members set, not the get set, because it is only used through
    // injectMembers.
    injectMembersBindings.add(supertype);
  }

  /**
   * Creates a new presenter and injects its members.
   */
  @Override
  public CustomerAccountsPresenter get() {
    // Argument order must match the presenter constructor: view, navigation controller, action
    // factory, services factory, bus, workspace.
    CustomerAccountsPresenter result = new CustomerAccountsPresenter(view.get(), navigationController.get(), actionFactory.get(), servicesFactory.get(), bus.get(), workspace.get());
    // Field injection runs after construction, so the supertype's injected fields are not yet set
    // while the constructor runs.
    injectMembers(result);
    return result;
  }

  /**
   * Injects the members declared by the supertype.
   */
  @Override
  public void injectMembers(CustomerAccountsPresenter object) {
    supertype.injectMembers(object);
  }

}
