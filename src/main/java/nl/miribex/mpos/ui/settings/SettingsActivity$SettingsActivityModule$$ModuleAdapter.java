/*
 * Describes SettingsActivityModule to Dagger: the types it may inject and the one DialogResult
 * binding it contributes. getBindings registers ProvideDialogResultProvidesAdapter under the
 * DialogResult key. Its get calls provideDialogResult on the module instance, which returns the
 * activity the module was built with.
 */
package nl.miribex.mpos.ui.settings;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import nl.miribex.mpos.data.DialogResult;

/**
 * A manager of modules and plugin providers exposed via a main module to be used in the {@link dagger.ObjectGraph}.
 */
@SuppressWarnings("unused")
public final class SettingsActivity$SettingsActivityModule$$ModuleAdapter extends ModuleAdapter<SettingsActivity.SettingsActivityModule> {
  /**
   * Members keys for the types this module's graph may inject. QRCodeEditDialog can therefore
   * receive the activity as its DialogResult.
   */
  private static final String[] INJECTS = { "members/nl.miribex.mpos.ui.settings.SettingsActivity", "members/nl.miribex.mpos.ui.settings.QRCodeEditDialog", };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public SettingsActivity$SettingsActivityModule$$ModuleAdapter() {
    // The flags declare that the module does not override other bindings, is complete, and is a
    // library module, matching the @Module annotation.
    super(SettingsActivity.SettingsActivityModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  @Override
  public void getBindings(BindingsGroup map, SettingsActivity.SettingsActivityModule module) {
    map.contributeProvidesBinding("nl.miribex.mpos.data.DialogResult", new ProvideDialogResultProvidesAdapter(module));
  }

  /**
   * A {@code ProvidesBinding} for {@link SettingsActivity.SettingsActivityModule#provideDialogResult()}.
   */
  public static final class ProvideDialogResultProvidesAdapter extends ProvidesBinding<DialogResult> {
    private final SettingsActivity.SettingsActivityModule module;

    public ProvideDialogResultProvidesAdapter(SettingsActivity.SettingsActivityModule module) {
      // Not a singleton, so each request calls provideDialogResult again. That call returns the
      // same activity each time.
      super("nl.miribex.mpos.data.DialogResult", false, "nl.miribex.mpos.ui.settings.SettingsActivity.SettingsActivityModule", "provideDialogResult");
      this.module = module;
      // Marks the binding as library, so Dagger does not flag it when nothing in the graph uses
      // it.
      setLibrary(true);
    }

    @Override
    public DialogResult get() {
      return module.provideDialogResult();
    }
  }
}
