/*
 * Dagger binding that supplies SettingsActivity and fills its three injected fields: Settings,
 * ActionFactory and the event Bus. attach looks up each binding by key, and getDependencies lists
 * all three as members-injection dependencies. injectMembers assigns them to an existing instance,
 * which is how SettingsActivity.onCreate injects itself through its graph. get only adds
 * construction with the no-argument constructor.
 */
package nl.miribex.mpos.ui.settings;

import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.data.Settings;

/**
 * A {@code Binder} of inject points and {@code Provider} of values to
 * be injected.
 */
public final class SettingsActivity$$InjectAdapter extends Binding<SettingsActivity> {
  private Binding<Settings> mSettings;
  private Binding<ActionFactory> mActionFactory;
  private Binding<Bus> mEventBus;

  public SettingsActivity$$InjectAdapter() {
    // Not a singleton. The "members/" key serves injection into an instance Android has already
    // created.
    super("nl.miribex.mpos.ui.settings.SettingsActivity", "members/nl.miribex.mpos.ui.settings.SettingsActivity", false, SettingsActivity.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    mSettings = (Binding<Settings>) linker.requestBinding("nl.miribex.mpos.data.Settings", SettingsActivity.class, getClass().getClassLoader());
    mActionFactory = (Binding<ActionFactory>) linker.requestBinding("nl.miribex.mpos.action.ActionFactory", SettingsActivity.class, getClass().getClassLoader());
    mEventBus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", SettingsActivity.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mSettings);
    injectMembersBindings.add(mActionFactory);
    injectMembersBindings.add(mEventBus);
  }

  @Override
  public SettingsActivity get() {
    SettingsActivity result = new SettingsActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SettingsActivity object) {
    // Each value comes from the binding resolved in attach, so attach must have run before this.
    object.mSettings = mSettings.get();
    object.mActionFactory = mActionFactory.get();
    object.mEventBus = mEventBus.get();
  }

}
