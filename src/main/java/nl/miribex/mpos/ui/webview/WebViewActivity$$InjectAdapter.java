/*
 * Dagger binding for WebViewActivity. attach resolves the presenter binding and the members
 * binding of BaseActivity. injectMembers then sets the presenter field first and passes the same
 * object to the supertype binding, which fills the inherited fields.
 */
package nl.miribex.mpos.ui.webview;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.ui.base.BaseActivity;

public final class WebViewActivity$$InjectAdapter extends Binding<WebViewActivity> {

  private Binding<WebViewPresenter> presenter;
  private Binding<BaseActivity> supertype;


  public WebViewActivity$$InjectAdapter() {
    super("nl.miribex.mpos.ui.webview.WebViewActivity", "members/nl.miribex.mpos.ui.webview.WebViewActivity", false, WebViewActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    presenter = (Binding<WebViewPresenter>) linker.requestBinding("nl.miribex.mpos.ui.webview.WebViewPresenter", WebViewActivity.class, getClass().getClassLoader());
    // This requests the members key of BaseActivity, not a provider key, so it fills
    // BaseActivity's injected fields on an existing object instead of creating a new one.
    supertype = (Binding<BaseActivity>) linker.requestBinding("members/nl.miribex.mpos.ui.base.BaseActivity", WebViewActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(presenter);
    injectMembersBindings.add(supertype);
  }

  @Override
  public WebViewActivity get() {
    // The activity is built with its no-argument constructor and injected at once, so callers get
    // an object that is already populated.
    WebViewActivity result = new WebViewActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(WebViewActivity object) {
    object.presenter = presenter.get();
    supertype.injectMembers(object);
  }

}
