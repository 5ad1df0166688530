/*
 * Injects the three annotated fields of SelectOptionsTreeDialog from a Dagger object graph. attach
 * looks up the bus, action factory and callback bindings by key. getDependencies reports those
 * bindings as members-injection dependencies. injectMembers copies each bound value into the
 * dialog's package-visible fields, and get builds a new dialog and injects it. attach must run
 * before get or injectMembers, because the binding fields stay null until then.
 */
package nl.miribex.mpos.ui.common;

import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.data.ChildDialogResult;

/**
 * A binding for {@link nl.miribex.mpos.ui.common.SelectOptionsTreeDialog}
 * members.
 */
public final class SelectOptionsTreeDialog$$InjectAdapter extends Binding<SelectOptionsTreeDialog> {
  private Binding<ActionFactory> mActionFactory;
  private Binding<Bus> mEventBus;
  private Binding<ChildDialogResult> mCallback;

  public SelectOptionsTreeDialog$$InjectAdapter() {
    // Registers both the plain key and the members key for the dialog, so the dialog can be
    // provided and can also have its members injected.
    super("nl.miribex.mpos.ui.common.SelectOptionsTreeDialog", "members/nl.miribex.mpos.ui.common.SelectOptionsTreeDialog", false, SelectOptionsTreeDialog.class);
  }

  /**
   * Used internally to link bindings/provider together.
   */
  @Override
  public void attach(Linker linker) {
    mEventBus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", SelectOptionsTreeDialog.class, getClass().getClassLoader());
    mActionFactory = (Binding<ActionFactory>) linker.requestBinding("nl.miribex.mpos.action.ActionFactory", SelectOptionsTreeDialog.class, getClass().getClassLoader());
    mCallback = (Binding<ChildDialogResult>) linker.requestBinding("nl.miribex.mpos.data.ChildDialogResult", SelectOptionsTreeDialog.class, getClass().getClassLoader());
  }

  /**
   * Used internally to gather dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // These go into the members-injection set rather than the get set because they fill fields,
    // not constructor arguments.
    injectMembersBindings.add(mEventBus);
    injectMembersBindings.add(mActionFactory);
    injectMembersBindings.add(mCallback);
  }

  /**
   * Used internally to inject dependencies.
   */
  @Override
  public SelectOptionsTreeDialog get() {
    SelectOptionsTreeDialog result = new SelectOptionsTreeDialog();
    injectMembers(result);
    return result;
  }

  /**
   * Used internally to inject dependencies.
   */
  @Override
  public void injectMembers(SelectOptionsTreeDialog object) {
    // Each binding is asked for its value at injection time, so the dialog receives whatever
    // instance the graph supplies for that key.
    object.mEventBus = mEventBus.get();
    object.mActionFactory = mActionFactory.get();
    object.mCallback = mCallback.get();
  }
}
