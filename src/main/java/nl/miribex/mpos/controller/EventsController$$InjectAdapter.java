/*
 * Dagger binding that builds EventsController from four bindings: Context, Bus, ActionFactory and
 * SSEController. attach() requests each one from the linker by its type name, getDependencies()
 * reports all four, and get() passes the resolved values to the constructor.
 */
package nl.miribex.mpos.controller;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class EventsController$$InjectAdapter extends Binding<EventsController> {
  private Binding<android.content.Context> context;
  private Binding<com.squareup.otto.Bus> bus;
  private Binding<nl.miribex.mpos.action.ActionFactory> actionFactory;
  private Binding<nl.miribex.mpos.controller.SSEController> sseController;

  public EventsController$$InjectAdapter() {
      super("nl.miribex.mpos.controller.EventsController", "members/nl.miribex.mpos.controller.EventsController", true, EventsController.class);
  }
  @Override
  public void attach(Linker linker) {
    context = (Binding<android.content.Context>) linker.requestBinding("android.content.Context", EventsController.class, getClass().getClassLoader());
    bus = (Binding<com.squareup.otto.Bus>) linker.requestBinding("com.squareup.otto.Bus", EventsController.class, getClass().getClassLoader());
    actionFactory = (Binding<nl.miribex.mpos.action.ActionFactory>) linker.requestBinding("nl.miribex.mpos.action.ActionFactory", EventsController.class, getClass().getClassLoader());
    sseController = (Binding<nl.miribex.mpos.controller.SSEController>) linker.requestBinding("nl.miribex.mpos.controller.SSEController", EventsController.class, getClass().getClassLoader());
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four are constructor dependencies, so they go into getBindings; nothing is added to
    // injectMembersBindings because get() builds the object only through its constructor.
    getBindings.add(context);
    getBindings.add(bus);
    getBindings.add(actionFactory);
    getBindings.add(sseController);
  }
  @Override
  public EventsController get() {
    // Argument order must match the EventsController constructor: Context, Bus, ActionFactory,
    // SSEController.
    EventsController result = new EventsController(context.get(), bus.get(), actionFactory.get(), sseController.get());
    return result;
  }

}
