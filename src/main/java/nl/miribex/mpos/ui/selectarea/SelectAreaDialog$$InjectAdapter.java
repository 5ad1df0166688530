/*
 * attach looks up the presenter and callback bindings by key, and both are reported only as
 * members-injection dependencies because the dialog is built with its no-argument constructor. get
 * creates a dialog and then calls injectMembers, which assigns the two package-visible @Inject
 * fields directly. attach must run before get or injectMembers, or the bindings are still null.
 */
package nl.miribex.mpos.ui.selectarea;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.data.DialogResult;

/**
 * Dagger binding that injects the presenter and result callback into SelectAreaDialog.
 */
public final class SelectAreaDialog$$InjectAdapter extends Binding<SelectAreaDialog> {
    private Binding<SelectAreaPresenter> mPresenter;
    private Binding<DialogResult> mCallback;

    public SelectAreaDialog$$InjectAdapter() {
        // The false flag marks the binding as not a singleton, so each get returns a new dialog.
        super("nl.miribex.mpos.ui.selectarea.SelectAreaDialog", "members/nl.miribex.mpos.ui.selectarea.SelectAreaDialog", false, SelectAreaDialog.class);
    }

    @Override
    public void attach(Linker linker) {
        mPresenter = (Binding<SelectAreaPresenter>) linker.requestBinding("nl.miribex.mpos.ui.selectarea.SelectAreaPresenter", SelectAreaDialog.class, getClass().getClassLoader());
        mCallback = (Binding<DialogResult>) linker.requestBinding("nl.miribex.mpos.data.DialogResult", SelectAreaDialog.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mPresenter);
        injectMembersBindings.add(mCallback);
    }

    @Override
    public SelectAreaDialog get() {
        SelectAreaDialog result = new SelectAreaDialog();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SelectAreaDialog object) {
        object.mPresenter = mPresenter.get();
        object.mCallback = mCallback.get();
    }
}
