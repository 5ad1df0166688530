/*
 * Supplies UnexpectedPaymentPresenter instances to the Dagger object graph. attach asks the Linker
 * for one binding per constructor argument, plus a members binding for the WorkspacePresenter
 * supertype. getDependencies reports those bindings so the graph can validate them. get builds the
 * presenter from the six resolved values and then runs injectMembers, which hands field injection
 * to the supertype binding. attach must run before get or injectMembers, because both read the
 * fields it fills.
 */
package nl.miribex.mpos.ui.unexpectedPayments;

import com.zalteto.epos.services.ServicesFactory;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.WorkspacePresenter;
import nl.miribex.mpos.ui.main.NavigationController;

public final class UnexpectedPaymentPresenter$$InjectAdapter extends Binding<UnexpectedPaymentPresenter> {
  private Binding<UnexpectedPaymentView> view;
  private Binding<NavigationController> nc;
  private Binding<ActionFactory> af;
  private Binding<ServicesFactory> sf;
  private Binding<Bus> bus;
  private Binding<Workspace> workspace;
  private Binding<WorkspacePresenter> supertype;

  public UnexpectedPaymentPresenter$$InjectAdapter() {
    // The two keys name the provided type and its members-injection key, and the true flag marks
    // the binding as a singleton, matching the @Singleton on the presenter.
    super("nl.miribex.mpos.ui.unexpectedPayments.UnexpectedPaymentPresenter", "members/nl.miribex.mpos.ui.unexpectedPayments.UnexpectedPaymentPresenter", true, UnexpectedPaymentPresenter.class);
  }

  @Override
  public void attach(Linker linker) {
    view = (Binding<UnexpectedPaymentView>) linker.requestBinding("nl.miribex.mpos.ui.unexpectedPayments.UnexpectedPaymentView", UnexpectedPaymentPresenter.class, getClass().getClassLoader());
    nc = (Binding<NavigationController>) linker.requestBinding("nl.miribex.mpos.ui.main.NavigationController", UnexpectedPaymentPresenter.class, getClass().getClassLoader());
    af = (Binding<ActionFactory>) linker.requestBinding("nl.miribex.mpos.action.ActionFactory", UnexpectedPaymentPresenter.class, getClass().getClassLoader());
    sf = (Binding<ServicesFactory>) linker.requestBinding("com.zalteto.epos.services.ServicesFactory", UnexpectedPaymentPresenter.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", UnexpectedPaymentPresenter.class, getClass().getClassLoader());
    workspace = (Binding<Workspace>) linker.requestBinding("nl.miribex.mpos.data.Workspace", UnexpectedPaymentPresenter.class, getClass().getClassLoader());
    // Uses the members-only key of the superclass, so this binding only injects its fields and
    // never constructs a second object.
    supertype = (Binding<WorkspacePresenter>) linker.requestBinding("members/nl.miribex.mpos.ui.WorkspacePresenter", UnexpectedPaymentPresenter.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The six constructor arguments go into getBindings because get needs their values; the
    // supertype goes into injectMembersBindings because it only injects fields into an existing
    // object.
    getBindings.add(view);
    getBindings.add(nc);
    getBindings.add(af);
    getBindings.add(sf);
    getBindings.add(bus);
    getBindings.add(workspace);
    injectMembersBindings.add(supertype);
  }

  @Override
  public UnexpectedPaymentPresenter get() {
    // The argument order must match the @Inject constructor: view, navigation controller, action
    // factory, services factory, bus, workspace.
    UnexpectedPaymentPresenter result = new UnexpectedPaymentPresenter(view.get(), nc.get(), af.get(), sf.get(), bus.get(), workspace.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(UnexpectedPaymentPresenter object) {
    supertype.injectMembers(object);
  }

}
