package nl.miribex.mpos.ui.paysplit;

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
 * A {@link Binding} for {@link PaySplitPresenter @Inject}-annotated members.
 * This class should not be referenced by user code; it is public to work with Java's service loader.
 */
public final class PaySplitPresenter$$InjectAdapter extends Binding<PaySplitPresenter> {
  private Binding<PaySplitView> view;
  private Binding<NavigationController> nc;
  private Binding<ActionFactory> actionFactory;
  private Binding<ServicesFactory> servicesFactory;
  private Binding<Bus> bus;
  private Binding<Workspace> workspace;
  private Binding<WorkspacePresenter> supertype;

  public PaySplitPresenter$$InjectAdapter() {
    // true matches @Singleton on the class, so the graph keeps a single presenter.
    super("nl.miribex.mpos.ui.paysplit.PaySplitPresenter", "members/nl.miribex.mpos.ui.paysplit.PaySplitPresenter", true, PaySplitPresenter.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Requested in constructor argument order. PaySplitView and Workspace come from
    // PaySplitModule. The others must come from the graph it extends, because the module neither
    // provides nor includes them.
    view = (Binding<PaySplitView>)linker.requestBinding("nl.miribex.mpos.ui.paysplit.PaySplitView", PaySplitPresenter.class, getClass().getClassLoader());
    nc = (Binding<NavigationController>)linker.requestBinding("nl.miribex.mpos.ui.main.NavigationController", PaySplitPresenter.class, getClass().getClassLoader());
    actionFactory = (Binding<ActionFactory>)linker.requestBinding("nl.miribex.mpos.action.ActionFactory", PaySplitPresenter.class, getClass().getClassLoader());
    servicesFactory = (Binding<ServicesFactory>)linker.requestBinding("com.zalteto.epos.services.ServicesFactory", PaySplitPresenter.class, getClass().getClassLoader());
    bus = (Binding<Bus>)linker.requestBinding("com.squareup.otto.Bus", PaySplitPresenter.class, getClass().getClassLoader());
    workspace = (Binding<Workspace>)linker.requestBinding("nl.miribex.mpos.data.Workspace", PaySplitPresenter.class, getClass().getClassLoader());
    supertype = (Binding<WorkspacePresenter>)linker.requestBinding("members/nl.miribex.mpos.ui.WorkspacePresenter", PaySplitPresenter.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to collect dependencies for entry point classes and static injections.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor arguments go in getBindings. WorkspacePresenter's fields go in
    // injectMembersBindings because they are set after construction.
    getBindings.add(view);
    getBindings.add(nc);
    getBindings.add(actionFactory);
    getBindings.add(servicesFactory);
    getBindings.add(bus);
    getBindings.add(workspace);
    injectMembersBindings.add(supertype);
  }

  @Override
  public PaySplitPresenter get() {
    // The object is constructed first and injected afterwards, so WorkspacePresenter's injected
    // fields are still unset while the constructor runs.
    PaySplitPresenter result =     new PaySplitPresenter(view.get(), nc.get(), actionFactory.get(), servicesFactory.get(), bus.get(), workspace.get());
    injectMembers(result);
    return result;
  }

  /**
   * Used internally to inject the fields of {@code object}.
   */
  @Override
  public void injectMembers(PaySplitPresenter object) {
    // PaySplitPresenter has no injected fields of its own, so only the superclass members are
    // filled.
    supertype.injectMembers(object);
  }

}
