/*
 * Unexpected payments screen that wires itself through a per-fragment object graph.
 * onActivityCreated adds UnexpectedPaymentModule, which provides the view and the workspace, to
 * the activity's graph, injects the presenter and starts it with the arguments. The later
 * lifecycle callbacks, including state saving, are handed on to the presenter.
 */
package nl.miribex.mpos.ui.unexpectedPayments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dagger.ObjectGraph;
import dagger.Provides;

import javax.inject.Inject;
import javax.inject.Singleton;

import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.FragmentPresenter;
import nl.miribex.mpos.ui.WorkspaceFragment;
import nl.miribex.mpos.ui.common.ConfirmDialog;
import nl.miribex.mpos.ui.common.GenericSelectDialog;
import nl.miribex.mpos.ui.common.NotificationsDialog;
import nl.miribex.mpos.ui.main.MainView;
import nl.miribex.mpos.ui.winsale.ClientInfoDialog;

/**
 * Unexpected payments screen; its arguments carry the manager PINCODE. Builds its own object graph on top of the activity's graph
 * (the pattern of SearchFragment); the presenter is injected through its adapter.
 */
public class UnexpectedPaymentFragment extends WorkspaceFragment implements HasObjectGraph {

    public static UnexpectedPaymentFragment newInstance(Workspace workspace, Bundle args) {
        UnexpectedPaymentFragment f = new UnexpectedPaymentFragment();
        f.setWorkspace(workspace);
        // A null bundle becomes an empty one, so onCreate never gets null arguments from here.
        f.setArguments(args != null ? args : new Bundle());
        return f;
    }

    @Inject
    UnexpectedPaymentPresenter presenter;

    private ObjectGraph objectGraph;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_unexpected_payments, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built here, after onCreateView, so getView() is available when the graph builds
        // UnexpectedPaymentView; inject assigns presenter and must come before presenter.onCreate.
        objectGraph = ((HasObjectGraph) getActivity()).getObjectGraph().plus(new UnexpectedPaymentModule(this));
        objectGraph.inject(this);
        presenter.onCreate(savedInstanceState, getArguments());
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The presenter writes its state into this bundle, which Android passes back as
        // savedInstanceState to onActivityCreated and from there to presenter.onCreate.
        presenter.onSaveState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.onDestroy();
        // Drops the graph, and with it the singleton view.
        objectGraph = null;
    }

    @Override
    public ObjectGraph getObjectGraph() {
        return objectGraph;
    }

    @Override
    public FragmentPresenter getPresenter() {
        return presenter;
    }

    @dagger.Module(
            injects = {
                    UnexpectedPaymentFragment.class,
                    GenericSelectDialog.class,
                    ConfirmDialog.class,
                    NotificationsDialog.class,
                    ClientInfoDialog.class
            }
    )
    static class UnexpectedPaymentModule {
        private final UnexpectedPaymentFragment mFragment;

        UnexpectedPaymentModule(UnexpectedPaymentFragment fragment) {
            mFragment = fragment;
        }

        @Singleton @Provides UnexpectedPaymentView provideView(MainView view) {
            return new UnexpectedPaymentView(mFragment, view);
        }

        @Provides Workspace provideWorkspace() {
            // Not cached: each request reads the fragment's current workspace.
            return mFragment.getWorkspace();
        }
    }
}
