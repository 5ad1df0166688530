/*
 * Builds ReceiptPresenter instances for the Dagger 1 object graph. The linker first calls attach,
 * which resolves the six constructor dependencies by their type keys. It also requests a members
 * binding for WorkspacePresenter. getDependencies then reports these bindings so the graph can
 * link and validate them. get calls the constructor with the resolved values and then applies the
 * WorkspacePresenter member injections. The true flag passed to the superclass marks the binding
 * as a singleton, matching the @Singleton annotation on the presenter.
 */
package nl.miribex.mpos.ui.receipt;

import com.zalteto.epos.services.ServicesFactory;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.WorkspacePresenter;
import nl.miribex.mpos.ui.main.NavigationController;

public final class ReceiptPresenter$$InjectAdapter extends Binding<ReceiptPresenter> {
  private Binding<ReceiptView> view;
  private Binding<NavigationController> nc;
  private Binding<ActionFactory> actionFactory;
  private Binding<ServicesFactory> servicesFactory;
  private Binding<Bus> bus;
  private Binding<Workspace> workspace;
  private Binding<WorkspacePresenter> supertype;

  public ReceiptPresenter$$InjectAdapter() {
    // The first key is the one used to obtain the presenter, and the members/ key is the one used
    // to inject into an existing instance. The last argument names the class that requires the
    // binding.
    super("nl.miribex.mpos.ui.receipt.ReceiptPresenter", "members/nl.miribex.mpos.ui.receipt.ReceiptPresenter", true, ReceiptPresenter.class);
  }

  @Override
  public void attach(Linker linker) {
    view = (Binding<ReceiptView>)linker.requestBinding("nl.miribex.mpos.ui.receipt.ReceiptView", ReceiptPresenter.class, getClass().getClassLoader());
    nc = (Binding<NavigationController>)linker.requestBinding("nl.miribex.mpos.ui.main.NavigationController", ReceiptPresenter.class, getClass().getClassLoader());
    actionFactory = (Binding<ActionFactory>)linker.requestBinding("nl.miribex.mpos.action.ActionFactory", ReceiptPresenter.class, getClass().getClassLoader());
    servicesFactory = (Binding<ServicesFactory>)linker.requestBinding("com.zalteto.epos.services.ServicesFactory", ReceiptPresenter.class, getClass().getClassLoader());
    bus = (Binding<Bus>)linker.requestBinding("com.squareup.otto.Bus", ReceiptPresenter.class, getClass().getClassLoader());
    workspace = (Binding<Workspace>)linker.requestBinding("nl.miribex.mpos.data.Workspace", ReceiptPresenter.class, getClass().getClassLoader());
    // The members/ key asks only for WorkspacePresenter's injectable members, not for a way to
    // construct it. The trailing flags say the binding need not have injections and may go unused.
    supertype = (Binding<WorkspacePresenter>)linker.requestBinding("members/nl.miribex.mpos.ui.WorkspacePresenter", ReceiptPresenter.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(view);
    getBindings.add(nc);
    getBindings.add(actionFactory);
    getBindings.add(servicesFactory);
    getBindings.add(bus);
    getBindings.add(workspace);
    // The supertype goes in the members set because it only injects into an object that already
    // exists. The other six are needed to call the constructor.
    injectMembersBindings.add(supertype);
  }

  @Override
  public ReceiptPresenter get() {
    // Argument order must match the ReceiptPresenter constructor: view, navigation, action
    // factory, services factory, bus, workspace.
    ReceiptPresenter result = new ReceiptPresenter(view.get(), nc.get(), actionFactory.get(), servicesFactory.get(), bus.get(), workspace.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ReceiptPresenter object) {
    supertype.injectMembers(object);
  }

}
