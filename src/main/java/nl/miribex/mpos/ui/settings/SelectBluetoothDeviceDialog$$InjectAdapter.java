/*
 * Supplies SelectBluetoothDeviceDialog instances and fills their injected ActionFactory field for
 * Dagger. attach looks up the ActionFactory binding by its key, and getDependencies reports it as
 * a members-injection dependency. get builds a dialog with the no-argument constructor and then
 * injects it. attach must run before get or injectMembers, because mActionFactory stays null until
 * then.
 */
package nl.miribex.mpos.ui.settings;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.action.ActionFactory;

/**
 * A {@code Binder} of inject points and {@code Provider} of values to
 * be injected.
 */
public final class SelectBluetoothDeviceDialog$$InjectAdapter extends Binding<SelectBluetoothDeviceDialog> {
  private Binding<ActionFactory> mActionFactory;

  public SelectBluetoothDeviceDialog$$InjectAdapter() {
    // The key with the "members/" prefix is used to inject an existing instance, and false marks
    // the binding as not a singleton.
    super("nl.miribex.mpos.ui.settings.SelectBluetoothDeviceDialog", "members/nl.miribex.mpos.ui.settings.SelectBluetoothDeviceDialog", false, SelectBluetoothDeviceDialog.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    mActionFactory = (Binding<ActionFactory>) linker.requestBinding("nl.miribex.mpos.action.ActionFactory", SelectBluetoothDeviceDialog.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mActionFactory);
  }

  @Override
  public SelectBluetoothDeviceDialog get() {
    SelectBluetoothDeviceDialog result = new SelectBluetoothDeviceDialog();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SelectBluetoothDeviceDialog object) {
    object.mActionFactory = mActionFactory.get();
  }

}
