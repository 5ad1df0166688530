/*
 * Builds SalesChannelsPresenter instances for the Dagger 1 object graph. The linker calls attach
 * to resolve the view, navigation, action factory, services factory, bus and workspace bindings by
 * type key. It also requests a members binding for WorkspacePresenter. getDependencies reports
 * these bindings so the graph can link them. get passes the six resolved values to the constructor
 * and then applies the inherited member injections. Unlike the receipt presenter binding, this one
 * is not marked singleton.
 */
package nl.miribex.mpos.ui.salesChannels;

import com.zalteto.epos.services.ServicesFactory;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.WorkspacePresenter;
import nl.miribex.mpos.ui.main.NavigationController;

public final class SalesChannelsPresenter$$InjectAdapter extends Binding<SalesChannelsPresenter> {
  private Binding<SalesChannelsView> view;
  private Binding<NavigationController> nc;
  private Binding<ActionFactory> af;
  private Binding<ServicesFactory> sf;
  private Binding<Bus> bus;
  private Binding<Workspace> workspace;
  private Binding<WorkspacePresenter> supertype;

  public SalesChannelsPresenter$$InjectAdapter() {
    // The false flag means the graph does not keep the result, so each get builds a new
    // SalesChannelsPresenter.
    super("nl.miribex.mpos.ui.salesChannels.SalesChannelsPresenter", "members/nl.miribex.mpos.ui.salesChannels.SalesChannelsPresenter", false, SalesChannelsPresenter.class);
  }

  @Override
  public void attach(Linker linker) {
    view = (Binding<SalesChannelsView>)linker.requestBinding("nl.miribex.mpos.ui.salesChannels.SalesChannelsView", SalesChannelsPresenter.class, getClass().getClassLoader());
    nc = (Binding<NavigationController>)linker.requestBinding("nl.miribex.mpos.ui.main.NavigationController", SalesChannelsPresenter.class, getClass().getClassLoader());
    af = (Binding<ActionFactory>)linker.requestBinding("nl.miribex.mpos.action.ActionFactory", SalesChannelsPresenter.class, getClass().getClassLoader());
    sf = (Binding<ServicesFactory>)linker.requestBinding("com.zalteto.epos.services.ServicesFactory", SalesChannelsPresenter.class, getClass().getClassLoader());
    bus = (Binding<Bus>)linker.requestBinding("com.squareup.otto.Bus", SalesChannelsPresenter.class, getClass().getClassLoader());
    workspace = (Binding<Workspace>)linker.requestBinding("nl.miribex.mpos.data.Workspace", SalesChannelsPresenter.class, getClass().getClassLoader());
    // The members/ key requests only field injection for the WorkspacePresenter part. The last two
    // flags allow it to have no injections and to go unused.
    supertype = (Binding<WorkspacePresenter>)linker.requestBinding("members/nl.miribex.mpos.ui.WorkspacePresenter", SalesChannelsPresenter.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(view);
    getBindings.add(nc);
    getBindings.add(af);
    getBindings.add(sf);
    getBindings.add(bus);
    getBindings.add(workspace);
    // The supertype only injects into an existing object, so it belongs in the members set rather
    // than the constructor dependencies.
    injectMembersBindings.add(supertype);
  }

  @Override
  public SalesChannelsPresenter get() {
    // Argument order must match the constructor: view, navigation, af, sf, bus, workspace.
    SalesChannelsPresenter result = new SalesChannelsPresenter(view.get(), nc.get(), af.get(), sf.get(), bus.get(), workspace.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SalesChannelsPresenter object) {
    supertype.injectMembers(object);
  }

}
