package nl.miribex.mpos.ui.common;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.data.DialogResult;

/**
 * A {@link Binding} representation of a field, method or a constructor used to inject and optionally provide
 * a generated class {@link nl.miribex.mpos.ui.common.GenericSelectDialog}.
 */
public final class GenericSelectDialog$$InjectAdapter extends Binding<GenericSelectDialog> {
  /**
   * Binding for the only injected field, filled in by attach().
   */
  private Binding<DialogResult> mCallback;

  // Constructor needs to invoke the base class Binding constructor.
  public GenericSelectDialog$$InjectAdapter() {
    // Provide key, members-injection key, not scoped as singleton, and the class that requires it.
    super(
        "nl.miribex.mpos.ui.common.GenericSelectDialog<T>",
        "members/nl.miribex.mpos.ui.common.GenericSelectDialog",
        false,
        GenericSelectDialog.class);
  }

  // Return your injected dependencies. Makes sure to call linker.requestBinding() for each
  // dependency and save these bindings in a member variable. You should do this now, don't
  // delay to later!
  @Override
  public void attach(Linker linker) {
    // Looks up the DialogResult binding by key; the dialog class is passed as the requiring class
    // for error reports.
    mCallback = (Binding<DialogResult>) linker.requestBinding("nl.miribex.mpos.data.DialogResult", GenericSelectDialog.class, getClass().getClassLoader());
  }

  // Add each of dependencies to the entries parameter.
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only a members-injection dependency; construction itself needs nothing.
    injectMembersBindings.add(mCallback);
  }

  // Inject your dependencies!
  @Override
  public GenericSelectDialog get() {
    GenericSelectDialog result = new GenericSelectDialog();
    injectMembers(result);
    return result;
  }

  // Inject fields or methods of an already existing object. Inject bindings simply have the
  // members they depend on set directly (custom visibility won't work here as you can't provide
  // a new instance).
  @Override
  public void injectMembers(GenericSelectDialog object) {
    // Each injection takes a value from the binding, so whether dialogs share one DialogResult
    // depends on how that binding is scoped.
    object.mCallback = mCallback.get();
  }
}
