/*
 * Lets Dagger inject a SearchFragment without reflection. attach looks up the presenter binding
 * and the WorkspaceFragment members binding by their string keys. getDependencies reports both so
 * the linker can check them. injectMembers fills the presenter field and then passes the object to
 * the supertype binding. attach must run before get or injectMembers, because both read the
 * bindings it stores.
 */
package nl.miribex.mpos.ui.search;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.ui.WorkspaceFragment;

public final class SearchFragment$$InjectAdapter extends Binding<SearchFragment> {
  private Binding<SearchPresenter> presenter;
  private Binding<WorkspaceFragment> supertype;

  public SearchFragment$$InjectAdapter() {
    // The binding is registered under both the provide key and the members key, and false marks it
    // unscoped, so each get returns a new fragment.
    super("nl.miribex.mpos.ui.search.SearchFragment", "members/nl.miribex.mpos.ui.search.SearchFragment", false, SearchFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    presenter = (Binding<SearchPresenter>) linker.requestBinding("nl.miribex.mpos.ui.search.SearchPresenter", SearchFragment.class, getClass().getClassLoader());
    supertype = (Binding<WorkspaceFragment>) linker.requestBinding("members/nl.miribex.mpos.ui.WorkspaceFragment", SearchFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(presenter);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SearchFragment get() {
    SearchFragment result = new SearchFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SearchFragment object) {
    object.presenter = presenter.get();
    // The supertype binding runs after the presenter is set, so fields declared in
    // WorkspaceFragment are filled by that class's own binding.
    supertype.injectMembers(object);
  }
}
