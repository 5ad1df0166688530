/*
 * Supplies QRCodeEditDialog instances to the dependency graph. attach looks up a binding for the
 * event bus and one for DialogResult, getDependencies reports both as members-injection
 * dependencies, and get builds a dialog and lets injectMembers copy both values into its fields.
 * attach must run before get or injectMembers.
 */
package nl.miribex.mpos.ui.settings;

import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.data.DialogResult;

/**
 * Binding for {@link QRCodeEditDialog} used by dependency injection.
 */
public final class QRCodeEditDialog$$InjectAdapter extends Binding<QRCodeEditDialog> {
    private Binding<Bus> eventBus;
    private Binding<DialogResult> callback;

    public QRCodeEditDialog$$InjectAdapter() {
        super("nl.miribex.mpos.ui.settings.QRCodeEditDialog", "members/nl.miribex.mpos.ui.settings.QRCodeEditDialog", false, QRCodeEditDialog.class);
    }

    @Override
    public void attach(Linker linker) {
        eventBus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", QRCodeEditDialog.class, getClass().getClassLoader());
        // DialogResult is requested by its raw type key, so whatever the graph binds to that key
        // receives the dialog's OK result.
        callback = (Binding<DialogResult>) linker.requestBinding("nl.miribex.mpos.data.DialogResult", QRCodeEditDialog.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(eventBus);
        injectMembersBindings.add(callback);
    }

    @Override
    public QRCodeEditDialog get() {
        QRCodeEditDialog result = new QRCodeEditDialog();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(QRCodeEditDialog object) {
        object.eventBus = eventBus.get();
        object.callback = callback.get();
    }
}
