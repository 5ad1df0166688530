/*
 * Fragment for the order screen that builds its own child object graph and forwards its lifecycle
 * to an OrderPresenter. onActivityCreated extends the activity's graph with an OrderModule bound
 * to this fragment, injects the presenter from it and then starts the presenter. Resume, pause,
 * state saving and destroy are passed on in the same way. The child graph is exposed through
 * HasObjectGraph and is null before onActivityCreated and after onDestroy.
 */
package nl.miribex.mpos.ui.order;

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
import nl.miribex.mpos.ui.FragmentPresenter;
import nl.miribex.mpos.ui.WorkspaceFragment;
import nl.miribex.mpos.ui.main.MainView;
import nl.miribex.mpos.utils.UiUtils;

/** Displays list of order items and allows to change the order */
public class OrderFragment extends WorkspaceFragment implements HasObjectGraph {

    private ObjectGraph mOrderObjectGraph;

    @Inject OrderPresenter mPresenter;

    /**
     * Sets the workspace before the fragment is attached; OrderModule later hands it out through
     * getWorkspace.
     */
    public static OrderFragment newInstance(Workspace workspace) {
        OrderFragment f = new OrderFragment();
        f.setWorkspace(workspace);
        return f;
    }

    // === Fragment lifecycle ===

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout;
        // orientation value 3 selects the tablet layout
        if (UiUtils.getOrientation(getActivity()) != 3) {
            layout = R.layout.fragment_order_screen_phone;
        }
        else {
            layout = R.layout.fragment_order_screen_tablet;
        }
        return inflater.inflate(layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set up object graph
        mOrderObjectGraph = ((HasObjectGraph)getActivity()).getObjectGraph().plus(new OrderModule(this));
        // Must follow the graph setup and precede the onCreate call below, since mPresenter stays
        // null until it is injected.
        mOrderObjectGraph.inject(this);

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
        // Drops the child graph, so getObjectGraph returns null once the fragment is destroyed.
        mOrderObjectGraph = null;
    }

    // === HasObjectGraph methods ===

    @Override
    public ObjectGraph getObjectGraph() {
        return mOrderObjectGraph;
    }

    @Override
    public FragmentPresenter getPresenter() {
        return mPresenter;
    }

    // === Dagger module ===

    public static class OrderModule {

        private final OrderFragment mFragment;

        public OrderModule(OrderFragment fragment) {
            mFragment = fragment;
        }

        @Singleton
        OrderView provideOrderView(MainView view, Settings settings) {
            return new OrderView(mFragment, view, settings);
        }

        Workspace provideWorkspace() {
            // Read on each call, so it reflects whatever workspace the fragment holds at that
            // moment.
            return mFragment.getWorkspace();
        }
    }
}
