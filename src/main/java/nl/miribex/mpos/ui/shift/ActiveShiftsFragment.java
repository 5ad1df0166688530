/*
 * Lists active shifts as a multiple-choice list and closes them after a confirmation dialog.
 * newInstance packs the shifts and manager code into the arguments. onActivityCreated adds
 * ActiveShiftsModule to the activity's object graph; the module's providePresenter builds the view
 * over the inflated layout, and the fragment then injects and starts the presenter. The presenter
 * reads both arguments, turns toolbar actions into a confirmed closeShifts call, and asks for the
 * shift list again on the close's ActionEvent. It listens on the bus only between onResume and
 * onPause.
 */
package nl.miribex.mpos.ui.shift;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalteto.epos.services.ServicesFactory;
import com.zalteto.epos.services.data.ActiveShift;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import dagger.ObjectGraph;
import dagger.Provides;

import hu.akarnokd.rxjava2.consumers.MaybeConsumers;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.action.MenuAction;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.eventbus.ActionEvent;
import nl.miribex.mpos.ui.FragmentPresenter;
import nl.miribex.mpos.ui.WorkspaceFragment;
import nl.miribex.mpos.ui.WorkspacePresenter;
import nl.miribex.mpos.ui.WorkspaceView;
import nl.miribex.mpos.ui.common.ConfirmDialog;
import nl.miribex.mpos.ui.common.GenericSelectDialog;
import nl.miribex.mpos.ui.common.NotificationsDialog;
import nl.miribex.mpos.ui.common.RxDialogChoice;
import nl.miribex.mpos.ui.main.MainView;
import nl.miribex.mpos.ui.main.NavigationController;
import nl.miribex.mpos.ui.winsale.ClientInfoDialog;

/**
 * Shift management: lists the active shifts that MainPresenter fetched (with the manager code it
 * used) and closes the checked ones, or all of them. After a close the list is fetched again under
 * the tag "ActionGetActiveShifts", which MainPresenter answers with a fresh screen.
 */
public class ActiveShiftsFragment extends WorkspaceFragment implements HasObjectGraph {

    private static final String ARG_SHIFTS = "Shifts";
    private static final String ARG_PINCODE = "PINCODE";

    public static ActiveShiftsFragment newInstance(Workspace workspace, List<ActiveShift> shifts, String pincode) {
        ActiveShiftsFragment f = new ActiveShiftsFragment();
        Bundle args = new Bundle();
        // A List need not be Serializable, so the shifts are copied into an ArrayList; null
        // becomes an empty list, so the presenter never reads a null list from these arguments.
        args.putSerializable(ARG_SHIFTS, shifts != null ? new ArrayList<>(shifts) : new ArrayList<ActiveShift>());
        args.putString(ARG_PINCODE, pincode);
        f.setWorkspace(workspace);
        f.setArguments(args);
        return f;
    }

    @Inject
    ActiveShiftsPresenter presenter;

    private ObjectGraph objectGraph;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_active_shifts, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The graph is built here rather than in onCreate because inject runs providePresenter,
        // whose ActiveShiftsView looks up the list in getView(), which exists only after
        // onCreateView.
        objectGraph = ((HasObjectGraph) getActivity()).getObjectGraph().plus(new ActiveShiftsModule(this));
        // Must run before the next line, since inject is what assigns presenter.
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
    public void onDestroy() {
        super.onDestroy();
        presenter.onDestroy();
        // Drops this fragment's graph, together with the singleton presenter it holds.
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

    static class ActiveShiftsView extends WorkspaceView {
        private final ListView list;
        /**
         * Kept in the same order as the list rows, so a row position indexes the shift that row
         * shows.
         */
        private List<ActiveShift> shifts = new ArrayList<>();

        ActiveShiftsView(WorkspaceFragment owner, MainView mainView) {
            super(owner, mainView);
            setTitle(R.string.active_shifts_title);
            setPrimaryToolbar(R.id.app_toolbar, R.menu.active_shifts_screen_top);
            list = (ListView) owner.getView().findViewById(R.id.active_shifts_list);
            list.setEmptyView(owner.getView().findViewById(R.id.empty_view));
        }

        void setShifts(List<ActiveShift> shifts) {
            this.shifts = shifts;
            List<String> rows = new ArrayList<>(shifts.size());
            for (ActiveShift shift : shifts) {
                // Fills the active_shifts_row format with getZnr, staff, facility and start time,
                // in that order.
                String row = String.format(getString(R.string.active_shifts_row),
                        shift.getZnr(), shift.getStaff(), shift.getFacility(), shift.getStarted());
                // isInUse may be null; Boolean.TRUE.equals treats null like false, so only a true
                // value adds the in-use suffix.
                if (Boolean.TRUE.equals(shift.isInUse()))
                    row += " " + getString(R.string.active_shifts_in_use);
                rows.add(row);
            }
            // simple_list_item_multiple_choice rows are checkable, and their check states are what
            // getCheckedShiftIds reads.
            list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, rows));
        }

