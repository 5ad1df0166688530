/*
 * Dagger binding for LoginActivity that fills its two injected fields. attach must run first: it
 * looks up the Settings and LoginPresenter bindings through the linker and keeps them.
 * getDependencies then reports those two bindings to the graph. get builds a new activity and
 * passes it to injectMembers, which copies the current value of each binding into the matching
 * field.
 */
package nl.miribex.mpos.ui.login;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.data.Settings;

public final class LoginActivity$$InjectAdapter extends Binding<LoginActivity> {
  private Binding<Settings> mSettings;
  private Binding<LoginPresenter> mPresenter;

  public LoginActivity$$InjectAdapter() {
    super("nl.miribex.mpos.ui.login.LoginActivity", "members/nl.miribex.mpos.ui.login.LoginActivity", false, nl.miribex.mpos.ui.login.LoginActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    mSettings = (Binding<Settings>) linker.requestBinding("nl.miribex.mpos.data.Settings", nl.miribex.mpos.ui.login.LoginActivity.class, getClass().getClassLoader());
    mPresenter = (Binding<LoginPresenter>) linker.requestBinding("nl.miribex.mpos.ui.login.LoginPresenter", nl.miribex.mpos.ui.login.LoginActivity.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go into injectMembersBindings rather than getBindings because they fill fields on an
    // existing instance, not constructor arguments.
    injectMembersBindings.add(mSettings);
    injectMembersBindings.add(mPresenter);
  }

  @Override
  public nl.miribex.mpos.ui.login.LoginActivity get() {
    nl.miribex.mpos.ui.login.LoginActivity result = new nl.miribex.mpos.ui.login.LoginActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(nl.miribex.mpos.ui.login.LoginActivity object) {
    // Uses the bindings stored by attach, so calling this before attach fails with a
    // NullPointerException.
    object.mSettings = mSettings.get();
    object.mPresenter = mPresenter.get();
  }
}
