/*
 * Creates POSApp instances for Dagger and fills their injected fields. attach looks up the
 * EventsController and Settings bindings by type name, and injectMembers copies their current
 * values into POSApp's fields.
 */
package nl.miribex.mpos;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.controller.EventsController;
import nl.miribex.mpos.data.Settings;

/**
 * Injector class for nl.miribex.mpos.POSApp.
 */
public final class POSApp$$InjectAdapter extends Binding<POSApp> {
    private Binding<EventsController> mEventsController;
    private Binding<Settings> mSettings;

    public POSApp$$InjectAdapter() {
        super("nl.miribex.mpos.POSApp", "members/nl.miribex.mpos.POSApp", false, POSApp.class);
    }

    @Override
    public void attach(Linker linker) {
        mEventsController = (Binding<EventsController>) linker.requestBinding("nl.miribex.mpos.controller.EventsController", POSApp.class, getClass().getClassLoader());
        mSettings = (Binding<Settings>) linker.requestBinding("nl.miribex.mpos.data.Settings", POSApp.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both go into the members set because they are assigned to fields, not passed to a
        // constructor.
        injectMembersBindings.add(mEventsController);
        injectMembersBindings.add(mSettings);
    }

    @Override
    public POSApp get() {
        // Builds a new POSApp on each call, since the binding is not a singleton, then injects it
        // the same way as an existing instance.
        POSApp result = new POSApp();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(POSApp object) {
        object.mEventsController = mEventsController.get();
        object.mSettings = mSettings.get();
    }
}
