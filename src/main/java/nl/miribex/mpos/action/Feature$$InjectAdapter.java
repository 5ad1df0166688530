/*
 * Dagger binding that fills the four injected fields of Feature subclasses. attach looks up one
 * Linker binding per field, getDependencies lists those bindings as members-injection
 * dependencies, and injectMembers copies their values into the fields. attach has to come first,
 * or injectMembers dereferences null bindings.
 */
package nl.miribex.mpos.action;

import android.content.Context;

import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.data.Settings;

public final class Feature$$InjectAdapter extends Binding<Feature> {
  private Binding<Context> mContext;
  private Binding<ActionFactory> mActionFactory;
  private Binding<Bus> mEventBus;
  private Binding<Settings> mSettings;

  @SuppressWarnings("unchecked") 
  public Feature$$InjectAdapter() {
    // The provide key is null and get is not overridden, so this binding only injects into objects
    // that already exist and never creates one, which matches Feature being abstract.
    super(null, "members/nl.miribex.mpos.action.Feature", false, Feature.class);
  }

  @Override
  public void attach(Linker linker) {
    mContext = (Binding<Context>) linker.requestBinding("android.content.Context", Feature.class, getClass().getClassLoader());
    mActionFactory = (Binding<ActionFactory>) linker.requestBinding("nl.miribex.mpos.action.ActionFactory", Feature.class, getClass().getClassLoader());
    mEventBus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", Feature.class, getClass().getClassLoader());
    mSettings = (Binding<Settings>) linker.requestBinding("nl.miribex.mpos.data.Settings", Feature.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mContext);
    injectMembersBindings.add(mActionFactory);
    injectMembersBindings.add(mEventBus);
    injectMembersBindings.add(mSettings);
  }

  @Override
  public void injectMembers(Feature object) {
    object.mContext = mContext.get();
    object.mActionFactory = mActionFactory.get();
    object.mEventBus = mEventBus.get();
    object.mSettings = mSettings.get();
  }

}
