/*
 * Supplies PreferencesFragment instances to the dependency graph and fills the fragment's five
 * injected fields. attach looks up one binding per field by its key, and getDependencies reports
 * those bindings as members-injection dependencies. get builds a fragment with its no-argument
 * constructor and hands it to injectMembers, which copies each binding's current value into the
 * matching field. attach must run first, because every binding field stays null until then.
 */
package nl.miribex.mpos.ui.settings;

import com.zalteto.epos.services.ServicesFactory;
import com.zalteto.epos.services.data.Session;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.data.Settings;

/**
 * Binding for {@link PreferencesFragment} used by dependency injection.
 */
public final class PreferencesFragment$$InjectAdapter extends Binding<PreferencesFragment> {
    private Binding<Session> mSession;
    private Binding<Settings> mSettings;
    private Binding<ActionFactory> mActionFactory;
    private Binding<ServicesFactory> servicesFactory;
    private Binding<Bus> eventBus;

    public PreferencesFragment$$InjectAdapter() {
        // The first key is used when the fragment itself is requested, and the "members/" key is
        // used when only its fields are injected. PreferencesFragment.class is passed as the
        // requiring object.
        super("nl.miribex.mpos.ui.settings.PreferencesFragment", "members/nl.miribex.mpos.ui.settings.PreferencesFragment", false, PreferencesFragment.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each key is the fully qualified type name of the field's type, with no qualifier.
        // Passing PreferencesFragment.class tells the linker which class needs the binding.
        mSession = (Binding<Session>) linker.requestBinding("com.zalteto.epos.services.data.Session", PreferencesFragment.class, getClass().getClassLoader());
        mSettings = (Binding<Settings>) linker.requestBinding("nl.miribex.mpos.data.Settings", PreferencesFragment.class, getClass().getClassLoader());
        mActionFactory = (Binding<ActionFactory>) linker.requestBinding("nl.miribex.mpos.action.ActionFactory", PreferencesFragment.class, getClass().getClassLoader());
        servicesFactory = (Binding<ServicesFactory>) linker.requestBinding("com.zalteto.epos.services.ServicesFactory", PreferencesFragment.class, getClass().getClassLoader());
        eventBus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", PreferencesFragment.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All five bindings go into the members set and none into getBindings, because the
        // constructor takes no arguments.
        injectMembersBindings.add(mSession);
        injectMembersBindings.add(mSettings);
        injectMembersBindings.add(mActionFactory);
        injectMembersBindings.add(servicesFactory);
        injectMembersBindings.add(eventBus);
    }

    @Override
    public PreferencesFragment get() {
        PreferencesFragment result = new PreferencesFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PreferencesFragment object) {
        // The fields are package-private in the fragment, so this adapter in the same package can
        // assign them directly.
        object.mSession = mSession.get();
        object.mSettings = mSettings.get();
        object.mActionFactory = mActionFactory.get();
        object.servicesFactory = servicesFactory.get();
        object.eventBus = eventBus.get();
    }
}
