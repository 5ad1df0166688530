/*
 * Dagger binding that builds a ConnectivityController: attach() asks the linker for the Context
 * binding, getDependencies() reports it, and get() calls the constructor with the resolved
 * Context, so attach() has to run before get().
 */
package nl.miribex.mpos.controller;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ConnectivityController$$InjectAdapter extends Binding<ConnectivityController> {
  private Binding<android.content.Context> context;

  public ConnectivityController$$InjectAdapter() {
      // The third argument marks the binding as a singleton, which matches the class's @Singleton
      // annotation.
      super("nl.miribex.mpos.controller.ConnectivityController", "members/nl.miribex.mpos.controller.ConnectivityController", true, ConnectivityController.class);
  }
  @Override
  public void attach(Linker linker) {
    context = (Binding<android.content.Context>) linker.requestBinding("android.content.Context", ConnectivityController.class, getClass().getClassLoader());
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
  }
  @Override
  public ConnectivityController get() {
    ConnectivityController result = new ConnectivityController(context.get());
    return result;
  }

}
