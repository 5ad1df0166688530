package nl.miribex.mpos.ui.paysplit;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.ui.WorkspaceFragment;

/**
 * A {@link Binding} for {@link PaySplitFragment @Inject}-annotated members.
 * This class should not be referenced by user code; it is public to work with Java's service loader.
 */
public final class PaySplitFragment$$InjectAdapter extends Binding<PaySplitFragment> {
  private Binding<PaySplitPresenter> mPresenter;
  private Binding<WorkspaceFragment> supertype;

  public PaySplitFragment$$InjectAdapter() {
    // false: the fragment is not cached as a singleton. The members key lets inject(this) fill
    // fields on an existing instance.
    super("nl.miribex.mpos.ui.paysplit.PaySplitFragment", "members/nl.miribex.mpos.ui.paysplit.PaySplitFragment", false, PaySplitFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Both bindings stay null until the linker calls attach. injectMembers must not run before
    // that.
    mPresenter = (Binding<PaySplitPresenter>)linker.requestBinding("nl.miribex.mpos.ui.paysplit.PaySplitPresenter", PaySplitFragment.class, getClass().getClassLoader());
    supertype = (Binding<WorkspaceFragment>)linker.requestBinding("members/nl.miribex.mpos.ui.WorkspaceFragment", PaySplitFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to collect dependencies for entry point classes and static injections.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mPresenter);
    injectMembersBindings.add(supertype);
  }

  @Override
  public PaySplitFragment get() {
    // Only used when the graph creates the fragment itself. The fragment normally calls inject on
    // an instance it already has.
    PaySplitFragment result = new PaySplitFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Used internally to inject the fields of {@code object}.
   */
  @Override
  public void injectMembers(PaySplitFragment object) {
    object.mPresenter = mPresenter.get();
    // This class's field is filled first, then WorkspaceFragment's fields through the supertype
    // binding.
    supertype.injectMembers(object);
  }

}
