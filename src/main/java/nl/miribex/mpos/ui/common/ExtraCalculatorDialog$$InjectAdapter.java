/*
 * Dagger binding that creates ExtraCalculatorDialog instances and fills its four @Inject fields.
 * attach must run first: it asks the linker for the DialogResult, Session, Bus and Settings
 * bindings by their key strings. getDependencies reports those bindings as members-injection
 * dependencies, and injectMembers copies each binding's value into the matching dialog field.
 * get() builds a dialog with the no-argument constructor and then injects it.
 */
package nl.miribex.mpos.ui.common;

import com.zalteto.epos.services.data.Session;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.data.DialogResult;
import nl.miribex.mpos.data.Settings;

public final class ExtraCalculatorDialog$$InjectAdapter extends Binding<ExtraCalculatorDialog> {
  private Binding<DialogResult> mCallback;
  private Binding<Session> session;
  private Binding<Bus> mEventBus;
  private Binding<Settings> mSettings;

  public ExtraCalculatorDialog$$InjectAdapter() {
    // The arguments are the provide key, the members key, a false singleton flag and the requiring
    // class. Because the binding is not a singleton, each get() returns a new dialog.
    super("nl.miribex.mpos.ui.common.ExtraCalculatorDialog", "members/nl.miribex.mpos.ui.common.ExtraCalculatorDialog", false, ExtraCalculatorDialog.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mCallback = (Binding<DialogResult>) linker.requestBinding("nl.miribex.mpos.data.DialogResult", ExtraCalculatorDialog.class, getClass().getClassLoader());
    session = (Binding<Session>) linker.requestBinding("com.zalteto.epos.services.data.Session", ExtraCalculatorDialog.class, getClass().getClassLoader());
    mEventBus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", ExtraCalculatorDialog.class, getClass().getClassLoader());
    mSettings = (Binding<Settings>) linker.requestBinding("nl.miribex.mpos.data.Settings", ExtraCalculatorDialog.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mCallback);
    injectMembersBindings.add(session);
    injectMembersBindings.add(mEventBus);
    injectMembersBindings.add(mSettings);
  }

  @Override
  public ExtraCalculatorDialog get() {
    ExtraCalculatorDialog result = new ExtraCalculatorDialog();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ExtraCalculatorDialog object) {
    // Assigns the dialog's fields directly, so those fields cannot be private.
    object.mCallback = mCallback.get();
    object.session = session.get();
    object.mEventBus = mEventBus.get();
    object.mSettings = mSettings.get();
  }

}
