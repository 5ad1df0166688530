/*
 * Registers the three provider methods of SelectAreaModule with Dagger's runtime graph, so the
 * dialog, the presenter's view and the dialog result can be resolved by type key. getBindings adds
 * one nested binding per provider, and each binding keeps the module instance and forwards every
 * get() call to the matching module method. The INJECTS entry marks SelectAreaDialog as a type
 * whose members this module can inject.
 */
package nl.miribex.mpos.ui.selectarea;

import android.support.v4.app.LoaderManager;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import nl.miribex.mpos.data.DialogResult;

/**
 * Adapter that contributes the bindings provided by {@link SelectAreaModule}.
 */
public final class SelectAreaModule$$ModuleAdapter extends ModuleAdapter<SelectAreaModule> {
  private static final String[] INJECTS = { "members/nl.miribex.mpos.ui.selectarea.SelectAreaDialog",  };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public SelectAreaModule$$ModuleAdapter() {
    // Arguments in order: module class, injectable keys, static injections, not overriding, no
    // included modules, complete graph, not a library module.
    super(SelectAreaModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override public void getBindings(BindingsGroup map, SelectAreaModule module) {
    // Keys are fully qualified type names and must match the strings other adapters pass to
    // requestBinding, e.g. the SelectAreaView key requested by the presenter adapter.
    map.contributeProvidesBinding("android.support.v4.app.LoaderManager", new ProvideLoaderManagerProvidesAdapter(module));
    map.contributeProvidesBinding("nl.miribex.mpos.ui.selectarea.SelectAreaView", new ProvideViewProvidesAdapter(module));
    map.contributeProvidesBinding("nl.miribex.mpos.data.DialogResult", new ProvideDialogResultProvidesAdapter(module));
  }

  /**
   * A {@link ProvidesBinding @Provides} method binding.
   */
  public static final class ProvideDialogResultProvidesAdapter extends ProvidesBinding<DialogResult> {
    private final SelectAreaModule module;

    public ProvideDialogResultProvidesAdapter(SelectAreaModule module) {
      // Not a singleton, so each get() calls provideDialogResult again rather than caching the
      // first result; the last two strings identify the source module and method.
      super("nl.miribex.mpos.data.DialogResult", false, "nl.miribex.mpos.ui.selectarea.SelectAreaModule", "provideDialogResult");
      this.module = module;
      setLibrary(false);
    }

    @Override public DialogResult get() {
      return module.provideDialogResult();
    }
  }

  /**
   * A {@link ProvidesBinding @Provides} method binding.
   */
  public static final class ProvideViewProvidesAdapter extends ProvidesBinding<SelectAreaView> {
    private final SelectAreaModule module;

    public ProvideViewProvidesAdapter(SelectAreaModule module) {
      // Each lookup hands back the dialog itself through provideView, because the binding is not
      // cached.
      super("nl.miribex.mpos.ui.selectarea.SelectAreaView", false, "nl.miribex.mpos.ui.selectarea.SelectAreaModule", "provideView");
      this.module = module;
      setLibrary(false);
    }

    @Override public SelectAreaView get() {
      return module.provideView();
    }
  }

  /**
   * A {@link ProvidesBinding @Provides} method binding.
   */
  public static final class ProvideLoaderManagerProvidesAdapter extends ProvidesBinding<LoaderManager> {
    private final SelectAreaModule module;

    public ProvideLoaderManagerProvidesAdapter(SelectAreaModule module) {
      // Same pattern as the other bindings: key, no caching, and the module and method it
      // delegates to.
      super("android.support.v4.app.LoaderManager", false, "nl.miribex.mpos.ui.selectarea.SelectAreaModule", "provideLoaderManager");
      this.module = module;
      setLibrary(false);
    }

    @Override public LoaderManager get() {
      return module.provideLoaderManager();
    }
  }
}
