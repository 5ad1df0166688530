/*
 * Dagger binding for CashActionsDialog: it builds the dialog with its no-argument constructor and
 * fills the three injected fields, then lets the BaseWizardDialog members binding inject the
 * superclass part. attach must run before get or injectMembers, because the bindings it resolves
 * are the ones those methods read.
 */
package nl.miribex.mpos.ui.common.wizard;

import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.data.DialogResult;

public final class CashActionsDialog$$InjectAdapter extends Binding<CashActionsDialog> {
  private Binding<ActionFactory> mActionFactory;
  private Binding<Bus> mEventBus;
  private Binding<DialogResult> mCallback;
  private Binding<BaseWizardDialog> supertype;

  public CashActionsDialog$$InjectAdapter() {
    // Registers both the provide key and the members key for the class, and marks the binding as
    // not a singleton.
    super("nl.miribex.mpos.ui.common.wizard.CashActionsDialog",
        "members/nl.miribex.mpos.ui.common.wizard.CashActionsDialog", false,
        CashActionsDialog.class);
  }

  @Override
  public void attach(Linker linker) {
    mActionFactory = (Binding<ActionFactory>) linker.requestBinding(
        "nl.miribex.mpos.action.ActionFactory", CashActionsDialog.class, getClass().getClassLoader());
    mEventBus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", CashActionsDialog.class, getClass().getClassLoader());
    mCallback = (Binding<DialogResult>) linker.requestBinding("nl.miribex.mpos.data.DialogResult", CashActionsDialog.class, getClass().getClassLoader());
    // The superclass members binding is requested too, so any injection declared on
    // BaseWizardDialog also runs.
    supertype = (Binding<BaseWizardDialog>) linker.requestBinding(
        "members/nl.miribex.mpos.ui.common.wizard.BaseWizardDialog", CashActionsDialog.class,
        getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mActionFactory);
    injectMembersBindings.add(mEventBus);
    injectMembersBindings.add(mCallback);
    injectMembersBindings.add(supertype);
  }

  @Override
  public CashActionsDialog get() {
    CashActionsDialog result = new CashActionsDialog();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CashActionsDialog object) {
    object.mActionFactory = mActionFactory.get();
    object.mEventBus = mEventBus.get();
    object.mCallback = mCallback.get();
    supertype.injectMembers(object);
  }

}
