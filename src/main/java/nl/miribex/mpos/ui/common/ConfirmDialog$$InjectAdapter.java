package nl.miribex.mpos.ui.common;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.data.DialogResult;

/**
 * A binding that supplies fields to the ConfirmDialog.
 *
 */
public final class ConfirmDialog$$InjectAdapter extends Binding<ConfirmDialog> {
    private Binding<DialogResult> mCallback;

    public ConfirmDialog$$InjectAdapter() {
        // The "members/" key identifies member injection. false marks it as not a singleton.
        super("nl.miribex.mpos.ui.common.ConfirmDialog", "members/nl.miribex.mpos.ui.common.ConfirmDialog", false, ConfirmDialog.class);
    }

    /**
     * get our fields worked up.
     *
     * @param linker dagger.internal.Linker
     */
    @Override
    public void attach(Linker linker) {
        // The key must match the DialogResult type name provided by the graph.
        mCallback = (Binding<DialogResult>) linker.requestBinding("nl.miribex.mpos.data.DialogResult", ConfirmDialog.class, getClass().getClassLoader());
    }


    @Override
    public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectBindings) {
        // A field injection, so it is added to injectBindings only.
        injectBindings.add(mCallback);
    }

    /**
     * Does the injection.
     *
     * @param object The object
     */
    @Override
    public void injectMembers(ConfirmDialog object) {
        // The callback is fetched from the graph at each injection.
        object.mCallback = mCallback.get();
    }

    /**
     * Pulls the dependencies from the graph and returns new ConfirmDialog.
     *
     * @return new ConfirmDialog.
     */
    @Override
    public ConfirmDialog get() {
        // No-arg construction followed by field injection.
        ConfirmDialog result = new ConfirmDialog();
        injectMembers(result);
        return result;
    }
}
