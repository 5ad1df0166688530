/*
 * Hosts the pay-split screen: it inflates a fixed layout and, once the activity exists, extends
 * the activity's object graph with a module tied to this fragment, injects the presenter from it
 * and forwards each lifecycle callback to that presenter. The child graph is handed out through
 * getObjectGraph so the dialogs listed in the module can be injected from it. It is null before
 * onActivityCreated and after onDestroy.
 */
package nl.miribex.mpos.ui.paysplit;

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
import nl.miribex.mpos.ui.common.ExtraCalculatorDialog;
import nl.miribex.mpos.ui.common.FindRelationDialog;
import nl.miribex.mpos.ui.common.GenericSelectDialog;
import nl.miribex.mpos.ui.common.NotificationsDialog;
import nl.miribex.mpos.ui.common.SelectOptionsTreeDialog;
import nl.miribex.mpos.ui.common.ServiceLevelDialog;
import nl.miribex.mpos.ui.main.MainView;

public class PaySplitFragment extends WorkspaceFragment implements HasObjectGraph {
    @Inject
    PaySplitPresenter mPresenter;
    private ObjectGraph mPaySplitObjectGraph;

    public PaySplitFragment() {
    }

    /**
     * The workspace is set before the fragment is attached, and provideWorkspace reads it back for
     * every injection that asks for a Workspace.
     */
    public static PaySplitFragment newInstance(Workspace ws) {
        PaySplitFragment fragment = new PaySplitFragment();
        fragment.setWorkspace(ws);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_paysplit_screen_tablet_landscape, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must implement HasObjectGraph, or this cast throws. The singleton
        // bindings of PaySplitModule live in this child graph, so each fragment instance gets its
        // own view and presenter.
        mPaySplitObjectGraph = ((HasObjectGraph) getActivity()).getObjectGraph().plus(new PaySplitModule(this));
        // This must come before the presenter call below, because mPresenter stays null until the
        // graph injects it.
        mPaySplitObjectGraph.inject(this);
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
        // This runs after the presenter's onDestroy, so the presenter can still reach the graph
        // while it tears down.
        mPaySplitObjectGraph = null;
    }

    @Override
    public ObjectGraph getObjectGraph() {
        return mPaySplitObjectGraph;
    }

    @Override
    public FragmentPresenter getPresenter() {
        return mPresenter;
    }

    @Module(
            injects = {
                    PaySplitFragment.class,
                    CalculatorDialog.class,
                    ConfirmDialog.class,
                    ExtraCalculatorDialog.class,
                    DiscountSelectDialog.class,
                    FindRelationDialog.class,
                    GenericSelectDialog.class,
                    SelectOptionsTreeDialog.class,
                    ServiceLevelDialog.class,
                    NotificationsDialog.class
            }
    )
    public static class PaySplitModule {
        private final PaySplitFragment mFragment;

        PaySplitModule(PaySplitFragment fragment) {
            mFragment = fragment;
        }

        // As a singleton, one PaySplitView per child graph is built and shared by the presenter
        // and any injected dialog.
        @Provides
        @Singleton
        PaySplitView providePaySplitView(MainView view, Settings settings) {
            return new PaySplitView(mFragment, view, settings);
        }

        @Provides
        Workspace provideWorkspace() {
            // This is not scoped, so each request reads the fragment's workspace as it is at that
            // moment.
            return mFragment.getWorkspace();
        }
    }
}
