package nl.miribex.mpos.ui.menu;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.ui.WorkspaceFragment;

/**
 * A {@code Binding<MenuFragment>} implementation which satisfies
 * Dagger's requirements for regular injections into {@code MenuFragment}.
 */
public final class MenuFragment$$InjectAdapter
    extends Binding<MenuFragment> {
  private Binding<MenuPresenter> mPresenter;
  private Binding<WorkspaceFragment> supertype;

  public MenuFragment$$InjectAdapter() {
    // NOT_SINGLETON, so each get() builds a new fragment. The second key is the members key used
    // when only fields are injected.
    super("nl.miribex.mpos.ui.menu.MenuFragment", "members/nl.miribex.mpos.ui.menu.MenuFragment", NOT_SINGLETON, MenuFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    mPresenter = (Binding<MenuPresenter>) linker.requestBinding("nl.miribex.mpos.ui.menu.MenuPresenter", MenuFragment.class, getClass().getClassLoader());
    // Superclass fields are injected through WorkspaceFragment's own members binding.
    supertype = (Binding<WorkspaceFragment>) linker.requestBinding("members/nl.miribex.mpos.ui.WorkspaceFragment", MenuFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally get dependencies of direct and/or injected bindings.
   * and their dependency graph.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mPresenter);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns an injected instance of {@code MenuFragment}.
   */
  @Override
  public MenuFragment get() {
    MenuFragment result = new MenuFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects regular and direct dependencies of {@code MenuFragment}.
   */
  @Override
  public void injectMembers(MenuFragment object) {
    // The presenter is assigned first, then the WorkspaceFragment fields are filled in.
    object.mPresenter = mPresenter.get();
    supertype.injectMembers(object);
  }

}
