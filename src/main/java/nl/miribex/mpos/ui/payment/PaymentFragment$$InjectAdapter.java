package nl.miribex.mpos.ui.payment;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.ui.WorkspaceFragment;

/**
 * A binding representing fields and a no arguments constructor that
 * should be used to instantiate {@link PaymentFragment}.
 */
public final class PaymentFragment$$InjectAdapter extends Binding<PaymentFragment> {
  private Binding<PaymentPresenter> mPresenter;

  private Binding<WorkspaceFragment> supertype;

  public PaymentFragment$$InjectAdapter() {
    // Keys must match the fully qualified names used by modules. The "members/" prefix keys field
    // injection rather than construction.
    super("nl.miribex.mpos.ui.payment.PaymentFragment", "members/nl.miribex.mpos.ui.payment.PaymentFragment", false, PaymentFragment.class);
  }

  /**
   * Links this binding to other bindings.
   */
  @Override
  public void attach(Linker linker) {
    mPresenter = (Binding<PaymentPresenter>) linker.requestBinding("nl.miribex.mpos.ui.payment.PaymentPresenter", PaymentFragment.class, getClass().getClassLoader());
    supertype = (Binding<WorkspaceFragment>) linker.requestBinding("members/nl.miribex.mpos.ui.WorkspaceFragment", PaymentFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Return the requested dependencies for this binding.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Neither value is needed to construct the fragment, only to fill its fields, so both go in
    // the members set.
    injectMembersBindings.add(mPresenter);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully-injected instance of this binding.
   */
  @Override
  public PaymentFragment get() {
    PaymentFragment result = new PaymentFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies into the fields of {@code object}.
   */
  @Override
  public void injectMembers(PaymentFragment object) {
    object.mPresenter = mPresenter.get();
    // Own field first, then WorkspaceFragment's fields through the supertype binding.
    supertype.injectMembers(object);
  }

}
