/*
 * Dagger binding for FindRelationDialog that fills its four @Inject fields. attach() looks up one
 * binding per dependency through the Linker, getDependencies() reports them for graph validation,
 * and get() or injectMembers() copies their current values into the dialog's package-private
 * fields.
 */
package nl.miribex.mpos.ui.common;

import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.data.DialogResult;
import nl.miribex.mpos.data.Settings;

public final class FindRelationDialog$$InjectAdapter extends Binding<FindRelationDialog> {
  private Binding<ActionFactory> mActionFactory;
  private Binding<Bus> mEventBus;
  private Binding<DialogResult> mCallback;
  private Binding<Settings> mSettings;

  public FindRelationDialog$$InjectAdapter() {
    // Arguments are the provide key, the members-injection key, a non-singleton flag (so every
    // get() builds a new dialog), and the class that requires the bindings.
    super("nl.miribex.mpos.ui.common.FindRelationDialog", "members/nl.miribex.mpos.ui.common.FindRelationDialog", false, FindRelationDialog.class);
  }

  @Override
  public void attach(Linker linker) {
    mActionFactory = (Binding<ActionFactory>) linker.requestBinding("nl.miribex.mpos.action.ActionFactory", FindRelationDialog.class, getClass().getClassLoader());
    mEventBus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", FindRelationDialog.class, getClass().getClassLoader());
    mCallback = (Binding<DialogResult>) linker.requestBinding("nl.miribex.mpos.data.DialogResult", FindRelationDialog.class, getClass().getClassLoader());
    mSettings = (Binding<Settings>) linker.requestBinding("nl.miribex.mpos.data.Settings", FindRelationDialog.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four dependencies are field injections, so they go into injectMembersBindings;
    // getBindings stays empty because the no-arg constructor needs nothing.
    injectMembersBindings.add(mActionFactory);
    injectMembersBindings.add(mEventBus);
    injectMembersBindings.add(mCallback);
    injectMembersBindings.add(mSettings);
  }

  @Override
  public FindRelationDialog get() {
    // Builds the dialog and then injects it; attach() must already have run, or the binding fields
    // are still null.
    FindRelationDialog result = new FindRelationDialog();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FindRelationDialog object) {
    object.mActionFactory = mActionFactory.get();
    object.mEventBus = mEventBus.get();
    object.mCallback = mCallback.get();
    object.mSettings = mSettings.get();
  }
}
