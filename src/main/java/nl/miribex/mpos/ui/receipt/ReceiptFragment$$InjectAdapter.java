/*
 * Dagger 1 binding that creates ReceiptFragment instances and fills in their injected presenter
 * field. attach must run first, because it resolves the ReceiptPresenter binding and the members
 * binding of WorkspaceFragment through the Linker. getDependencies reports both as
 * members-injection dependencies. injectMembers sets mPresenter and then hands the object to the
 * superclass binding, so WorkspaceFragment's own injections run after this class's field is set.
 */
package nl.miribex.mpos.ui.receipt;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.ui.WorkspaceFragment;

/**
 * A {@code Binder} of injectable members for class nl.miribex.mpos.ui.receipt.ReceiptFragment.
 */
public final class ReceiptFragment$$InjectAdapter extends Binding<ReceiptFragment> {
  private Binding<ReceiptPresenter> mPresenter;
  private Binding<WorkspaceFragment> supertype;

  public ReceiptFragment$$InjectAdapter() {
    super("nl.miribex.mpos.ui.receipt.ReceiptFragment", "members/nl.miribex.mpos.ui.receipt.ReceiptFragment", false, ReceiptFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mPresenter = (Binding<ReceiptPresenter>) linker.requestBinding("nl.miribex.mpos.ui.receipt.ReceiptPresenter", ReceiptFragment.class, getClass().getClassLoader());
    supertype = (Binding<WorkspaceFragment>) linker.requestBinding("members/nl.miribex.mpos.ui.WorkspaceFragment", ReceiptFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mPresenter);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ReceiptFragment get() {
    // Built with the no-argument constructor, so a fragment made this way has no workspace or
    // arguments. Only its injected fields are filled.
    ReceiptFragment result = new ReceiptFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ReceiptFragment object) {
    object.mPresenter = mPresenter.get();
    supertype.injectMembers(object);
  }

}
