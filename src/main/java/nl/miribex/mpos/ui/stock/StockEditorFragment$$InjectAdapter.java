/*
 * Dagger binding that creates a StockEditorFragment and injects it. attach looks up the presenter
 * binding and the WorkspaceFragment members binding, and getDependencies reports both as
 * member-injection dependencies. get builds the fragment and calls injectMembers, which sets the
 * presenter and then lets the supertype binding fill the inherited fields.
 */
package nl.miribex.mpos.ui.stock;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nl.miribex.mpos.ui.WorkspaceFragment;

/**
 * A {@link Binding} for {@link StockEditorFragment}
 */
public final class StockEditorFragment$$InjectAdapter extends Binding<StockEditorFragment> {
	private Binding<StockEditorPresenter> presenter;
	private Binding<WorkspaceFragment> supertype;

	public StockEditorFragment$$InjectAdapter() {
		super("nl.miribex.mpos.ui.stock.StockEditorFragment", "members/nl.miribex.mpos.ui.stock.StockEditorFragment", false, StockEditorFragment.class);
	}

	
	@Override
	public void attach(Linker linker) {
		presenter = (Binding<StockEditorPresenter>)linker.requestBinding("nl.miribex.mpos.ui.stock.StockEditorPresenter", StockEditorFragment.class, getClass().getClassLoader());
		// The final false, true arguments let WorkspaceFragment have no injected members of its
		// own and treat its binding as a library binding.
		supertype = (Binding<WorkspaceFragment>)linker.requestBinding("members/nl.miribex.mpos.ui.WorkspaceFragment", StockEditorFragment.class, getClass().getClassLoader(), false, true);
	}
	
	

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(presenter);
		injectMembersBindings.add(supertype);
	}


	@Override
	public StockEditorFragment get() {
		StockEditorFragment result = new StockEditorFragment();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(StockEditorFragment object) {
		object.presenter = presenter.get();
		supertype.injectMembers(object);
	}

}
