/*
 * Dagger binding that builds BaseAction instances and fills their five injected fields. attach
 * asks the Linker for one binding per field. getDependencies reports all five as members-injection
 * dependencies. get and injectMembers then copy each binding's current value into the matching
 * package-private field. attach must run before get or injectMembers, because until then every
 * field binding is null and injectMembers would throw a NullPointerException.
 */
package nl.miribex.mpos.action;

import android.content.Context;

import com.zalteto.epos.services.ServicesFactory;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.data.Settings;

public final class BaseAction$$InjectAdapter extends Binding<BaseAction> {
  private Binding<Context> context;
  private Binding<Bus> eventBus;
  private Binding<ServicesFactory> servicesFactory;
  private Binding<Settings> settings;
  private Binding<TaskDispatcher> taskDispatcher;

  @SuppressWarnings("unchecked") 
  public BaseAction$$InjectAdapter() {
    // Registers under both a provide key and a members key, so BaseAction can be requested as a
    // dependency as well as have its fields filled. The last argument names the class that
    // requires this binding.
    super("nl.miribex.mpos.action.BaseAction", "members/nl.miribex.mpos.action.BaseAction", false, BaseAction.class);
  }

  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", BaseAction.class, getClass().getClassLoader());
    eventBus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", BaseAction.class, getClass().getClassLoader());
    servicesFactory = (Binding<ServicesFactory>) linker.requestBinding("com.zalteto.epos.services.ServicesFactory", BaseAction.class, getClass().getClassLoader());
    settings = (Binding<Settings>) linker.requestBinding("nl.miribex.mpos.data.Settings", BaseAction.class, getClass().getClassLoader());
    taskDispatcher = (Binding<TaskDispatcher>) linker.requestBinding("nl.miribex.mpos.action.TaskDispatcher", BaseAction.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(context);
    injectMembersBindings.add(eventBus);
    injectMembersBindings.add(servicesFactory);
    injectMembersBindings.add(settings);
    injectMembersBindings.add(taskDispatcher);
  }

  @Override
  public BaseAction get() {
    // The no-argument constructor is used, so building an instance needs no constructor
    // dependencies; every dependency arrives through injectMembers.
    BaseAction result = new BaseAction();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BaseAction object) {
    object.context = context.get();
    object.eventBus = eventBus.get();
    object.servicesFactory = servicesFactory.get();
    object.settings = settings.get();
    object.taskDispatcher = taskDispatcher.get();
  }

}
