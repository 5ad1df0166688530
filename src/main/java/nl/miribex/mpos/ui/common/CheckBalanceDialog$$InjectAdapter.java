/*
 * Dagger binding that fills CheckBalanceDialog's ActionFactory, Bus and Settings fields. attach
 * asks the Linker for one binding per field type, getDependencies reports them, and injectMembers
 * copies each binding's instance into the matching field. get builds a dialog with the no-argument
 * constructor and then injects it, so attach must run before either injectMembers or get.
 */
package nl.miribex.mpos.ui.common;

import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.data.Settings;

/**
 * A binding that supplies fields to the CheckBalanceDialog.
 *
 */
public final class CheckBalanceDialog$$InjectAdapter extends Binding<CheckBalanceDialog> {
    private Binding<ActionFactory> mFactory;
    private Binding<Bus> mEventBus;
    private Binding<Settings> mSettings;

    public CheckBalanceDialog$$InjectAdapter() {
        // The false flag makes this binding non-singleton, so each get call builds a new dialog.
        super("nl.miribex.mpos.ui.common.CheckBalanceDialog", "members/nl.miribex.mpos.ui.common.CheckBalanceDialog", false, CheckBalanceDialog.class);
    }

    /**
     * get our fields worked up.
     *
     * @param linker dagger.internal.Linker
     */
    @Override
    public void attach(Linker linker) {
        // Each request is keyed by the fully qualified type name and names CheckBalanceDialog as
        // the class that needs it.
        mFactory = (Binding<ActionFactory>) linker.requestBinding("nl.miribex.mpos.action.ActionFactory", CheckBalanceDialog.class, getClass().getClassLoader());
        mEventBus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", CheckBalanceDialog.class, getClass().getClassLoader());
        mSettings = (Binding<Settings>) linker.requestBinding("nl.miribex.mpos.data.Settings", CheckBalanceDialog.class, getClass().getClassLoader());
    }


    @Override
    public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectBindings) {
        // All three go into injectBindings rather than bindings because they feed fields, not
        // constructor arguments.
        injectBindings.add(mFactory);
        injectBindings.add(mEventBus);
        injectBindings.add(mSettings);
    }

    /**
     * Does the injection.
     *
     * @param object The object
     */
    @Override
    public void injectMembers(CheckBalanceDialog object) {
        object.mFactory = mFactory.get();
        object.mEventBus = mEventBus.get();
        object.mSettings = mSettings.get();
    }

    /**
     * Pulls the dependencies from the graph and returns new CheckBalanceDialog.
     *
     * @return new CheckBalanceDialog.
     */
    @Override
    public CheckBalanceDialog get() {
        CheckBalanceDialog result = new CheckBalanceDialog();
        injectMembers(result);
        return result;
    }
}
