/*
 * Dagger binding that builds a new EFTPaymentPresenter from six constructor dependencies. The
 * linker first calls attach to resolve each dependency by its key string. getDependencies then
 * reports them so the graph can be checked. get calls the constructor with the resolved instances,
 * so it only works after attach.
 */
package nl.miribex.mpos.ui.eft;

import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.controller.SSEController;
import nl.miribex.mpos.data.DialogResult;
import nl.miribex.mpos.data.Settings;

/**
 * Dagger binding for {@link EFTPaymentPresenter}, which has a constructor with parameters.
 */
public final class EFTPaymentPresenter$$InjectAdapter extends Binding<EFTPaymentPresenter> {

    private Binding<EFTPaymentView> view;
    private Binding<ActionFactory> af;
    private Binding<Bus> bus;
    private Binding<Settings> settings;
    private Binding<SSEController> sseController;
    private Binding<DialogResult> callback;

    /**
     * The first key is the provider key and the second the members-injection key. NOT_SINGLETON
     * makes every injection call get again, so no presenter is shared between dialogs.
     */
    public EFTPaymentPresenter$$InjectAdapter() {
        super("nl.miribex.mpos.ui.eft.EFTPaymentPresenter", "members/" + "nl.miribex.mpos.ui.eft.EFTPaymentPresenter", NOT_SINGLETON, EFTPaymentPresenter.class);
    }

    @Override
    public void attach(Linker linker) {
        // The bindings are kept in fields so that get, which runs once per injection, can read
        // them without going back to the linker.
        view = (Binding<EFTPaymentView>) linker.requestBinding("nl.miribex.mpos.ui.eft.EFTPaymentView", EFTPaymentPresenter.class, getClass().getClassLoader());
        af = (Binding<ActionFactory>) linker.requestBinding("nl.miribex.mpos.action.ActionFactory", EFTPaymentPresenter.class, getClass().getClassLoader());
        bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", EFTPaymentPresenter.class, getClass().getClassLoader());
        settings = (Binding<Settings>) linker.requestBinding("nl.miribex.mpos.data.Settings", EFTPaymentPresenter.class, getClass().getClassLoader());
        sseController = (Binding<SSEController>) linker.requestBinding("nl.miribex.mpos.controller.SSEController", EFTPaymentPresenter.class, getClass().getClassLoader());
        this.callback = (Binding<DialogResult>) linker.requestBinding("nl.miribex.mpos.data.DialogResult", EFTPaymentPresenter.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All six go into getBindings and none into injectMembersBindings, because the presenter
        // receives everything through its constructor and has no injected fields.
        getBindings.add(view);
        getBindings.add(af);
        getBindings.add(bus);
        getBindings.add(settings);
        getBindings.add(sseController);
        getBindings.add(callback);
    }

    @Override
    public EFTPaymentPresenter get() {
        // Arguments follow the constructor's parameter order, and each call yields a fresh
        // presenter.
        EFTPaymentPresenter presenter = new EFTPaymentPresenter(view.get(), af.get(), bus.get(), settings.get(), sseController.get(), callback.get());
        return presenter;
    }
}
