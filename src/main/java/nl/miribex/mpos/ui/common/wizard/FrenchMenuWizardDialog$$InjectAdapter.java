/*
 * Supplies the dependency-injection binding that creates a FrenchMenuWizardDialog and fills its
 * injected fields. The Linker calls attach first, which looks up the bindings for the service
 * factory, the dialog result callback, the event bus and the BaseWizardDialog members. Both get
 * and injectMembers read those bindings, so attach must run before either one. get builds the
 * dialog with the no-arg constructor and then injects it, so a dialog made by the framework and
 * one injected by hand end up in the same state.
 */
package nl.miribex.mpos.ui.common.wizard;

import com.zalteto.epos.services.ServicesFactory;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.data.DialogResult;

public final class FrenchMenuWizardDialog$$InjectAdapter extends Binding<FrenchMenuWizardDialog> {
    private Binding<ServicesFactory> servicesFactory;
    private Binding<DialogResult> resultCallback;
    private Binding<Bus> eventBus;
    private Binding<BaseWizardDialog> supertype;

    public FrenchMenuWizardDialog$$InjectAdapter() {
        // Passes the key for constructing the dialog, the "members/" key for field injection only,
        // and false for singleton, so each get call returns a new dialog.
        super("nl.miribex.mpos.ui.common.wizard.FrenchMenuWizardDialog", "members/nl.miribex.mpos.ui.common.wizard.FrenchMenuWizardDialog", false, FrenchMenuWizardDialog.class);
    }

    @Override
    public void attach(Linker linker) {
        servicesFactory = (Binding<ServicesFactory>) linker.requestBinding("com.zalteto.epos.services.ServicesFactory", FrenchMenuWizardDialog.class, getClass().getClassLoader());
        resultCallback = (Binding<DialogResult>) linker.requestBinding("nl.miribex.mpos.data.DialogResult", FrenchMenuWizardDialog.class, getClass().getClassLoader());
        eventBus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", FrenchMenuWizardDialog.class, getClass().getClassLoader());
        // The "members/" key requests only field injection of BaseWizardDialog and not its
        // construction, so the superclass fields are filled on the same object.
        supertype = (Binding<BaseWizardDialog>) linker.requestBinding("members/nl.miribex.mpos.ui.common.wizard.BaseWizardDialog", FrenchMenuWizardDialog.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four are reported as member-injection dependencies, because the dialog receives them
        // through fields rather than through constructor arguments.
        injectMembersBindings.add(servicesFactory);
        injectMembersBindings.add(resultCallback);
        injectMembersBindings.add(eventBus);
        injectMembersBindings.add(supertype);
    }

    @Override
    public FrenchMenuWizardDialog get() {
        FrenchMenuWizardDialog result = new FrenchMenuWizardDialog();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(FrenchMenuWizardDialog object) {
        object.servicesFactory = servicesFactory.get();
        object.resultCallback = resultCallback.get();
        object.eventBus = eventBus.get();
        // This class's own three fields are set first, and then the BaseWizardDialog binding fills
        // the inherited fields on the same instance.
        supertype.injectMembers(object);
    }

}
