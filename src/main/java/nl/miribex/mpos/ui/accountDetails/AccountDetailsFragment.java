/*
 * Shows a customer's account transactions by reusing the search screen: it picks a phone or tablet
 * layout, then builds a child object graph from the activity's graph plus its nested module. The
 * module binds SearchView and SearchPresenter to the account-details implementations and passes
 * them the workspace stored on the fragment. For that reason, setWorkspace in newInstance must run
 * before injection.
 */
package nl.miribex.mpos.ui.accountDetails;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalteto.epos.services.ServicesFactory;
import com.squareup.otto.Bus;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.common.ConfirmDialog;
import nl.miribex.mpos.ui.common.GenericSelectDialog;
import nl.miribex.mpos.ui.main.MainView;
import nl.miribex.mpos.ui.main.NavigationController;
import nl.miribex.mpos.ui.search.SearchFragment;
import nl.miribex.mpos.ui.search.SearchPresenter;
import nl.miribex.mpos.ui.search.SearchView;
import nl.miribex.mpos.utils.UiUtils;

public class AccountDetailsFragment extends SearchFragment {

    public static AccountDetailsFragment newInstance(
        Workspace parentWorkspace, Bundle params) {
        // A null bundle is replaced with an empty one, so the fragment's arguments are never null.
        if (params == null)
            params = new Bundle();

        final AccountDetailsFragment instance = new AccountDetailsFragment();
        instance.setWorkspace(parentWorkspace);
        instance.setArguments(params);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout;
        // Only an orientation value of 3 selects the tablet layout; every other value uses the
        // phone layout.
        if (UiUtils.getOrientation(getActivity()) != 3)
            layout = R.layout.fragment_account_details_phone;
        else
            layout = R.layout.fragment_account_details_tablet;

        return inflater.inflate(layout, container, false);
    }

    @Override
    protected void injectThis() {
        // The activity must implement HasObjectGraph or this cast throws. plus returns a new graph
        // that adds this fragment's module and leaves the activity's graph unchanged.
        objectGraph = ((HasObjectGraph) getActivity())
            .getObjectGraph().plus(new AccountDetailsModule(this));
        // Injection must come after the assignment, because it needs the child graph where
        // SearchView and SearchPresenter are bound.
        objectGraph.inject(this);
    }

    @Module(injects = {AccountDetailsFragment.class, GenericSelectDialog.class, ConfirmDialog.class})
    static class AccountDetailsModule {
        private final AccountDetailsFragment mFragment;

        AccountDetailsModule(AccountDetailsFragment fragment) {
            mFragment = fragment;
        }

        @Provides
        @Singleton
        SearchView provideSearchView(MainView mainView) {
            return new AccountDetailsView(mFragment, mainView);
        }

        @Provides
        @Singleton
        SearchPresenter provideSearchPresenter(SearchView view, NavigationController nc,
                                               ActionFactory af, ServicesFactory sf, Bus bus, Workspace workspace) {
            return new AccountDetailsPresenter(view, nc, af, sf, bus, workspace);
        }

        // Not a singleton, so each request reads the fragment's current workspace.
        @Provides
        Workspace provideWorkspace() {
            return mFragment.getWorkspace();
        }

    }

}
