package nl.miribex.mpos.ui;

import android.os.Bundle;
import com.zalteto.epos.services.data.ErrorStatus;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.ServerSideEvent;
import com.zalteto.epos.services.data.ServiceLevel;
import com.squareup.otto.Subscribe;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.action.AreaAction;
import nl.miribex.mpos.data.RequestWrapper;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.eventbus.OrderDataUpdatedEvent;
import nl.miribex.mpos.eventbus.PaymentMethodsReceivedEvent;
import nl.miribex.mpos.eventbus.ResponseErrorEvent;
import nl.miribex.mpos.eventbus.RestServiceEvent;
import nl.miribex.mpos.ui.main.NavigationController;
import nl.miribex.mpos.utils.OrderUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class WorkspacePresenter extends FragmentPresenter {

    private boolean paymentStarted;

    protected final ActionFactory mActionFactory;
    protected final NavigationController mNavController;
    protected final Workspace mWorkspace;

    private class EventBusHandler {

        /**
         * Unlike the payment-methods handler, this always refreshes, even if the order data is
         * unchanged.
         */
        private void defaultOrderDataUpdate(OrderDataUpdatedEvent ev) {
            mWorkspace.updateBuilder().orderData(ev.getOrderData()).update();
            getView().updateUI(mWorkspace);
            onWorkspaceActionDone(ev.getTag(), ev.getExtras());
        }

        @Subscribe
        public void onPaymentMethodsReceivedEvent(PaymentMethodsReceivedEvent ev) {
            // Identical payment methods cause no UI refresh and no onWorkspaceActionDone call.
            if (ObjectUtils.notEqual(mWorkspace.paymentMethods(), ev.getData())) {
                mWorkspace.updateBuilder().paymentMethods(ev.getData()).update();
                getView().updateUI(mWorkspace);
                onWorkspaceActionDone(ev.getTag(), ev.getExtras());
            }
        }

        @Subscribe
        public void onResponseErrorEvent(ResponseErrorEvent ev) {
            if (ev.errorInfo().errorStatus() == ErrorStatus.DENY) {
                Bundle extras = ev.extras();
                if (extras == null) {
                    extras = new Bundle();
                }
                // A zero count means the first denial, so a pincode dialog is offered with the
                // original request wrapped for a retry. A non-zero count means a retry was denied
                // again, so only a message is shown.
                int retriesCount = extras.getInt("RetriesCount");
                if (retriesCount == 0) {
                    extras.putSerializable("Request", new RequestWrapper(ev.errorInfo().request()));
                    extras.putString("SelActionTag", ev.tag());
                    getView().showPincodeDialog("DlgPincode403", extras);
                } else {
                    getView().showSnackbarMessage(R.string.msg_insufficient_rights);
                    // A denied provisional payment clears the started flag so a new payment can be
                    // started.
                    if (extras.containsKey("PROVISIONAL")) {
                        paymentStarted = false;
                    }
                }
            } else if (StringUtils.equalsAny(ev.tag(), "PayOrder", "CashAction")) {
                Bundle extras = ev.extras();
                // On a payment or cash error, the flag is cleared unless the extras carry an EFT
                // function without PROVISIONAL. With null extras it stays set.
                if (extras != null && (!extras.containsKey("EFTFunction") || extras.containsKey("PROVISIONAL"))) {
                    paymentStarted = false;
                }
            }
        }

        @Subscribe
        public void onRestServiceEvent(RestServiceEvent ev) {

            switch (ev.tag()) {
                case "CloseOrder":
                    // Mode and the moved-from-POS flag are read before the order data is replaced,
                    // so the decision uses the state from before this event.
                    final int mode = mWorkspace.mode();
                    boolean movedFromPos = mWorkspace.has(Workspace.WorkspaceFlag.ORDER_MOVED_FROM_POS);
                    String msg = (String) ev.get("TextMessage");
                    OrderData orderData = (OrderData) ev.get("OrderData");
                    // A missing OrderData keeps the current order.
                    if (orderData != null) {
                        mWorkspace.updateBuilder().orderData(orderData).update();
                    }
                    // Mode 2, and mode 3 when the order did not come from the POS, go through the
                    // auto-logout check. All other cases finalize directly.
                    if (mode == 2 || (mode == 3 && !movedFromPos)) {
                        int autoLogoutMode = shouldAutoLogout();

                        // Zero logs out and passes the message to the logout. One or two reopen
                        // the area. Any other value does nothing.
                        if (autoLogoutMode != 0) {
                            if (autoLogoutMode == 1 || autoLogoutMode == 2) {
                                if (StringUtils.isNotBlank(msg)) {
                                    getView().showMessageDialog(msg);
                                }
                                // The area lookup is tagged CloseOrder and carries the event
                                // extras so its completion can be matched.
                                mActionFactory.get(AreaAction.class).findArea(mWorkspace.area().id(), mWorkspace.area().parentId()).setTag("CloseOrder").setExtras(ev.extra()).execAsync();
                            }
                        } else {
                            mNavController.logout(true, msg);
                        }
                    } else
                        internalFinalizeOrder(ev.tag(), msg);
                    break;
            }
        }

        @Subscribe
        public void onServerSideEvent(ServerSideEvent ev) {
            switch (ev.action()) {
                case "STOCK_UPDATE":
                    requestProductCapacity(2, 1);
                    break;
                case "TAPINFO":
                    requestProductCapacity(2, 2);
                    break;
            }
        }
    }

    /**
     * Holds the service levels of an order that are in use and the
     * position of the selected one among them.
     */
    private static class ServiceLevelInfo {
        final UUID selectedLevelId;
        final List<ServiceLevel> usedLevels;
        final int selectedLevelPosition;

        public ServiceLevelInfo(OrderData orderData) {
            selectedLevelId = orderData.selectedServiceLevelId();
            // Keep only the service levels that are in use.
            usedLevels = new ArrayList<>();
            for (ServiceLevel level : orderData.serviceLevels()) {
                if (level.inUse()) {
                    usedLevels.add(level);
                }
            }
            // The position is among in-use levels only, not among all levels.
            selectedLevelPosition = OrderUtils.selectedServiceLevelPosition(usedLevels, selectedLevelId);
        }
    }

    private static class PrintOrderInfo {
        public UUID orderId;
        public boolean choosePrinter;
        public String printerLDN;
        public String pincode;
        public boolean notSansDetail;

        /**
         * Strings default to empty rather than null. The setters return this for chaining.
         */
        public PrintOrderInfo(UUID orderId, boolean choosePrinter) {
            this.orderId = orderId;
            this.choosePrinter = choosePrinter;
            this.printerLDN = "";
            this.pincode = "";
            this.notSansDetail = false;
        }

        public PrintOrderInfo setPrinterLDN(String value) {
            printerLDN = value;
            return this;
        }

        public PrintOrderInfo setPincode(String value) {
            pincode = value;
            return this;
        }

        public PrintOrderInfo setNotSansDetail(boolean value) {
            notSansDetail = value;
            return this;
        }
    }
}
