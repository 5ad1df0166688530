/*
 * Drives the receipt screen, which shows the current workspace order while the device is held
 * upside down and leaves when the device is turned back. On resume it requests reverse portrait
 * and enables the orientation listener. It then either loads the order through openOrder or
 * refreshes the view from the workspace; onPause undoes the orientation setup. Short and long taps
 * on the order list overlay or the total button print the workspace order, and only the long tap
 * passes true. goBack uses the returnScreen argument captured in onCreate to choose the next
 * screen.
 */
package nl.miribex.mpos.ui.receipt;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.zalteto.epos.services.ServicesFactory;
import com.squareup.otto.Bus;

import javax.inject.Inject;
import javax.inject.Singleton;

import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.data.SelectableOrderData;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.OnActionClickListener;
import nl.miribex.mpos.ui.WorkspacePresenter;
import nl.miribex.mpos.ui.main.NavigationController;

@Singleton
public class ReceiptPresenter extends WorkspacePresenter implements OnActionClickListener {

    /**
     * Screen to return to. "menu", "order" and "pay" select those screens, and any other value,
     * including default, leads to the area screen.
     */
    private String mReturnScreen =  "default";

    @Inject
    public ReceiptPresenter(ReceiptView view, NavigationController nc, ActionFactory af,
                            ServicesFactory sf,
                            Bus eventBus,
                            Workspace workspace) {
        super(view, nc, af, sf, eventBus, workspace);
    }

    @Override
    public void onCreate(Bundle savedInstanceState, Bundle args) {
        super.onCreate(savedInstanceState, args);
        // Expects a non-null args bundle; a missing returnScreen key falls back to default.
        mReturnScreen = args.getString("returnScreen", "default");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is enabled only between onResume and onPause, so orientationChange reacts
        // only while this screen is in front.
        mOrientationListener.enable();
        getView().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        // With no loaded order, the order is opened from the workspace's area and order id.
        // Otherwise the view is filled directly from the workspace.
        if (mWorkspace. order() == null)
            openOrder(mWorkspace.area(), mWorkspace.orderId(), true, null);
        else
            getView().updateUI(mWorkspace);
    }

    @Override
    public void onPause() {
        super.onPause();
        mOrientationListener.disable();
        getView().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }


    public ReceiptView getView() {
        return (ReceiptView) mView;
    }

    @Override
    public boolean onActionClick(int action, int position, int tap, Object tag) {
        // Other actions, and tap kinds other than short and long, fall through to the base class
        // handler.
        if (tap == OnActionClickListener.SHORT_TAP) {
            switch (action) {
                case R.id.order_list_overlay:
                case R.id.order_total_button: {
                    // A short tap passes false and a long tap passes true for the same order id;
                    // printWorkspaceOrder decides what the flag changes.
                    printWorkspaceOrder(mWorkspace.orderId(), false);
                    return true;
                }
            }
        } else if (tap == OnActionClickListener.LONG_TAP) {
            switch (action) {
                case R.id.order_list_overlay:
                case R.id.order_total_button: {
                    printWorkspaceOrder(mWorkspace.orderId(), true);
                    return true;
                }
            }
        }

        return super.onActionClick(action, position, tap, tag);
    }

    /**
     * Workspace action results need no handling on this screen.
     */
    @Override
    public void onWorkspaceActionDone(String action, Bundle args) {

    }

    public void goBack() {
        SelectableOrderData orderData = mWorkspace.order();
        // Without a loaded order, the return screen is ignored and the area screen is used.
        if (orderData != null && mReturnScreen != null) {
            switch (mReturnScreen) {
                case "menu":
                    mNavController.goToMenuScreen(mWorkspace);
                    break;

                case "order":
                    mNavController.goToOrderScreen(mWorkspace);
                    break;

                case "pay":
                    mNavController.goToPaymentScreen(mWorkspace);
                    break;

                default:
                    mNavController.goToAreaScreen(mWorkspace);
                    break;
            }
        } else {
            mNavController.goToAreaScreen(mWorkspace);
        }
    }

    /**
     * Leaves the receipt screen once the device turns back toward 0 degrees, away from the reverse
     * portrait requested in onResume. With condition 30, a reading of 345 passes and 200 does not.
     */
    @Override
    protected void orientationChange(int orientation, int condition) {
        // Fires within condition degrees of 0 on either side; with condition 30 that is above 330
        // or below 30 (not ORIENTATION_UNKNOWN, -1, a device lying flat). Portrait is requested
        // before leaving so the next screen starts upright.
        if (orientation > 360 - condition || (orientation >= 0 && orientation < condition)) {
            getView().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            goBack();
        }
    }
}
