/*
 * Builds and injects CalculatorDialog instances for Dagger's object graph by looking up a Session,
 * DialogResult and Bus binding in attach and copying their values into the dialog's fields. attach
 * must run before get or injectMembers, because those read the bindings it resolves.
 */
package nl.miribex.mpos.ui.common;

import com.zalteto.epos.services.data.Session;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.data.DialogResult;

/**
 * Used by Dagger to inject the fields annotated with {@literal @}{@link javax.inject.Inject}.
 */
public final class CalculatorDialog$$InjectAdapter extends Binding<CalculatorDialog> {
  private Binding<Session> mSession;
  private Binding<DialogResult> mCallback;
  private Binding<Bus> mEventBus;

  public CalculatorDialog$$InjectAdapter() {
    // Passes the members key, a non-singleton flag and the requiring class, so every get call
    // returns a new dialog.
    super("nl.miribex.mpos.ui.common.CalculatorDialog", "members/nl.miribex.mpos.ui.common.CalculatorDialog", false, CalculatorDialog.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each dependency is looked up by its fully qualified type name as the key, with
    // CalculatorDialog given as the class that requires it.
    mSession = (Binding<Session>)linker.requestBinding("com.zalteto.epos.services.data.Session", CalculatorDialog.class, getClass().getClassLoader());
    mCallback = (Binding<DialogResult>)linker.requestBinding("nl.miribex.mpos.data.DialogResult", CalculatorDialog.class, getClass().getClassLoader());
    mEventBus = (Binding<Bus>)linker.requestBinding("com.squareup.otto.Bus", CalculatorDialog.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are listed only as members-injection dependencies, since the dialog is built with
    // its no-argument constructor.
    injectMembersBindings.add(mSession);
    injectMembersBindings.add(mCallback);
    injectMembersBindings.add(mEventBus);
  }

  @Override
  public CalculatorDialog get() {
    CalculatorDialog result = new CalculatorDialog();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CalculatorDialog object) {
    // Overwrites any existing field values, so calling it again gives the dialog the bindings'
    // current instances.
    object.mSession = mSession.get();
    object.mCallback = mCallback.get();
    object.mEventBus = mEventBus.get();
  }
}
