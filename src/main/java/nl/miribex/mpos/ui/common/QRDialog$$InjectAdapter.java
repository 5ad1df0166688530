/*
 * Dagger binding that fills QRDialog's injected servicesFactory field. The null provider key means
 * it only injects members into an existing instance and never constructs one. attach must run
 * before injectMembers, because it resolves the ServicesFactory binding that injectMembers reads.
 */
package nl.miribex.mpos.ui.common;

import com.zalteto.epos.services.ServicesFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class QRDialog$$InjectAdapter extends Binding<QRDialog> {
  private Binding<ServicesFactory> servicesFactory;

  public QRDialog$$InjectAdapter() {
    super(null, "members/nl.miribex.mpos.ui.common.QRDialog", false, QRDialog.class);
  }

  @Override
  public void attach(Linker linker) {
    servicesFactory = (Binding<ServicesFactory>) linker.requestBinding("com.zalteto.epos.services.ServicesFactory", QRDialog.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(servicesFactory);
  }

  @Override
  public void injectMembers(QRDialog object) {
    object.servicesFactory = servicesFactory.get();
  }

}
