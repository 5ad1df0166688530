/*
 * Dagger binding that fills the injected session field of a TipAmountDialog. attach looks up the
 * Session binding by its key, getDependencies reports it as a members-injection dependency, and
 * injectMembers assigns the resolved session. The null provide key means this binding only injects
 * existing instances.
 */
package nl.miribex.mpos.ui.common;

import com.zalteto.epos.services.data.Session;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class TipAmountDialog$$InjectAdapter extends Binding<TipAmountDialog> {
  private Binding<Session> session;

  public TipAmountDialog$$InjectAdapter() {
    super(null, "members/nl.miribex.mpos.ui.common.TipAmountDialog", false, TipAmountDialog.class);
  }

  @Override
  public void attach(Linker linker) {
    session = (Binding<Session>) linker.requestBinding("com.zalteto.epos.services.data.Session", TipAmountDialog.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(session);
  }

  @Override
  public void injectMembers(TipAmountDialog object) {
    object.session = session.get();
  }
}
