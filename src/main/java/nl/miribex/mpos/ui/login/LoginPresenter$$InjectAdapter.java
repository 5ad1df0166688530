/*
 * Connects LoginPresenter to the Dagger 1 object graph. attach asks the linker for a binding for
 * each of the five constructor dependencies, looking each one up by its type-name key.
 * getDependencies reports those bindings so the graph can link them. get then builds a
 * LoginPresenter from their values. attach must run before get; until then every binding field is
 * null.
 */
package nl.miribex.mpos.ui.login;

import com.zalteto.epos.services.ServicesFactory;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.data.Settings;

/**
 * A Factory that can provide an instance of a LoginPresenter,
 * along with providing and injecting dependencies to that instance.
 */
public final class LoginPresenter$$InjectAdapter extends Binding<LoginPresenter> {
  private Binding<LoginView> viewBinding;
  private Binding<Bus> busBinding;
  private Binding<ActionFactory> actionFactoryBinding;
  private Binding<ServicesFactory> servicesFactoryBinding;
  private Binding<Settings> settings;

  public LoginPresenter$$InjectAdapter() {
    // The first key is used for provisioning and the second for members injection. The true flag
    // marks the binding as singleton, which matches the @Singleton on LoginPresenter.
    super("nl.miribex.mpos.ui.login.LoginPresenter", "members/nl.miribex.mpos.ui.login.LoginPresenter", true, LoginPresenter.class);
  }

  @Override
  public void attach(Linker linker) {
    viewBinding = (Binding<LoginView>) linker.requestBinding("nl.miribex.mpos.ui.login.LoginView", LoginPresenter.class, getClass().getClassLoader());
    busBinding = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", LoginPresenter.class, getClass().getClassLoader());
    actionFactoryBinding = (Binding<ActionFactory>) linker.requestBinding("nl.miribex.mpos.action.ActionFactory", LoginPresenter.class, getClass().getClassLoader());
    servicesFactoryBinding = (Binding<ServicesFactory>) linker.requestBinding("com.zalteto.epos.services.ServicesFactory", LoginPresenter.class, getClass().getClassLoader());
    settings = (Binding<Settings>) linker.requestBinding("nl.miribex.mpos.data.Settings", LoginPresenter.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only getBindings is filled; injectMembersBindings stays empty because LoginPresenter
    // receives everything through its constructor and has no injected fields.
    getBindings.add(viewBinding);
    getBindings.add(busBinding);
    getBindings.add(actionFactoryBinding);
    getBindings.add(servicesFactoryBinding);
    getBindings.add(settings);
  }

  @Override
  public LoginPresenter get() {
    // The arguments follow the constructor's parameter order (view, bus, action factory, services
    // factory, settings), so a change to that constructor must be mirrored here.
    return new LoginPresenter(viewBinding.get(), busBinding.get(), actionFactoryBinding.get(), servicesFactoryBinding.get(), settings.get());
  }

}
