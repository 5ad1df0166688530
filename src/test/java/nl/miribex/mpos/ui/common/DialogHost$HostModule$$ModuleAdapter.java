/*
 * Supplies Dagger 1 with DialogHost.HostModule's bindings. It lists the three dialog classes whose
 * members this graph may inject, and contributes one provides-binding that answers each
 * DialogResult request with the host activity the module was built with.
 */
package nl.miribex.mpos.ui.common;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;
import nl.miribex.mpos.data.DialogResult;

/**
 * Hand-written adapter of DialogHost.HostModule (Dagger 1 loads modules only through adapters):
 * provides the host as DialogResult and lets the graph inject the dialogs under test.
 */
public final class DialogHost$HostModule$$ModuleAdapter extends ModuleAdapter<DialogHost.HostModule> {
    /**
     * Keys are "members/" plus the fully qualified class name. A dialog class left out of this
     * list is not registered for member injection through this module.
     */
    private static final String[] INJECTS = {
            "members/nl.miribex.mpos.ui.common.CalculatorDialog",
            "members/nl.miribex.mpos.ui.common.GenericSelectDialog",
            "members/nl.miribex.mpos.ui.common.NotificationsDialog",
    };

    public DialogHost$HostModule$$ModuleAdapter() {
        super(DialogHost.HostModule.class, INJECTS, new Class<?>[0], false, new Class<?>[0], false, true);
    }

    @Override
    public void getBindings(BindingsGroup bindings, DialogHost.HostModule module) {
        bindings.contributeProvidesBinding("nl.miribex.mpos.data.DialogResult",
                new ProvidesBinding<DialogResult>("nl.miribex.mpos.data.DialogResult", false,
                        DialogHost.HostModule.class.getName(), "provideDialogResult") {
                    @Override
                    public DialogResult get() {
                        // The host field is final, so each get returns the same activity. Every
                        // injected dialog therefore reports into that one activity's results list.
                        return module.host;
                    }
                });
    }
}
