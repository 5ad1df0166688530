/*
 * Fragment that shows the stock editor: it inflates a phone or tablet layout depending on
 * orientation. Once its activity exists, it extends the activity's object graph with
 * StockEditorModule, injects its presenter and forwards each lifecycle callback to it. The
 * presenter is null until onActivityCreated, so every forwarding method relies on that callback
 * having run first. The extended graph is exposed through getObjectGraph, which returns null
 * before onActivityCreated and after onDestroy.
 */
package nl.miribex.mpos.ui.stock;

import android.content.res.Configuration;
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
import nl.miribex.mpos.ui.common.ConfirmDialog;
import nl.miribex.mpos.ui.common.GenericSelectDialog;
import nl.miribex.mpos.ui.common.NotificationsDialog;
import nl.miribex.mpos.ui.common.StockEditorDialog;
import nl.miribex.mpos.ui.main.MainView;
import nl.miribex.mpos.ui.menu.accordion.AccordionPagerView;
import nl.miribex.mpos.ui.menu.chooser.CategoryPagerView;
import nl.miribex.mpos.utils.OnClickHandler;
import nl.miribex.mpos.utils.UiUtils;

public class StockEditorFragment extends WorkspaceFragment implements HasObjectGraph {

    @Inject
    StockEditorPresenter presenter;

    private ObjectGraph stockEditorObjectGraph;

    /**
     * The workspace is stored on the fragment before it is attached, and provideWorkspace reads it
     * back when the graph asks for it.
     */
    public static StockEditorFragment newInstance(Workspace w) {
        StockEditorFragment f = new StockEditorFragment();
        f.setWorkspace(w);
        return f;
    }

    public StockEditorFragment () {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Portrait picks the phone layout; landscape or any other orientation picks the tablet
        // layout.
        int layout = (UiUtils.getOrientation(getActivity()) == Configuration.ORIENTATION_PORTRAIT) ?
                R.layout.fragment_stock_editor_phone : R.layout.fragment_stock_editor_tablet;
        return inflater.inflate(layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host activity must implement HasObjectGraph or the cast throws; plus gives a child
        // graph that adds this fragment's module to the activity's bindings.
        stockEditorObjectGraph = ((HasObjectGraph)getActivity()).getObjectGraph().plus(new StockEditorModule(this));
        // inject dependencies
        stockEditorObjectGraph.inject(this);
        // Called only after inject, since presenter is set by the injection just above.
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
        presenter.onSaveState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.onDestroy();
        // Release the fragment-scoped object graph.
        stockEditorObjectGraph = null;
    }

    @Override
    public ObjectGraph getObjectGraph() {
        return stockEditorObjectGraph;
    }

    @Override
    public FragmentPresenter getPresenter() {
        return presenter;
    }

    // Dagger module for StockEditorFragment.

    @Module(injects = {
                    StockEditorFragment.class,
                    AccordionPagerView.class,
                    CategoryPagerView.class,
                    ConfirmDialog.class,
                    GenericSelectDialog.class,
                    StockEditorDialog.class,
                    NotificationsDialog.class
            })
    static class StockEditorModule {
        // Held so the provided view can be built with the fragment and the workspace read from it.
        private final StockEditorFragment mFragment;

        StockEditorModule(StockEditorFragment fragment) {
            mFragment = fragment;
        }

        // Singleton in this fragment's graph, so the FragmentView and OnClickHandler provided
        // below come from the same view.
        @Provides @Singleton
        StockEditorView provideStockEditorView(MainView view, Settings settings) {
            return new StockEditorView(mFragment, view, settings);
        }

        @Provides
        FragmentView provideFragmentView(StockEditorView view) {
            return view;
        }

        @Provides
        OnClickHandler provideOnClickHandler(StockEditorView view) {
            return view.getActionClickHandler();
        }

        @Provides
        Workspace provideWorkspace() {
            return mFragment.getWorkspace();
        }

    }
}
