/*
 * Fragment for the receipt screen that hands its lifecycle to an injected ReceiptPresenter.
 * newInstance attaches a workspace and stores the return-screen name in the arguments.
 * onActivityCreated extends the activity's object graph with ReceiptModule, injects the presenter,
 * and then starts it with the saved state and those arguments. Each later lifecycle callback first
 * calls super and then forwards to the presenter. onDestroy drops the fragment's graph, so
 * getObjectGraph returns null afterwards.
 */
package nl.miribex.mpos.ui.receipt;

import android.annotation.SuppressLint;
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
import nl.miribex.mpos.ui.WorkspaceFragment;
import nl.miribex.mpos.ui.common.CalculatorDialog;
import nl.miribex.mpos.ui.common.ConfirmDialog;
import nl.miribex.mpos.ui.common.DiscountSelectDialog;
import nl.miribex.mpos.ui.common.GenericSelectDialog;
import nl.miribex.mpos.ui.common.ServiceLevelDialog;
import nl.miribex.mpos.ui.main.MainView;

@SuppressLint("ValidFragment")
public class ReceiptFragment extends WorkspaceFragment implements HasObjectGraph {

	@Inject
	ReceiptPresenter mPresenter;

	/**
	 * The Dagger object graph for this fragment.
	 */
	private ObjectGraph mReceiptObjectGraph;

	public static ReceiptFragment newInstance(Workspace workspace, String resultScreen) {
		ReceiptFragment f = new ReceiptFragment();
		f.setWorkspace(workspace);
		Bundle args = new Bundle();
		// Stored under the key "returnScreen". The presenter reads it from getArguments in
		// onCreate.
		args.putString("returnScreen", resultScreen);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_receipt_screen, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Setup inject
		mReceiptObjectGraph = ((HasObjectGraph) getActivity()).getObjectGraph().plus(new ReceiptModule(this));
		// Must run before the presenter is used. mPresenter stays null until this injection fills
		// it.
		mReceiptObjectGraph.inject(this);

		mPresenter.onCreate(savedInstanceState, getArguments());
	}
	@Override
	public void onResume() {
		super.onResume();
		mPresenter.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
		mPresenter.onPause();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mPresenter.onSaveState(outState);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		mPresenter.onDestroy();
		// Cleared after the presenter has been destroyed, so dialogs that ask for the graph after
		// this point get null.
		mReceiptObjectGraph = null;
	}
	@Override
	public ObjectGraph getObjectGraph() {
		return mReceiptObjectGraph;
	}
	@Override
	public FragmentPresenter getPresenter() {
		return mPresenter;
	}

	@Module(injects = {
			ReceiptFragment.class,
			CalculatorDialog.class,
			ConfirmDialog.class,
			DiscountSelectDialog.class,
			GenericSelectDialog.class,
			ServiceLevelDialog.class
	})
	public static class ReceiptModule {

		// The fragment that the module reads its workspace from and builds its view around.
		private final ReceiptFragment mFragment;

		public ReceiptModule(ReceiptFragment fragment) {
			this.mFragment = fragment;
		}

		@Provides @Singleton
		ReceiptView provideReceiptView(MainView view, Settings settings) {
			return new ReceiptView(mFragment, view, settings);
		}

		@Provides
		Workspace provideWorkspace() {
			// Reads the workspace each time it is requested, rather than capturing it once when
			// the module is created.
			return mFragment.getWorkspace();
		}
	}
}
