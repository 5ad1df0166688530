/*
 * Registers with Dagger the one provision that DialogModule offers, so that an object graph
 * extended with that module can supply an EFTPaymentView. The constructor declares the module as
 * able to inject EFTPaymentDialog members, with no includes and no static injections, as complete
 * and not a library. getBindings then adds one binding whose get() asks the module instance for
 * the view.
 */
package nl.miribex.mpos.ui.eft;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

/**
 * The "glue" code required by Dagger generated from a {@link dagger.Module} annotated class.
 */
public final class EFTPaymentDialog$DialogModule$$ModuleAdapter extends ModuleAdapter<EFTPaymentDialog.DialogModule> {

    private static final String[] INJECTS = { "members/nl.miribex.mpos.ui.eft.EFTPaymentDialog" };

    private static final Class<?>[] STATIC_INJECTIONS = {
    };

    private static final Class<?>[] INCLUDES = {
    };

    public EFTPaymentDialog$DialogModule$$ModuleAdapter() {
        super(EFTPaymentDialog.DialogModule.class, INJECTS, STATIC_INJECTIONS, 
            false /*overrides*/,
            INCLUDES, 
            true /*complete*/,
            false /*library*/);
    }

    @Override
    public void getBindings(BindingsGroup mapOfBindings, EFTPaymentDialog.DialogModule module) {
        // The key is the fully qualified type name, so a request for EFTPaymentView anywhere in
        // the extended graph is answered by this binding.
        mapOfBindings.contributeProvidesBinding("nl.miribex.mpos.ui.eft.EFTPaymentView", 
            new ProvideEFTPaymentViewProvidesAdapter(module));
    }

    public static final class ProvideEFTPaymentViewProvidesAdapter extends ProvidesBinding<EFTPaymentView> {

        private final EFTPaymentDialog.DialogModule module;

        public ProvideEFTPaymentViewProvidesAdapter(EFTPaymentDialog.DialogModule module) {
            super("nl.miribex.mpos.ui.eft.EFTPaymentView", false, "nl.miribex.mpos.ui.eft.EFTPaymentDialog.DialogModule", "provideEFTPaymentView");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public EFTPaymentView get() {
            // Delegates to the module, which returns the dialog it was built with, so the same
            // dialog instance comes back on every call.
            return module.provideEFTPaymentView();
        }
    }
}
