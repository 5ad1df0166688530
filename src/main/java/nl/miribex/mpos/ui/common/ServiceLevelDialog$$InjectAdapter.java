/*
 * Dagger binding for ServiceLevelDialog. attach asks the linker for the DialogResult binding, and
 * getDependencies lists it for members injection. injectMembers assigns that binding's value to
 * the dialog's mCallback. get constructs the dialog with its no-argument constructor and then
 * injects it, so linking through attach must come first.
 */
package nl.miribex.mpos.ui.common;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.data.DialogResult;

public final class ServiceLevelDialog$$InjectAdapter extends Binding<ServiceLevelDialog> {
  private Binding<DialogResult> mCallback;

  public ServiceLevelDialog$$InjectAdapter() {
    super("nl.miribex.mpos.ui.common.ServiceLevelDialog", "members/nl.miribex.mpos.ui.common.ServiceLevelDialog", false, ServiceLevelDialog.class);
  }

  @Override
  public void attach(Linker linker) {
    mCallback = (Binding<DialogResult>) linker.requestBinding("nl.miribex.mpos.data.DialogResult", ServiceLevelDialog.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mCallback);
  }

  @Override
  public ServiceLevelDialog get() {
    ServiceLevelDialog result = new ServiceLevelDialog();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ServiceLevelDialog object) {
    object.mCallback = mCallback.get();
  }
}
