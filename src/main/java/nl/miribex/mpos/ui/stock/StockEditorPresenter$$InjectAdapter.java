/*
 * Supplies StockEditorPresenter instances to the Dagger object graph. The linker calls attach
 * first, which resolves one binding for each constructor argument and a members-only binding for
 * the WorkspacePresenter superclass. getDependencies then reports those bindings so the graph can
 * link and check them. get builds a presenter from the resolved bindings and runs superclass
 * member injection on it. get and injectMembers depend on attach having run, because every binding
 * field stays null until then.
 */
package nl.miribex.mpos.ui.stock;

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
 * A {@code Binding<StockEditorPresenter>} implementation which satisfies dependencies of
 * instances by supplying an instance retrieved from an {@code Injector}.
 * This is essentially a cached pointer into the dependency injector.
 */
public final class StockEditorPresenter$$InjectAdapter extends Binding<StockEditorPresenter> {
  private Binding<StockEditorView> view;
  private Binding<NavigationController> nc;
  private Binding<ActionFactory> actionFactory;
  private Binding<ServicesFactory> servicesFactory;
  private Binding<Bus> bus;
  private Binding<Workspace> workspace;
  private Binding<WorkspacePresenter> supertype;

  public StockEditorPresenter$$InjectAdapter() {
    // The first key is the one used to request a presenter and the second is the members-injection
    // key; true makes this a singleton binding, which matches the @Singleton annotation on the
    // class.
    super("nl.miribex.mpos.ui.stock.StockEditorPresenter", "members/nl.miribex.mpos.ui.stock.StockEditorPresenter", true, StockEditorPresenter.class);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method is invoked by {@link Linker#requestLinkedBinding} to initialize
   * dependencies. Bindings for dependencies should be acquired using the {@code
   * Linker.requestBinding} methods.
   *
   * @param linker the linker that can acquire possibly-unlinked bindings.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    view = (Binding<StockEditorView>) linker.requestBinding("nl.miribex.mpos.ui.stock.StockEditorView", StockEditorPresenter.class, getClass().getClassLoader());
    nc = (Binding<NavigationController>) linker.requestBinding("nl.miribex.mpos.ui.main.NavigationController", StockEditorPresenter.class, getClass().getClassLoader());
    actionFactory = (Binding<ActionFactory>) linker.requestBinding("nl.miribex.mpos.action.ActionFactory", StockEditorPresenter.class, getClass().getClassLoader());
    servicesFactory = (Binding<ServicesFactory>) linker.requestBinding("com.zalteto.epos.services.ServicesFactory", StockEditorPresenter.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", StockEditorPresenter.class, getClass().getClassLoader());
    workspace = (Binding<Workspace>) linker.requestBinding("nl.miribex.mpos.data.Workspace", StockEditorPresenter.class, getClass().getClassLoader());
    // This is a members-only key for the superclass, used to fill its injected fields. The
    // trailing false means the superclass is not required to have injectable members, and true
    // marks this as a library binding.
    supertype = (Binding<WorkspacePresenter>) linker.requestBinding("members/nl.miribex.mpos.ui.WorkspacePresenter", StockEditorPresenter.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor arguments go into getBindings. The superclass binding goes into
    // injectMembersBindings because it only fills fields after construction.
    getBindings.add(view);
    getBindings.add(nc);
    getBindings.add(actionFactory);
    getBindings.add(servicesFactory);
    getBindings.add(bus);
    getBindings.add(workspace);
    injectMembersBindings.add(supertype);
  }

  @Override
  public StockEditorPresenter get() {
    // The argument order must match the @Inject constructor: view, navigation controller, action
    // factory, services factory, bus, workspace.
    StockEditorPresenter result = new StockEditorPresenter(view.get(), nc.get(), actionFactory.get(), servicesFactory.get(), bus.get(), workspace.get());
    // Inherited injected fields are filled before the presenter is returned, so callers never
    // receive a half-initialised instance.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(StockEditorPresenter object) {
    // StockEditorPresenter declares no injected fields of its own, so member injection only
    // delegates to the superclass binding.
    supertype.injectMembers(object);
  }
}
