/*
 * Supplies PaymentPresenter instances to the Dagger object graph. The linker first calls attach,
 * which looks up a binding for each of the six constructor arguments and a members binding for
 * WorkspacePresenter. getDependencies then reports these so the graph can be checked and linked.
 * get builds the presenter from the six resolved values and runs injectMembers, which hands field
 * injection to the superclass binding. attach must run before get or injectMembers, because the
 * binding fields stay null until then.
 */
package nl.miribex.mpos.ui.payment;

import com.zalteto.epos.services.ServicesFactory;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.WorkspacePresenter;
import nl.miribex.mpos.ui.main.NavigationController;

public final class PaymentPresenter$$InjectAdapter extends Binding<PaymentPresenter> {
  private Binding<PaymentView> view;
  private Binding<NavigationController> nc;
  private Binding<ActionFactory> actionFactory;
  private Binding<ServicesFactory> servicesFactory;
  private Binding<Bus> bus;
  private Binding<Workspace> workspace;
  private Binding<WorkspacePresenter> supertype;

  public PaymentPresenter$$InjectAdapter() {
    super("nl.miribex.mpos.ui.payment.PaymentPresenter", "members/nl.miribex.mpos.ui.payment.PaymentPresenter", true, PaymentPresenter.class);
  }

  @Override
  public void attach(Linker linker) {
    view = (Binding<PaymentView>) linker.requestBinding("nl.miribex.mpos.ui.payment.PaymentView", PaymentPresenter.class, getClass().getClassLoader());
    nc = (Binding<NavigationController>) linker.requestBinding("nl.miribex.mpos.ui.main.NavigationController", PaymentPresenter.class, getClass().getClassLoader());
    actionFactory = (Binding<ActionFactory>) linker.requestBinding("nl.miribex.mpos.action.ActionFactory", PaymentPresenter.class, getClass().getClassLoader());
    servicesFactory = (Binding<ServicesFactory>) linker.requestBinding("com.zalteto.epos.services.ServicesFactory", PaymentPresenter.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", PaymentPresenter.class, getClass().getClassLoader());
    workspace = (Binding<Workspace>) linker.requestBinding("nl.miribex.mpos.data.Workspace", PaymentPresenter.class, getClass().getClassLoader());
    // Unlike the other lookups, this one asks for the members binding of the superclass, so
    // inherited injected fields can be filled after construction.
    supertype = (Binding<WorkspacePresenter>) linker.requestBinding("members/nl.miribex.mpos.ui.WorkspacePresenter", PaymentPresenter.class, getClass().getClassLoader(), false, true);
  }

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

  @Override
  public PaymentPresenter get() {
    // Dependencies are resolved on each call. The constructor runs first and superclass fields are
    // injected afterwards, so the constructor cannot rely on those fields.
    PaymentPresenter result = new PaymentPresenter(view.get(), nc.get(), actionFactory.get(), servicesFactory.get(), bus.get(), workspace.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PaymentPresenter object) {
    supertype.injectMembers(object);
  }
}
