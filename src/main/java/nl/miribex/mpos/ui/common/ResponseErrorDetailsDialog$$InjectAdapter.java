/*
 * Dagger binding for ResponseErrorDetailsDialog that can both construct the dialog and inject its
 * mActionFactory field. attach resolves the ActionFactory binding by key and must run first. get()
 * creates an instance with the no-argument constructor and then injects it. injectMembers fills an
 * instance that was created elsewhere.
 */
package nl.miribex.mpos.ui.common;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.action.ActionFactory;

public final class ResponseErrorDetailsDialog$$InjectAdapter extends Binding<ResponseErrorDetailsDialog> {
  private Binding<ActionFactory> mActionFactory;

  public ResponseErrorDetailsDialog$$InjectAdapter() {
    super("nl.miribex.mpos.ui.common.ResponseErrorDetailsDialog", "members/nl.miribex.mpos.ui.common.ResponseErrorDetailsDialog", false, ResponseErrorDetailsDialog.class);
  }

  @Override
  public void attach(Linker linker) {
    mActionFactory = (Binding<ActionFactory>) linker.requestBinding("nl.miribex.mpos.action.ActionFactory", ResponseErrorDetailsDialog.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mActionFactory);
  }

  @Override
  public ResponseErrorDetailsDialog get() {
    ResponseErrorDetailsDialog result = new ResponseErrorDetailsDialog();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ResponseErrorDetailsDialog object) {
    object.mActionFactory = mActionFactory.get();
  }

}
