/*
 * Adds the payment screen's providers to an object graph. INJECTS names the classes whose fields
 * this graph may fill, and getBindings registers two bindings under string keys. PaymentView is
 * built from MainView and Settings. Workspace is read from the fragment held by the module. For
 * each binding, attach resolves the dependencies, getDependencies reports them to the linker, and
 * get calls the matching provide method on the module.
 */
package nl.miribex.mpos.ui.payment;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.main.MainView;

/**
 * A {@code ModuleAdapter<PaymentFragment.PaymentModule>} implementation which satisfies Dagger's
 * infrastructure requirements including:
 * <ul>
 * <li>Injecting the Dagger module object passed to {@code
 *     ObjectGraph.plus}.
 * <li>Using the module's provide methods to provide values for their
 *     corresponding {@code Binding}s as necessary.
 * </ul>
 */
@SuppressWarnings("ALL")
public final class PaymentFragment$PaymentModule$$ModuleAdapter extends ModuleAdapter<PaymentFragment.PaymentModule> {
  /**
   * The "members/" keys name the fragment and each dialog that may be injected from this graph. A
   * class missing here cannot be injected through it.
   */
  private static final String[] INJECTS = { "members/nl.miribex.mpos.ui.payment.PaymentFragment", "members/nl.miribex.mpos.ui.common.CalculatorDialog", "members/nl.miribex.mpos.ui.common.ExtraCalculatorDialog", "members/nl.miribex.mpos.ui.winsale.ClientInfoDialog", "members/nl.miribex.mpos.ui.common.ConfirmDialog", "members/nl.miribex.mpos.ui.common.DiscountSelectDialog", "members/nl.miribex.mpos.ui.common.FindRelationDialog", "members/nl.miribex.mpos.ui.common.GenericSelectDialog", "members/nl.miribex.mpos.ui.common.NotificationsDialog" };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public PaymentFragment$PaymentModule$$ModuleAdapter() {
    super(PaymentFragment.PaymentModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override public void getBindings(BindingsGroup map, PaymentFragment.PaymentModule module) {
    // Bindings are matched by the fully qualified type name in the key. Renaming or moving
    // PaymentView or Workspace requires changing these strings as well.
    map.contributeProvidesBinding("nl.miribex.mpos.ui.payment.PaymentView", new ProvidePaymentViewProvidesAdapter(module));
    map.contributeProvidesBinding("nl.miribex.mpos.data.Workspace", new ProvideWorkspaceProvidesAdapter(module));
  }

  /**
   * A {@code Binding<PaymentView>} which implements
   * Dagger's ProvidesMethod interface, allowing the injector to
   * satisfy this component's ProvidePaymentView dependency.
   */
  public static final class ProvidePaymentViewProvidesAdapter extends ProvidesBinding<PaymentView> {
    private final PaymentFragment.PaymentModule module;
    private Binding<MainView> view;
    private Binding<Settings> settings;

    public ProvidePaymentViewProvidesAdapter(PaymentFragment.PaymentModule module) {
      // The true flag marks this binding as a singleton, matching @Singleton on
      // providePaymentView. As a result, one graph builds a single PaymentView and reuses it.
      super("nl.miribex.mpos.ui.payment.PaymentView", true, "nl.miribex.mpos.ui.payment.PaymentFragment.PaymentModule", "providePaymentView");
      this.module = module;
      setLibrary(false);
    }

    /**
     * attach has to run before get; until then view and settings are null.
     */
    @Override public void attach(Linker linker) {
      view = (Binding<MainView>) linker.requestBinding("nl.miribex.mpos.ui.main.MainView", PaymentFragment.PaymentModule.class, getClass().getClassLoader());
      settings = (Binding<Settings>) linker.requestBinding("nl.miribex.mpos.data.Settings", PaymentFragment.PaymentModule.class, getClass().getClassLoader());
    }

    /**
     * Both bindings go into getBindings because their values are passed as method arguments rather
     * than injected into fields.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(view);
      getBindings.add(settings);
    }

    @Override public PaymentView get() {
      // The arguments follow the parameter order of providePaymentView: MainView first, then
      // Settings.
      return module.providePaymentView(view.get(), settings.get());
    }
  }

  /**
   * A {@code Binding<Workspace>} which implements
   * Dagger's ProvidesMethod interface, allowing the injector to
   * satisfy this component's ProvideWorkspace dependency.
   */
  public static final class ProvideWorkspaceProvidesAdapter extends ProvidesBinding<Workspace> {
    private final PaymentFragment.PaymentModule module;

    public ProvideWorkspaceProvidesAdapter(PaymentFragment.PaymentModule module) {
      // false means this binding is not a singleton, so provideWorkspace is called again on every
      // request.
      super("nl.miribex.mpos.data.Workspace", false, "nl.miribex.mpos.ui.payment.PaymentFragment.PaymentModule", "provideWorkspace");
      this.module = module;
      setLibrary(false);
    }

    /**
     * No dependencies are needed, so there is no attach. Each call returns the workspace the
     * fragment holds at that moment.
     */
    @Override public Workspace get() {
      return module.provideWorkspace();
    }
  }
}
