/*
 * Dagger binding that builds and injects SelectDrawerDialog. attach asks the Linker for the Bus
 * and ActionFactory bindings by their class-name keys, and getDependencies reports both as
 * member-injection dependencies. get creates a dialog with the no-argument constructor and then
 * fills its fields through injectMembers.
 */
package nl.miribex.mpos.ui.login;

import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.action.ActionFactory;

public final class SelectDrawerDialog$$InjectAdapter extends Binding<SelectDrawerDialog> {
  private Binding<Bus> mEventBus;
  private Binding<ActionFactory> mActionFactory;

  public SelectDrawerDialog$$InjectAdapter() {
    super("nl.miribex.mpos.ui.login.SelectDrawerDialog", "members/nl.miribex.mpos.ui.login.SelectDrawerDialog", false, SelectDrawerDialog.class);
  }

  @Override
  public void attach(Linker linker) {
    mEventBus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", SelectDrawerDialog.class, getClass().getClassLoader());
    mActionFactory = (Binding<ActionFactory>) linker.requestBinding("nl.miribex.mpos.action.ActionFactory", SelectDrawerDialog.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mEventBus);
    injectMembersBindings.add(mActionFactory);
  }

  @Override
  public SelectDrawerDialog get() {
    SelectDrawerDialog result = new SelectDrawerDialog();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SelectDrawerDialog object) {
    // Reads the bindings resolved in attach, so attach must have run before any injection.
    object.mEventBus = mEventBus.get();
    object.mActionFactory = mActionFactory.get();
  }

}
