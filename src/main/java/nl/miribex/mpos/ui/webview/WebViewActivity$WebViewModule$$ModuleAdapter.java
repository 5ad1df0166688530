/*
 * Registers the bindings that WebViewActivity.WebViewModule contributes to the activity's object
 * graph. The WebViewView and WebViewPresenter keys each map to a provides binding that forwards
 * get() to the module's provideView or providePresenter method. INJECTS names the activity's
 * members key. The module declares no static injections and no includes.
 */
package nl.miribex.mpos.ui.webview;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

public final class WebViewActivity$WebViewModule$$ModuleAdapter extends ModuleAdapter<WebViewActivity.WebViewModule> {
  private static final String[] INJECTS = {
      "members/nl.miribex.mpos.ui.webview.WebViewActivity",
  };

  private static final Class<?>[] STATIC_INJECTIONS = {
  };

  private static final Class<?>[] INCLUDES = {
  };

  public WebViewActivity$WebViewModule$$ModuleAdapter() {
    // Passing false for overrides means these bindings are added beside the parent graph's
    // bindings and do not replace them. Complete and library are both true.
    super(WebViewActivity.WebViewModule.class, INJECTS, STATIC_INJECTIONS, false /*overrides*/, INCLUDES, true /*complete*/, true /*library*/);
  }

  @Override
  public void getBindings(BindingsGroup bindings, WebViewActivity.WebViewModule module) {
    bindings.contributeProvidesBinding("nl.miribex.mpos.ui.webview.WebViewView", new ProvideViewProvidesAdapter(module));
    bindings.contributeProvidesBinding("nl.miribex.mpos.ui.webview.WebViewPresenter", new ProvidePresenterProvidesAdapter(module));
  }


  public static final class ProvideViewProvidesAdapter extends ProvidesBinding<WebViewView> {
    private final WebViewActivity.WebViewModule module;

    public ProvideViewProvidesAdapter(WebViewActivity.WebViewModule module) {
      // The true argument marks the binding as a singleton, matching @Singleton on provideView, so
      // the graph reuses one view instance.
      super("nl.miribex.mpos.ui.webview.WebViewView", true, "nl.miribex.mpos.ui.webview.WebViewActivity.WebViewModule", "provideView");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public WebViewView get() {
      return module.provideView();
    }

  }

  public static final class ProvidePresenterProvidesAdapter extends ProvidesBinding<WebViewPresenter> {
    private final WebViewActivity.WebViewModule module;

    public ProvidePresenterProvidesAdapter(WebViewActivity.WebViewModule module) {
      // This is a singleton as well, so every injection in this graph shares the presenter built
      // from the activity's intent extras.
      super("nl.miribex.mpos.ui.webview.WebViewPresenter", true, "nl.miribex.mpos.ui.webview.WebViewActivity.WebViewModule", "providePresenter");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public WebViewPresenter get() {
      return module.providePresenter();
    }

  }

}
