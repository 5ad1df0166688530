/*
 * Runs the sales channels screen, which lists channels from the menu service and lets the user
 * open or close one. onCreate stores an optional PINCODE argument and starts the first load, and
 * every service call passes that pin code. Tapping a channel shows a yes/no dialog whose texts and
 * target status depend on the channel's current status. A positive answer sends the update, and
 * its completion reloads the list. The presenter is registered on the event bus only between
 * onResume and onPause.
 */
package nl.miribex.mpos.ui.salesChannels;

import android.os.Bundle;

import com.zalteto.epos.services.MenuService;
import com.zalteto.epos.services.ServicesFactory;
import com.zalteto.epos.services.data.SalesChannel;
import com.zalteto.epos.services.utils.RxUtils;
import com.squareup.otto.Bus;

import hu.akarnokd.rxjava2.consumers.MaybeConsumers;

import javax.inject.Inject;

import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.OnActionClickListener;
import nl.miribex.mpos.ui.WorkspacePresenter;
import nl.miribex.mpos.ui.common.RxDialogChoice;
import nl.miribex.mpos.ui.main.NavigationController;

public class SalesChannelsPresenter extends WorkspacePresenter {

    private String pincode;

    @Inject
    public SalesChannelsPresenter(final SalesChannelsView view, final NavigationController nc, final ActionFactory af, final ServicesFactory sf,
                                  final Bus eventBus, final Workspace workspace) {
        super(view, nc, af, sf, eventBus, workspace);
    }

    @Override
    public void onCreate(Bundle savedInstanceState, Bundle arguments) {
        super.onCreate(savedInstanceState, arguments);
        // Without the key, pincode stays null and is passed as null to both service calls.
        if (arguments != null && arguments.containsKey("PINCODE")) {
            pincode = arguments.getString("PINCODE");
        }

        // The load starts at creation, before onResume, and fills the view when the result
        // arrives.
        getSalesChannels();
    }

    @Override
    public void onResume() {
        super.onResume();
        mEventBus.register(this);
        // Each resume refreshes the view from the workspace. The channel list itself is fetched
        // only on create and after an update.
        getView().updateUI(mWorkspace);
    }

    @Override
    public void onPause() {
        super.onPause();
        mEventBus.unregister(this);
    }

    @Override
    public SalesChannelsView getView() {
        return (SalesChannelsView) mView;
    }

    @Override
    public void onWorkspaceActionDone(final String action, final Bundle args) {
        switch (action) {
            case "GoBack":
                // GoBack goes to the menu in POS mode and to the area screen otherwise.
                // ReopenOrder always goes to the menu, and any other action is ignored.
                if (mWorkspace.session().isPosMode()) {
                    mNavController.goToMenuScreen(mWorkspace);
                } else {
                    mNavController.goToAreaScreen(mWorkspace);
                }
                break;
            case "ReopenOrder":
                mNavController.goToMenuScreen(mWorkspace);
                break;
        }
    }

    @Override
    public boolean onActionClick(final int action, final int position, final int tap, final Object tag) {
        // Only a short tap on a channel item is handled here. The tag carries the tapped
        // SalesChannel, and a null tag is consumed without any action.
        if (tap == OnActionClickListener.SHORT_TAP && action == R.id.action_sales_channel_item_selected) {
            SalesChannel salesChannel = (SalesChannel) tag;
            if (salesChannel != null) {

                selectSalesChannel(salesChannel);
            }
            return true;
        }

        return super.onActionClick(action, position, tap, tag);
    }

    private void getSalesChannels() {
        // Obtains the menu service, maps it to the channel list for the pin code and applies the
        // shared scheduler transformer. The subscription is added to composite, and the result
        // goes to the view together with the current settings.
        MaybeConsumers.subscribeAutoDispose(servicesFactory.obtain(MenuService.class).map(
                menuService -> menuService.getSalesChannels(pincode)
        ).compose(RxUtils.applyMaybeSchedulers())
                , composite, res -> getView().updateUI(mWorkspace.settings(), res));
    }

    private void updateSalesChannel(final String salesChannelId, final SalesChannel.Status updatedStatus) {
        // On success the whole list is fetched again rather than patched locally.
        MaybeConsumers.subscribeAutoDispose(servicesFactory.obtain(MenuService.class).map(
                menuService -> menuService.updateSalesChannel(salesChannelId, updatedStatus, pincode)
        ).compose(RxUtils.applyMaybeSchedulers())
                , composite, res -> getSalesChannels());
    }

    private void selectSalesChannel(final SalesChannel salesChannel) {
        String title = String.format(getView().getString(R.string.sales_channels_choosedialog_close_title), salesChannel.name());
        String message = String.format(getView().getString(R.string.sales_channels_choosedialog_close_message), salesChannel.name());
        // Defaults to closing. Only a CLOSED channel gets the open texts and OPEN as its target,
        // so any other status is handled as open.
        SalesChannel.Status updatedStatus = SalesChannel.Status.CLOSED;
        if (salesChannel.status().equals(SalesChannel.Status.CLOSED)) {
            title = String.format(getView().getString(R.string.sales_channels_choosedialog_open_title), salesChannel.name());
            message = String.format(getView().getString(R.string.sales_channels_choosedialog_open_message), salesChannel.name());
            updatedStatus = SalesChannel.Status.OPEN;
        }
        // Copied into an effectively final local so the lambda below can capture it.
        SalesChannel.Status finalUpdatedStatus = updatedStatus;
        // Only a POSITIVE choice passes the filter; any other choice completes without sending an
        // update.
        MaybeConsumers.subscribeAutoDispose(getView().showConfirmRxYesNoDialog(
                title, message)
                .filter(result -> result == RxDialogChoice.POSITIVE)
                , disposeOnPause(), res -> updateSalesChannel(salesChannel.id(), finalUpdatedStatus));
    }

}