        List<Long> getCheckedShiftIds() {
            List<Long> ids = new ArrayList<>();
            // The array maps row positions to check states and keeps unchecked rows as false
            // entries; it is null when the list has no choice mode. For example, with rows 0 to 2,
            // checking and then unchecking row 0 and checking row 2 gives {0: false, 2: true}, so
            // only the id of shifts.get(2) is returned.
            SparseBooleanArray checked = list.getCheckedItemPositions();
            for (int i = 0; checked != null && i < checked.size(); i++) {
                if (checked.valueAt(i))
                    ids.add(shifts.get(checked.keyAt(i)).getId());
            }
            return ids;
        }
    }

    static class ActiveShiftsPresenter extends WorkspacePresenter {
        private String pincode;

        ActiveShiftsPresenter(ActiveShiftsView view, NavigationController nc, ActionFactory af, ServicesFactory sf,
                              Bus bus, Workspace workspace) {
            super(view, nc, af, sf, bus, workspace);
        }

        @Override
        public ActiveShiftsView getView() {
            return (ActiveShiftsView) mView;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onCreate(Bundle savedInstanceState, Bundle args) {
            super.onCreate(savedInstanceState, args);
            // Both arguments come from newInstance; the code is passed on to closeShifts and
            // getActiveShifts.
            pincode = args.getString(ARG_PINCODE);
            getView().setShifts((List<ActiveShift>) args.getSerializable(ARG_SHIFTS));
        }

        @Override
        public void onResume() {
            super.onResume();
            // Otto delivers onActionEvent only while the presenter is registered, so an
            // ActionEvent posted while the screen is paused is not seen here.
            mEventBus.register(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            mEventBus.unregister(this);
        }

        @Override
        public boolean onActionClick(int action, int position, int tap, Object tag) {
            switch (action) {
                case R.id.action_close_shifts: {
                    List<Long> ids = getView().getCheckedShiftIds();
                    // With nothing checked, no dialog opens. Otherwise the count goes into the
                    // question: three checked rows give active_shifts_confirm_close formatted with
                    // 3.
                    if (ids.isEmpty()) {
                        getView().showMessage(R.string.active_shifts_none_selected);
                    } else {
                        confirmClose(String.format(getView().getString(R.string.active_shifts_confirm_close), ids.size()),
                                false, ids);
                    }
                    return true;
                }
                case R.id.action_close_all_shifts:
                    // Passes true with null ids, whatever rows are checked.
                    confirmClose(getView().getString(R.string.active_shifts_confirm_close_all), true, null);
                    return true;
            }
            // Returning true marks the action as handled; every other action goes to the base
            // presenter.
            return super.onActionClick(action, position, tap, tag);
        }

        private void confirmClose(String question, boolean allShifts, List<Long> ids) {
            // Only a POSITIVE choice reaches the consumer; any other answer completes the Maybe
            // with nothing done. The consumer is held in composite and removes itself when it
            // ends, so disposing composite drops a dialog answer that is still pending.
            MaybeConsumers.subscribeAutoDispose(getView().showConfirmRxYesNoDialog(
                    getView().getString(R.string.active_shifts_title), question)
                            .filter(choice -> choice == RxDialogChoice.POSITIVE),
                    composite,
                    choice -> mActionFactory.get(MenuAction.class)
                            .closeShifts(allShifts, false, ids, pincode)
                            .setTag("CloseShifts")
                            .execAsync());
        }

        @Subscribe
        public void onActionEvent(ActionEvent ev) {
            // Only the tag is checked, so a CloseShifts event leads to a new fetch whatever its
            // outcome.
            if ("CloseShifts".equals(ev.tag())) {
                mActionFactory.get(MenuAction.class)
                        .getActiveShifts(pincode)
                        .setTag("ActionGetActiveShifts")
                        .execAsync();
            }
        }

        @Override
        public void onWorkspaceActionDone(String tag, Bundle args) {
            if ("GoBack".equals(tag)) {
                // Going back leads to the menu screen in POS mode and to the area screen
                // otherwise.
                if (mWorkspace.session().isPosMode())
                    mNavController.goToMenuScreen(mWorkspace);
                else
                    mNavController.goToAreaScreen(mWorkspace);
            } else {
                super.onWorkspaceActionDone(tag, args);
            }
        }
    }

    @dagger.Module(
            injects = {
                    ActiveShiftsFragment.class,
                    GenericSelectDialog.class,
                    ConfirmDialog.class,
                    NotificationsDialog.class,
                    ClientInfoDialog.class
            }
    )
    static class ActiveShiftsModule {
        private final ActiveShiftsFragment mFragment;

        ActiveShiftsModule(ActiveShiftsFragment fragment) {
            mFragment = fragment;
        }

        // As a singleton, this builds one view and one presenter per fragment graph; the view
        // wraps this fragment's inflated layout and the MainView from the activity's graph.
        @Singleton @Provides ActiveShiftsPresenter providePresenter(MainView view, NavigationController nc,
                                                                    ActionFactory af, ServicesFactory sf, Bus bus) {
            return new ActiveShiftsPresenter(new ActiveShiftsView(mFragment, view), nc, af, sf, bus,
                    mFragment.getWorkspace());
        }
    }
}
