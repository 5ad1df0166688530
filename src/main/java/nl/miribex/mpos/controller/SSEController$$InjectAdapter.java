/*
 * Dagger binding that constructs SSEController. attach() requests the ConnectivityController and
 * Settings bindings from the linker, getDependencies() reports both, and get() passes them to the
 * constructor in that order.
 */
package nl.miribex.mpos.controller;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SSEController$$InjectAdapter extends Binding<SSEController> {
  private Binding<nl.miribex.mpos.controller.ConnectivityController> connectivityController;
  private Binding<nl.miribex.mpos.data.Settings> settings;

  public SSEController$$InjectAdapter() {
      super("nl.miribex.mpos.controller.SSEController", "members/nl.miribex.mpos.controller.SSEController", true, SSEController.class);
  }
  @Override
  public void attach(Linker linker) {
    connectivityController = (Binding<nl.miribex.mpos.controller.ConnectivityController>) linker.requestBinding("nl.miribex.mpos.controller.ConnectivityController", SSEController.class, getClass().getClassLoader());
    settings = (Binding<nl.miribex.mpos.data.Settings>) linker.requestBinding("nl.miribex.mpos.data.Settings", SSEController.class, getClass().getClassLoader());
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are constructor dependencies. ConnectivityController's binding is marked singleton, so
    // the linker resolves it to one shared instance, and SSEController subscribes to the same
    // connectivity stream as any other user.
    getBindings.add(connectivityController);
    getBindings.add(settings);
  }
  @Override
  public SSEController get() {
    SSEController result = new SSEController(connectivityController.get(), settings.get());
    return result;
  }

}
