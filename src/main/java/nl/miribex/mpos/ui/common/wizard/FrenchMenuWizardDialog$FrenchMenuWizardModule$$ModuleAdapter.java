/*
 * Registers FrenchMenuWizardModule with the injection framework. It contributes one binding under
 * the ChildDialogResult key, and each lookup of that binding delegates to the module instance
 * passed in. INJECTS lists the three classes whose members this module may inject: the wizard
 * dialog, the note dialog and the extra-options dialog. Because overrides is true, this binding
 * replaces any ChildDialogResult binding in the graph it is added to.
 */
package nl.miribex.mpos.ui.common.wizard;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import nl.miribex.mpos.data.ChildDialogResult;
import nl.miribex.mpos.ui.common.wizard.FrenchMenuWizardDialog.FrenchMenuWizardModule;

public final class FrenchMenuWizardDialog$FrenchMenuWizardModule$$ModuleAdapter extends ModuleAdapter<FrenchMenuWizardModule> {
    private static final String[] INJECTS = { "members/nl.miribex.mpos.ui.common.wizard.FrenchMenuWizardDialog", "members/nl.miribex.mpos.ui.common.TakeNoteDialog", "members/nl.miribex.mpos.ui.common.wizard.MenuExtraOptionsDialog", };
    private static final Class<?>[] STATIC_INJECTIONS = { };
    private static final Class<?>[] INCLUDES = { };

    public FrenchMenuWizardDialog$FrenchMenuWizardModule$$ModuleAdapter() {
        super(FrenchMenuWizardModule.class, INJECTS, STATIC_INJECTIONS, true /*overrides*/, INCLUDES, true /*complete*/, false /*library*/);
    }

    @Override
    public void getBindings(BindingsGroup map, FrenchMenuWizardModule module) {
        // Called with the specific module instance, so the provider is bound to the dialog that
        // this module was built around.
        map.contributeProvidesBinding("nl.miribex.mpos.data.ChildDialogResult", new ProvideChildDialogResultProvidesAdapter(module));
    }

    public static final class ProvideChildDialogResultProvidesAdapter extends ProvidesBinding<ChildDialogResult> {
        private final FrenchMenuWizardModule module;

        public ProvideChildDialogResultProvidesAdapter(FrenchMenuWizardModule module) {
            // Key, not a singleton, then the owning module and method names used to describe the
            // binding; since it is not a singleton, every lookup calls the module method again.
            super("nl.miribex.mpos.data.ChildDialogResult", false, "nl.miribex.mpos.ui.common.wizard.FrenchMenuWizardDialog.FrenchMenuWizardModule", "provideChildDialogResult");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public ChildDialogResult get() {
            // Returns the dialog held by the module, so any child injected from this graph reports
            // its results to that dialog.
            return module.provideChildDialogResult();
        }
    }
}
