/*
 * Hosts the menu screen. It inflates a layout chosen by device orientation, builds a child
 * dependency graph from the activity's graph plus MenuModule, injects its presenter from that
 * graph, and forwards lifecycle callbacks to the presenter. The child graph is returned by
 * getObjectGraph and is set only between onActivityCreated and onDestroy.
 */
package nl.miribex.mpos.ui.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;

import javax.inject.Inject;
import javax.inject.Singleton;

import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.FragmentPresenter;
import nl.miribex.mpos.ui.FragmentView;
import nl.miribex.mpos.ui.WorkspaceFragment;
import nl.miribex.mpos.ui.common.AmountCalculatorDialog;
import nl.miribex.mpos.ui.common.CalculatorDialog;
import nl.miribex.mpos.ui.common.CheckBalanceDialog;
import nl.miribex.mpos.ui.common.ConfirmDialog;
import nl.miribex.mpos.ui.common.DiscountSelectDialog;
import nl.miribex.mpos.ui.common.ExtraCalculatorDialog;
import nl.miribex.mpos.ui.common.FindRelationDialog;
import nl.miribex.mpos.ui.common.GenericSelectDialog;
import nl.miribex.mpos.ui.common.NotificationsDialog;
import nl.miribex.mpos.ui.common.SelectPriceLevelDialog;
import nl.miribex.mpos.ui.common.ServiceLevelDialog;
import nl.miribex.mpos.ui.common.WebShopDeliveryTimeDialog;
import nl.miribex.mpos.ui.common.wizard.CashActionsDialog;
import nl.miribex.mpos.ui.main.MainView;
import nl.miribex.mpos.ui.menu.accordion.AccordionPagerView;
import nl.miribex.mpos.ui.menu.chooser.CategoryPagerView;
import nl.miribex.mpos.utils.OnClickHandler;
import nl.miribex.mpos.utils.UiUtils;

public class MenuFragment extends WorkspaceFragment implements HasObjectGraph {
	@Inject MenuPresenter mPresenter;

	private ObjectGraph mMenuObjectGraph;

	public static MenuFragment newInstance(Workspace workspace) {
		MenuFragment fragment = new MenuFragment();
		fragment.setWorkspace(workspace);
		return fragment;
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int layout;
		// Orientation codes 2 and 3 select the tablet layouts, anything else the phone layout
		switch (UiUtils.getOrientation(getActivity())) {
			case 2:
				layout = R.layout.fragment_menu_screen_tablet_portrait;
				break;
			case 3:
				layout = R.layout.fragment_menu_screen_tablet_bottom_sheet;
				break;
			default:
				layout = R.layout.fragment_menu_screen_phone;
				break;
		}
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(layout, container, false);
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Create the menu dependency graph
		mMenuObjectGraph = ((HasObjectGraph) getActivity()).getObjectGraph().plus(new MenuModule(this));
		// Injection has to come before the presenter's onCreate below, since mPresenter is null
		// until this call. The cast above requires the host activity to implement HasObjectGraph.
		mMenuObjectGraph.inject(this);

		mPresenter.onCreate(savedInstanceState, getArguments());
	}

	/**
	 * Relies on onActivityCreated having injected mPresenter, which the fragment lifecycle runs
	 * before onResume.
	 */
	@Override public void onResume() {
		super.onResume();
		mPresenter.onResume();
	}

	@Override public void onPause() {
		super.onPause();
		mPresenter.onPause();
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The presenter writes into the same bundle that onActivityCreated later receives back as
		// savedInstanceState.
		mPresenter.onSaveState(outState);
	}

	@Override public void onDestroy() {
		super.onDestroy();
		// Notify the presenter that we're done
		mPresenter.onDestroy();

		// Destroy the menu dependency graph
		mMenuObjectGraph = null;
	}

	/**
	 * The injects list names the classes whose fields this graph may fill in. It matches the
	 * INJECTS keys of the module adapter.
	 */
	@Module(
			injects = {
					MenuFragment.class,
					AccordionPagerView.class,
					CategoryPagerView.class,
					AmountCalculatorDialog.class ,
					ExtraCalculatorDialog.class,
					CalculatorDialog.class,
					CashActionsDialog.class,
					ConfirmDialog.class,
					WebShopDeliveryTimeDialog.class,
					DiscountSelectDialog.class,
					FindRelationDialog.class,
					GenericSelectDialog.class,
					SelectPriceLevelDialog.class,
					ServiceLevelDialog.class,
					NotificationsDialog.class,
					CheckBalanceDialog.class,
					nl.miribex.mpos.ui.winsale.ClientInfoDialog.class
			}
	)
	public static class MenuModule {
		private final MenuFragment mFragment;

		// The fragment is kept so the providers can build its MenuView and read its workspace.
		MenuModule(MenuFragment fragment) {
			mFragment = fragment;
		}

		// @Singleton keeps one MenuView per menu graph, so the FragmentView and OnClickHandler
		// providers below work on the same view.
		@Provides @Singleton MenuView provideMenuView(MainView view, Settings settings) {
			return new MenuView(mFragment, view, settings);
		}

		// Exposes the MenuView under the FragmentView type.
		@Provides FragmentView provideFragmentView(MenuView view) {
			return view;
		}

		@Provides OnClickHandler provideOnClickHandler(MenuView view) {
			return view.getActionClickHandler();
		}

		// Returns whatever workspace the fragment holds at the moment of injection.
		@Provides Workspace provideWorkspace() {
			return mFragment.getWorkspace();
		}
	}

	/**
	 * Returns null before onActivityCreated and after onDestroy.
	 */
	@Override public ObjectGraph getObjectGraph() {
		return mMenuObjectGraph;
	}

	/**
	 * Returns null until onActivityCreated has injected the presenter.
	 */
	@Override public FragmentPresenter getPresenter() {
		return mPresenter;
	}
}
