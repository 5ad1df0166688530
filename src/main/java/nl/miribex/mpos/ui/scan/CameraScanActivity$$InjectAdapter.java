/*
 * Lets the Dagger Linker create a CameraScanActivity and set its eventBus field. attach looks up
 * the Bus binding by key, and get builds the activity with its no-argument constructor and then
 * calls injectMembers to store the Bus from that binding. attach has to run first, because
 * eventBus is null until it does.
 */
package nl.miribex.mpos.ui.scan;

import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A class for Dagger to instantiate {@link CameraScanActivity} with its @Inject members and injects them.
 */
public final class CameraScanActivity$$InjectAdapter extends Binding<CameraScanActivity> {
    private Binding<Bus> eventBus;

    public CameraScanActivity$$InjectAdapter() {
        super("nl.miribex.mpos.ui.scan.CameraScanActivity", "members/nl.miribex.mpos.ui.scan.CameraScanActivity", false, CameraScanActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        eventBus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", CameraScanActivity.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // The Bus is listed only as a members dependency because the constructor takes no
        // arguments.
        injectMembersBindings.add(eventBus);
    }

    @Override
    public CameraScanActivity get() {
        CameraScanActivity result = new CameraScanActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(CameraScanActivity object) {
        object.eventBus = eventBus.get();
    }

}
