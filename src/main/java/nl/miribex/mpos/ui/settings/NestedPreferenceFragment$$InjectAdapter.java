/*
 * Dagger binding that builds and fills NestedPreferenceFragment. attach asks the Linker for the
 * ActionFactory, Bus and Settings bindings, and getDependencies reports them. get and
 * injectMembers then copy each binding's value into the fragment's fields. attach must run before
 * get or injectMembers, because the three binding fields stay null until then.
 */
package nl.miribex.mpos.ui.settings;

import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.data.Settings;

public final class NestedPreferenceFragment$$InjectAdapter extends Binding<NestedPreferenceFragment> {
  private Binding<ActionFactory> mActionFactory;
  private Binding<Bus> mEventBus;
  private Binding<Settings> mSettings;

  public NestedPreferenceFragment$$InjectAdapter() {
    // The provide key is the class name, the members key adds the "members/" prefix, and false
    // marks the binding as not a singleton.
    super("nl.miribex.mpos.ui.settings.NestedPreferenceFragment", "members/nl.miribex.mpos.ui.settings.NestedPreferenceFragment", false, NestedPreferenceFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mActionFactory = (Binding<ActionFactory>) linker.requestBinding("nl.miribex.mpos.action.ActionFactory", NestedPreferenceFragment.class, getClass().getClassLoader());
    mEventBus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", NestedPreferenceFragment.class, getClass().getClassLoader());
    mSettings = (Binding<Settings>) linker.requestBinding("nl.miribex.mpos.data.Settings", NestedPreferenceFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into the members-injection set and none into the get set, because they fill
    // fields and the constructor takes no arguments.
    injectMembersBindings.add(mActionFactory);
    injectMembersBindings.add(mEventBus);
    injectMembersBindings.add(mSettings);
  }

  @Override
  public NestedPreferenceFragment get() {
    NestedPreferenceFragment result = new NestedPreferenceFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(NestedPreferenceFragment object) {
    object.mActionFactory = mActionFactory.get();
    object.mEventBus = mEventBus.get();
    object.mSettings = mSettings.get();
  }
}
