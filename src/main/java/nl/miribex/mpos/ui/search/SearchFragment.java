/*
 * Hosts the search screen: it inflates a phone or tablet layout, builds a child object graph once
 * the activity exists, and forwards lifecycle events to the injected SearchPresenter. injectThis
 * extends the activity's graph with SearchModule, which binds the view and presenter to this
 * fragment. For that reason onActivityCreated must run before the presenter calls in onResume,
 * onPause, onSaveInstanceState and onDestroy. getObjectGraph exposes that graph, whose module also
 * lists GenericSelectDialog and ConfirmDialog as injectable.
 */
package nl.miribex.mpos.ui.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.zalteto.epos.services.ServicesFactory;
import com.squareup.otto.Bus;

import dagger.ObjectGraph;
import dagger.Provides;

import javax.inject.Inject;
import javax.inject.Singleton;

import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.FragmentPresenter;
import nl.miribex.mpos.ui.WorkspaceFragment;
import nl.miribex.mpos.ui.common.ConfirmDialog;
import nl.miribex.mpos.ui.common.GenericSelectDialog;
import nl.miribex.mpos.ui.main.MainView;
import nl.miribex.mpos.ui.main.NavigationController;
import nl.miribex.mpos.utils.UiUtils;

public class SearchFragment extends WorkspaceFragment implements HasObjectGraph {

    /**
     * A null args becomes an empty Bundle, so the arguments handed to the presenter in
     * onActivityCreated are non-null for fragments built here. The workspace set here is what
     * provideWorkspace later returns.
     */
    public static SearchFragment newInstance( Workspace workspace, Bundle args ) {
        SearchFragment f = new SearchFragment();
        if( args == null )
            args = new Bundle();
        f.setWorkspace( workspace );
        f.setArguments( args );
        return f;
    }

    @Inject
    SearchPresenter presenter;

    protected ObjectGraph objectGraph;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        int layoutId;
        // UiUtils orientation code 3 selects the tablet layout
        if( UiUtils.getOrientation( getActivity() ) != 3 )
            layoutId = R.layout.fragment_search_screen_phone;
        else
            layoutId = R.layout.fragment_search_screen_tablet;

        return inflater.inflate( layoutId, container, false );
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );
        // Injection waits until now because the graph is taken from the activity, which must
        // implement HasObjectGraph; presenter is null before this line.
        injectThis();
        presenter.onCreate( savedInstanceState, getArguments() );
    }

    @Override
    public void onResume() {
        super.onResume();
        // On phones the window resizes for the soft keyboard while search is shown; onPause
        // switches it back to pan mode.
        if( !UiUtils.isTablet( getActivity() ) )
            getActivity().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );
        presenter.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if( !UiUtils.isTablet( getActivity() ) )
            getActivity().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN );
        presenter.onPause();
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        presenter.onSaveState( outState );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.onDestroy();
        // After destruction getObjectGraph returns null, and the graph's scoped view and presenter
        // are no longer held here.
        objectGraph = null;
    }

    protected void injectThis() {
        // plus keeps the activity's bindings visible and adds SearchModule's, so the parent must
        // supply MainView, NavigationController, ActionFactory, ServicesFactory and Bus; each call
        // creates a new module and therefore new singletons.
        objectGraph = ((HasObjectGraph) getActivity()).getObjectGraph().plus( new SearchModule(this) );
        objectGraph.inject( this );
    }

    @Override
    public ObjectGraph getObjectGraph() {
        return objectGraph;
    }

    @Override
    public FragmentPresenter getPresenter() {
        return presenter;
    }

    /**
     * This Dagger module contains definitions of all injectable classes. Please do not place business
     * or framework logic here! This is only for dependency injection definitions.
     */
    @dagger.Module(
            injects = {
                    SearchFragment.class,
                    GenericSelectDialog.class,
                    ConfirmDialog.class
            }
    )
    static class SearchModule {
        // Backs both provideSearchView and provideWorkspace, which ties every binding of this
        // module to one fragment.
        private final SearchFragment mFragment;

        SearchModule( SearchFragment fragment ) {
            mFragment = fragment;
        }

        @Singleton @Provides SearchView provideSearchView( MainView view ) {
            return new SearchView(mFragment, view);
        }

        @Singleton @Provides SearchPresenter provideSearchPresenter( SearchView searchView, NavigationController nc,
                                                                     ActionFactory af, ServicesFactory sf,
                                                                     Bus bus, Workspace workspace ) {
            return new SearchPresenter( searchView, nc, af, sf, bus, workspace );
        }

        @Provides Workspace provideWorkspace() {
            // Returns whatever newInstance stored with setWorkspace, or any value set on the
            // fragment since then.
            return mFragment.getWorkspace();
        }

    }

}
