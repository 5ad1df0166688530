/*
 * Dagger module adapter for LoginModule. It declares which types the module may inject and
 * registers its two provider methods with a bindings group. Each provider is a nested binding that
 * forwards to the module instance passed to getBindings. The DialogResult provider needs the
 * LoginPresenter binding, which it gets in attach, while the LoginView provider has no
 * dependencies.
 */
package nl.miribex.mpos.ui.login;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import nl.miribex.mpos.data.DialogResult;

public final class LoginActivity$LoginModule$$ModuleAdapter extends ModuleAdapter<nl.miribex.mpos.ui.login.LoginActivity.LoginModule> {
  private static final String[] INJECTS = { "members/nl.miribex.mpos.ui.login.LoginActivity", "members/nl.miribex.mpos.ui.common.ConfirmDialog", };
  private static final Class<?>[] STATIC_INJECTIONS = {};
  private static final Class<?>[] INCLUDES = { };

  public LoginActivity$LoginModule$$ModuleAdapter() {
    // The overrides, complete and library flags match the defaults of the @Module annotation,
    // which LoginModule leaves unset.
    super(nl.miribex.mpos.ui.login.LoginActivity.LoginModule.class, INJECTS, STATIC_INJECTIONS, false /*overrides*/, INCLUDES, true /*complete*/, false /*library*/);
  }

  @Override
  public void getBindings(BindingsGroup bindings, nl.miribex.mpos.ui.login.LoginActivity.LoginModule module) {
    // Bindings are keyed by fully qualified type name and wrap this module instance, so each
    // activity graph gets providers bound to its own activity.
    bindings.contributeProvidesBinding("nl.miribex.mpos.ui.login.LoginView", new ProvideLoginViewProvidesAdapter(module));
    bindings.contributeProvidesBinding("nl.miribex.mpos.data.DialogResult", new ProvideDialogResultProvidesAdapter(module));
  }

  public static final class ProvideDialogResultProvidesAdapter extends ProvidesBinding<DialogResult>  {
    private final nl.miribex.mpos.ui.login.LoginActivity.LoginModule module;
    private Binding<nl.miribex.mpos.ui.login.LoginPresenter> presenter;

    public ProvideDialogResultProvidesAdapter(nl.miribex.mpos.ui.login.LoginActivity.LoginModule module) {
      // The false flag marks this binding as not singleton, so every injection of DialogResult
      // calls provideDialogResult again.
      super("nl.miribex.mpos.data.DialogResult", false, "nl.miribex.mpos.ui.login.LoginActivity.LoginModule", "provideDialogResult");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      presenter = (Binding<nl.miribex.mpos.ui.login.LoginPresenter>) linker.requestBinding("nl.miribex.mpos.ui.login.LoginPresenter", nl.miribex.mpos.ui.login.LoginActivity.LoginModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // The presenter goes into getBindings because its value is passed as an argument to the
      // provider method.
      getBindings.add(presenter);
    }

    @Override
    public DialogResult get() {
      // The presenter is resolved first and then handed to the module, which returns it as the
      // DialogResult.
      return module.provideDialogResult(presenter.get());
    }
  }
  public static final class ProvideLoginViewProvidesAdapter extends ProvidesBinding<nl.miribex.mpos.ui.login.LoginView>  {
    private final nl.miribex.mpos.ui.login.LoginActivity.LoginModule module;

    public ProvideLoginViewProvidesAdapter(nl.miribex.mpos.ui.login.LoginActivity.LoginModule module) {
      // The true flag makes this a singleton, matching @Singleton, so provideLoginView runs at
      // most once for each activity graph.
      super("nl.miribex.mpos.ui.login.LoginView", true, "nl.miribex.mpos.ui.login.LoginActivity.LoginModule", "provideLoginView");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public nl.miribex.mpos.ui.login.LoginView get() {
      return module.provideLoginView();
    }
  }
}
