/*
 * Hosts the payment screen. It inflates a phone or tablet layout, and in onActivityCreated it
 * extends the activity's object graph with PaymentModule and injects the presenter. From then on
 * it forwards lifecycle calls to the presenter. The extended graph is exposed so the dialogs
 * listed in the module can be injected from it. It is null before onActivityCreated and after
 * onDestroy.
 */
package nl.miribex.mpos.ui.payment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.WorkspaceFragment;
import nl.miribex.mpos.ui.main.MainView;
import nl.miribex.mpos.utils.UiUtils;

public class PaymentFragment extends WorkspaceFragment implements HasObjectGraph {

	@Inject
	PaymentPresenter mPresenter;

	private ObjectGraph mPaymentObjectGraph;

	/**
	 * The workspace set here is what provideWorkspace later hands to the graph.
	 */
	public static PaymentFragment newInstance(Workspace workspace) {
		PaymentFragment f = new PaymentFragment();
		f.setWorkspace(workspace);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// An orientation value of 3 selects the tablet layout; any other value selects the phone
		// layout.
		final int resId = UiUtils.getOrientation(getActivity()) != 3 ? R.layout.fragment_payment_screen_phone
				: R.layout.fragment_payment_screen_tablet;
		return inflater.inflate(resId, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The hosting activity must implement HasObjectGraph, otherwise this cast throws.
		mPaymentObjectGraph = ((HasObjectGraph) getActivity()).getObjectGraph().plus(new PaymentModule(this));
		mPaymentObjectGraph.inject(this);

		// mPresenter is null until the inject call just above, so this call has to come after it.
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
		// The graph is dropped only after the presenter is destroyed, so later getObjectGraph
		// calls return null.
		mPaymentObjectGraph = null;
	}

	@Override
	public ObjectGraph getObjectGraph() {
		return mPaymentObjectGraph;
	}

	@Override
	public PaymentPresenter getPresenter() {
		return mPresenter;
	}

	public static class PaymentModule {
		private final PaymentFragment mFragment;

		public PaymentModule(PaymentFragment f) {
			mFragment = f;
		}

		@Singleton
		PaymentView providePaymentView(MainView v, Settings s) {
			return new PaymentView(mFragment, v, s);
		}

		Workspace provideWorkspace() {
			return mFragment.getWorkspace();
		}

	}
}
