package nl.miribex.mpos.ui.common;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.data.DialogResult;

/**
 * A binding that supplies fields to the DiscountSelectDialog.
 *
 */
public final class DiscountSelectDialog$$InjectAdapter extends Binding<DiscountSelectDialog> {
    private Binding<DialogResult> mCallback;

    public DiscountSelectDialog$$InjectAdapter() {
        // The "members/" key identifies member injection, and false marks the binding as not a
        // singleton.
        super("nl.miribex.mpos.ui.common.DiscountSelectDialog", "members/nl.miribex.mpos.ui.common.DiscountSelectDialog", false, DiscountSelectDialog.class);
    }

    /**
     * get our fields worked up.
     *
     * @param linker dagger.internal.Linker
     */
    @Override
    public void attach(Linker linker) {
        // The key must match the DialogResult type name that the graph provides.
        mCallback = (Binding<DialogResult>) linker.requestBinding("nl.miribex.mpos.data.DialogResult", DiscountSelectDialog.class, getClass().getClassLoader());
    }


    @Override
    public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectBindings) {
        // A field injection, so it goes only into injectBindings.
        injectBindings.add(mCallback);
    }

    /**
     * Does the injection.
     *
     * @param object The object
     */
    @Override
    public void injectMembers(DiscountSelectDialog object) {
        // The callback is read from the graph each time members are injected.
        object.mCallback = mCallback.get();
    }

    /**
     * Pulls the dependencies from the graph and returns new DiscountSelectDialog.
     *
     * @return new DiscountSelectDialog.
     */
    @Override
    public DiscountSelectDialog get() {
        // Plain construction followed by field injection. No fragment lifecycle runs here.
        DiscountSelectDialog result = new DiscountSelectDialog();
        injectMembers(result);
        return result;
    }
}
