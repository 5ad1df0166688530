/*
 * Dagger binding that fills the dialog's session field: attach resolves the Session binding by its
 * key, getDependencies reports it as a members-injection dependency, and injectMembers copies its
 * current value into a dialog.
 */
package nl.miribex.mpos.ui.common;

import com.zalteto.epos.services.data.Session;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ReturnDepositPackagesRxDialog$$InjectAdapter extends Binding<ReturnDepositPackagesRxDialog> {
  private Binding<Session> session;

  public ReturnDepositPackagesRxDialog$$InjectAdapter() {
    super(null, "members/nl.miribex.mpos.ui.common.ReturnDepositPackagesRxDialog", false, ReturnDepositPackagesRxDialog.class);
  }

  @Override
  public void attach(Linker linker) {
    session = (Binding<Session>) linker.requestBinding("com.zalteto.epos.services.data.Session", ReturnDepositPackagesRxDialog.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(session);
  }

  @Override
  public void injectMembers(ReturnDepositPackagesRxDialog object) {
    // Needs attach to have run first, since session stays null until then.
    object.session = session.get();
  }
}
