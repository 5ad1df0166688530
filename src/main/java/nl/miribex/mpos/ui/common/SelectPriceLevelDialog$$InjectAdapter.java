/*
 * Dagger binding for SelectPriceLevelDialog. During attach the linker resolves the DialogResult
 * binding, and getDependencies reports it as a members-injection dependency. injectMembers copies
 * that binding's current value into the dialog's mCallback field. get builds a dialog with the
 * no-argument constructor and injects it, so attach must run before get or injectMembers.
 */
package nl.miribex.mpos.ui.common;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.data.DialogResult;

public final class SelectPriceLevelDialog$$InjectAdapter extends Binding<SelectPriceLevelDialog> {
  private Binding<DialogResult> mCallback;

  public SelectPriceLevelDialog$$InjectAdapter() {
    super("nl.miribex.mpos.ui.common.SelectPriceLevelDialog", "members/nl.miribex.mpos.ui.common.SelectPriceLevelDialog", false, SelectPriceLevelDialog.class);
  }

  @Override
  public void attach(Linker linker) {
    mCallback = (Binding<DialogResult>) linker.requestBinding("nl.miribex.mpos.data.DialogResult", SelectPriceLevelDialog.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mCallback);
  }

  @Override
  public SelectPriceLevelDialog get() {
    SelectPriceLevelDialog result = new SelectPriceLevelDialog();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SelectPriceLevelDialog object) {
    object.mCallback = mCallback.get();
  }
}
