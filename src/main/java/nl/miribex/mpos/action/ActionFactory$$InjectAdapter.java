/*
 * Dagger binding that builds ActionFactory. attach asks the linker for the Bus and ServicesFactory
 * bindings, getDependencies reports both, and get passes their current values to the constructor,
 * so attach must run before get.
 */
package nl.miribex.mpos.action;

import com.zalteto.epos.services.ServicesFactory;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ActionFactory$$InjectAdapter extends Binding<ActionFactory> {
  private Binding<Bus> bus;
  private Binding<ServicesFactory> sf;

  public ActionFactory$$InjectAdapter() {
    // The true flag marks this binding as a singleton.
    super("nl.miribex.mpos.action.ActionFactory", "members/nl.miribex.mpos.action.ActionFactory", true, ActionFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", ActionFactory.class, getClass().getClassLoader());
    sf = (Binding<ServicesFactory>) linker.requestBinding("com.zalteto.epos.services.ServicesFactory", ActionFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(bus);
    getBindings.add(sf);
  }

  @Override
  public ActionFactory get() {
    ActionFactory result = new ActionFactory(bus.get(), sf.get());
    return result;
  }

}
