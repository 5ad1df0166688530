/*
 * Dagger binding that builds a ClientInfoDialog with its no-argument constructor and then fills
 * its package-visible mCallback field with a DialogResult. attach must run before get or
 * injectMembers, because it resolves the DialogResult binding through the linker. getDependencies
 * reports that binding as a members-injection dependency.
 */
package nl.miribex.mpos.ui.winsale;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.data.DialogResult;

public final class ClientInfoDialog$$InjectAdapter extends Binding<ClientInfoDialog> {

  private Binding<DialogResult> mCallback;

  public ClientInfoDialog$$InjectAdapter() {
    // The false flag marks the binding as not a singleton, so each get call builds a new dialog.
    super("nl.miribex.mpos.ui.winsale.ClientInfoDialog",
        "members/nl.miribex.mpos.ui.winsale.ClientInfoDialog", false, ClientInfoDialog.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mCallback = (Binding<DialogResult>) linker.requestBinding("nl.miribex.mpos.data.DialogResult",
        ClientInfoDialog.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mCallback);
  }

  @Override
  public ClientInfoDialog get() {
    ClientInfoDialog result = new ClientInfoDialog();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ClientInfoDialog object) {
    object.mCallback = mCallback.get();
  }
}
