/*
 * Once the activity is created, extends the activity's graph with AreaModule, injects the
 * presenter from that graph and forwards each lifecycle step to it. The child graph, returned by
 * getObjectGraph, is also used to inject dialogs opened with this fragment as their target.
 */
package nl.miribex.mpos.ui.area;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;

import javax.inject.Inject;
import javax.inject.Singleton;

import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.FragmentPresenter;
import nl.miribex.mpos.ui.WorkspaceFragment;
import nl.miribex.mpos.ui.common.ConfirmDialog;
import nl.miribex.mpos.ui.common.NotificationsDialog;
import nl.miribex.mpos.ui.main.MainView;
import nl.miribex.mpos.ui.winsale.ClientInfoDialog;

/**
 * Hosts the area screen (tables as a paged grid or a table map) and owns a child object graph
 * built on top of the activity's graph. Its view is an empty FrameLayout: AreaView inflates the
 * grid or map layout into it.
 */
public class AreaFragment extends WorkspaceFragment implements HasObjectGraph {
    @Inject AreaPresenter mPresenter;

    /**
     * Null until onActivityCreated and again after onDestroy, so anything using the graph must run
     * between the two.
     */
    private ObjectGraph mAreaObjectGraph;

    public static AreaFragment newInstance(Workspace workspace) {
        AreaFragment fragment = new AreaFragment();
        fragment.setWorkspace(workspace);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The activity must implement HasObjectGraph, or this cast throws ClassCastException. The
        // graph must exist before inject, and inject must run before the presenter is used.
        mAreaObjectGraph = ((HasObjectGraph) getActivity()).getObjectGraph().plus(new AreaModule(this));
        mAreaObjectGraph.inject(this);

        // The presenter starts only after injection, with both the saved state and the arguments.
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
        // The presenter writes into the same Bundle that a later onActivityCreated passes back to
        // its onCreate.
        mPresenter.onSaveState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPresenter.onDestroy();
        // Dropping the graph releases its references to this fragment's module and its singleton
        // AreaView.
        mAreaObjectGraph = null;
    }

    @Override
    public ObjectGraph getObjectGraph() {
        return mAreaObjectGraph;
    }

    @Override
    public FragmentPresenter getPresenter() {
        return mPresenter;
    }

    @Module(
            injects = {
                    AreaFragment.class,
                    AreaActionDialog.class,
                    ConfirmDialog.class,
                    NotificationsDialog.class,
                    ClientInfoDialog.class
            }
    )
    public static class AreaModule {
        private final AreaFragment mFragment;

        AreaModule(AreaFragment fragment) {
            mFragment = fragment;
        }

        // @Singleton makes the AreaView unique within this fragment's child graph.
        @Provides @Singleton AreaView provideAreaView(MainView view) {
            return new AreaView(mFragment, view);
        }

        @Provides Workspace provideWorkspace() {
            // Not cached, so each injection sees the workspace the fragment holds at that moment.
            return mFragment.getWorkspace();
        }
    }
}
