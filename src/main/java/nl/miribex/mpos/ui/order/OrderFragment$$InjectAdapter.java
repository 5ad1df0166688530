/*
 * Dagger binding that builds OrderFragment instances and fills their injected fields. attach
 * resolves the presenter binding and the WorkspaceFragment members binding from the linker, and
 * getDependencies reports both as members-injection dependencies. get and injectMembers then set
 * mPresenter before passing the object to the superclass binding. attach must run before get or
 * injectMembers, since both bindings start out null.
 */
package nl.miribex.mpos.ui.order;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.ui.WorkspaceFragment;

/**
 * A binding for members of {@link nl.miribex.mpos.ui.order.OrderFragment}.
 */
public final class OrderFragment$$InjectAdapter extends Binding<OrderFragment> {
  private Binding<nl.miribex.mpos.ui.order.OrderPresenter> mPresenter;
  private Binding<WorkspaceFragment> supertype;

  public OrderFragment$$InjectAdapter() {
    // The false flag marks the fragment as not singleton, so each get builds a new OrderFragment.
    super("nl.miribex.mpos.ui.order.OrderFragment", "members/nl.miribex.mpos.ui.order.OrderFragment", false, OrderFragment.class);
  }

  /**
   * Used internally link bindings/providers together at injection time.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mPresenter = (Binding<nl.miribex.mpos.ui.order.OrderPresenter>)linker.requestBinding("nl.miribex.mpos.ui.order.OrderPresenter", OrderFragment.class, getClass().getClassLoader());
    // The members/ key requests only field injection of WorkspaceFragment, so the superclass's
    // injected fields are set through this binding.
    supertype = (Binding<WorkspaceFragment>)linker.requestBinding("members/nl.miribex.mpos.ui.WorkspaceFragment", OrderFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to get dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mPresenter);
    injectMembersBindings.add(supertype);
  }

  /**
   * Used internally to create instances.
   */
  @Override
  public OrderFragment get() {
    OrderFragment result = new OrderFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Used internally to inject members on injectable types.
   */
  @Override
  public void injectMembers(OrderFragment object) {
    object.mPresenter = mPresenter.get();
    supertype.injectMembers(object);
  }

}
