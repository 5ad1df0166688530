/*
 * Creates MenuExtraOptionsDialog instances for a Dagger object graph and fills their injected
 * fields. attach looks up one binding per dependency through the Linker, and getDependencies
 * reports those bindings as member-injection dependencies. get and injectMembers then read the
 * bindings, so attach must run before any injection. The dialog's own three fields are set first,
 * then the BaseWizardDialog members binding fills the inherited fields.
 */
package nl.miribex.mpos.ui.common.wizard;

import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.data.ChildDialogResult;

/**
 * Dagger binding that injects the members of {@link MenuExtraOptionsDialog}.
 */
public final class MenuExtraOptionsDialog$$InjectAdapter extends Binding<MenuExtraOptionsDialog> {
  private Binding<ActionFactory> mActionFactory;
  private Binding<Bus> mEventBus;
  private Binding<ChildDialogResult> mCallback;
  private Binding<BaseWizardDialog> supertype;

  public MenuExtraOptionsDialog$$InjectAdapter() {
    // The first key is used when the dialog is provided and the "members/" key when an existing
    // instance is injected; false marks the binding as not a singleton, so each get builds a new
    // dialog.
    super("nl.miribex.mpos.ui.common.wizard.MenuExtraOptionsDialog", "members/nl.miribex.mpos.ui.common.wizard.MenuExtraOptionsDialog", false, MenuExtraOptionsDialog.class);
  }
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
      mActionFactory = (Binding<ActionFactory>)linker.requestBinding("nl.miribex.mpos.action.ActionFactory", MenuExtraOptionsDialog.class, getClass().getClassLoader());
      mEventBus = (Binding<Bus>)linker.requestBinding("com.squareup.otto.Bus", MenuExtraOptionsDialog.class, getClass().getClassLoader());
      mCallback = (Binding<ChildDialogResult>)linker.requestBinding("nl.miribex.mpos.data.ChildDialogResult", MenuExtraOptionsDialog.class, getClass().getClassLoader());
      // The superclass is requested by its members key, so only its field injection is reused,
      // never a provided BaseWizardDialog instance.
      supertype = (Binding<BaseWizardDialog>)linker.requestBinding("members/nl.miribex.mpos.ui.common.wizard.BaseWizardDialog", MenuExtraOptionsDialog.class, getClass().getClassLoader(), false, true);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      injectMembersBindings.add(mActionFactory);
      injectMembersBindings.add(mEventBus);
      injectMembersBindings.add(mCallback);
      injectMembersBindings.add(supertype);
  }
  @Override
  public MenuExtraOptionsDialog get() {
    // The dialog is built with its no-argument constructor and then goes through the same field
    // injection as an instance created elsewhere.
    MenuExtraOptionsDialog result = new MenuExtraOptionsDialog();
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(MenuExtraOptionsDialog object) {
      object.mActionFactory = mActionFactory.get();
      object.mEventBus = mEventBus.get();
      object.mCallback = mCallback.get();
      // Runs after the subclass fields are set, so inherited members are filled last.
      supertype.injectMembers(object);
  }

}
