/*
 * Dagger binding for TakeNoteDialog. attach requests the ChildDialogResult binding, and
 * getDependencies registers it for members injection. injectMembers writes its value into the
 * dialog's mCallback. get creates the dialog with the no-argument constructor and injects it, so
 * linking must come before either call.
 */
package nl.miribex.mpos.ui.common;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.data.ChildDialogResult;

public final class TakeNoteDialog$$InjectAdapter extends Binding<TakeNoteDialog> {
  private Binding<ChildDialogResult> mCallback;

  public TakeNoteDialog$$InjectAdapter() {
    super("nl.miribex.mpos.ui.common.TakeNoteDialog", "members/nl.miribex.mpos.ui.common.TakeNoteDialog", false, TakeNoteDialog.class);
  }

  @Override
  public void attach(Linker linker) {
    mCallback = (Binding<ChildDialogResult>) linker.requestBinding("nl.miribex.mpos.data.ChildDialogResult", TakeNoteDialog.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mCallback);
  }

  @Override
  public TakeNoteDialog get() {
    TakeNoteDialog result = new TakeNoteDialog();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(TakeNoteDialog object) {
    object.mCallback = mCallback.get();
  }
}
