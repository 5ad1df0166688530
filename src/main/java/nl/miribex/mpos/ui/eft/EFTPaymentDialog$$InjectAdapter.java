package nl.miribex.mpos.ui.eft;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.data.Settings;

/**
 * A {@link Binding} that injects the {@link javax.inject.Inject} members of {@link EFTPaymentDialog}.
 */
public final class EFTPaymentDialog$$InjectAdapter extends Binding<EFTPaymentDialog> {

    private Binding<EFTPaymentPresenter> mPresenter;
    private Binding<Settings> mSettings;

    public EFTPaymentDialog$$InjectAdapter() {
        // Provide key, then members key. false means each get() creates a new instance.
        super("nl.miribex.mpos.ui.eft.EFTPaymentDialog", "members/nl.miribex.mpos.ui.eft.EFTPaymentDialog",
                false, EFTPaymentDialog.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    public void attach(Linker linker) {
        // Bindings are looked up by fully qualified type-name keys. These must match the keys the
        // graph contributes, or linking fails.
        mPresenter = (Binding<EFTPaymentPresenter>) linker.requestBinding("nl.miribex.mpos.ui.eft.EFTPaymentPresenter",
                EFTPaymentDialog.class, getClass().getClassLoader());
        mSettings = (Binding<Settings>) linker.requestBinding("nl.miribex.mpos.data.Settings",
                EFTPaymentDialog.class, getClass().getClassLoader());
    }

    /**
     * Used internally retrieve dependencies of this element.
     *
     * @param getBindings         The currently requested bindings
     * @param injectMembersBindings The currently requested injected members bindings
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both are field injections, not constructor arguments.
        injectMembersBindings.add(mPresenter);
        injectMembersBindings.add(mSettings);
    }

    /**
     * Create the new generated type, satisfying its dependencies and injecting its members.
     */
    @Override
    public EFTPaymentDialog get() {
        // Uses the no-argument constructor, which the fragment also needs for recreation.
        EFTPaymentDialog result = new EFTPaymentDialog();
        injectMembers(result);
        return result;
    }

    /**
     * Used internally to inject fields
     */
    @Override
    public void injectMembers(EFTPaymentDialog object) {
        // The fields are assigned directly, so they must not be private.
        object.mPresenter = mPresenter.get();
        object.mSettings = mSettings.get();
    }

}
