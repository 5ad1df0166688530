/*
 * Presenter base for the order workspace screens. It turns taps and dialog results into tagged
 * order, payment, area and menu actions, and turns the results those actions post on the Otto bus
 * back into changes of the shared Workspace and calls on the view. Most flows take two passes: a
 * method called without some input (a pincode, a quantity, an area) saves its arguments in a
 * Bundle and opens a dialog under a tag, and onDialogResult reads that Bundle back and calls the
 * same method again with the input filled in. Results are matched by tag in the inner
 * EventBusHandler, which chains the next step, such as commit, then find area, then finalize. The
 * paymentStarted flag is shared state that keeps a second payment from starting while one is open.
 */
package nl.miribex.mpos.ui;

import android.support.v4.app.DialogFragment;
import android.view.OrientationEventListener;
import com.zalteto.epos.services.ServicesFactory;
import com.squareup.otto.Bus;
import io.reactivex.disposables.CompositeDisposable;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.eventbus.ActionEvent;
import nl.miribex.mpos.ui.main.NavigationController;
import android.content.DialogInterface;
import android.os.Bundle;
import com.zalteto.epos.services.data.AreaItem;
import com.zalteto.epos.services.data.CardBalanceMethod;
import com.zalteto.epos.services.data.CashAction;
import com.zalteto.epos.services.data.Discount;
import com.zalteto.epos.services.data.ExtraOptionsItem;
import com.zalteto.epos.services.data.FrenchMenuItem;
import com.zalteto.epos.services.data.FrenchOrderItem;
import com.zalteto.epos.services.data.MenuItem;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.OrderItem;
import com.zalteto.epos.services.data.OrderItemSelection;
import com.zalteto.epos.services.data.PaymentMethod;
import com.zalteto.epos.services.data.PriceLevel;
import com.zalteto.epos.services.data.PrintableReport;
import com.zalteto.epos.services.data.ProductCapacity;
import com.zalteto.epos.services.data.ServerNotification;
import com.zalteto.epos.services.data.Session;
import com.zalteto.epos.services.data.WebLink;
import com.zalteto.epos.services.utils.ServicesUtils;
import info.javaperformance.money.Money;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import nl.miribex.mpos.R;
import nl.miribex.mpos.action.OrderAction;
import nl.miribex.mpos.action.PaymentAction;
import nl.miribex.mpos.data.RequestWrapper;
import nl.miribex.mpos.data.SelectableOrderData;
import nl.miribex.mpos.ui.eft.EFTPaymentDialog;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import android.util.SparseArray;
import com.zalteto.epos.services.data.OrderStatus;
import hu.akarnokd.rxjava2.consumers.MaybeConsumers;
import info.javaperformance.money.MoneyFactory;
import java.io.Serializable;
import nl.miribex.mpos.action.AreaAction;
import nl.miribex.mpos.action.LoginAction;
import nl.miribex.mpos.action.MenuAction;
import nl.miribex.mpos.eventbus.MenuSearchResultsEvent;
import nl.miribex.mpos.ui.common.RxDialogChoice;
import nl.miribex.mpos.ui.common.SelectOrderRxDialog;
import nl.miribex.mpos.ui.selectarea.SelectAreaDialog;
import com.zalteto.epos.services.AreaService;
import com.zalteto.epos.services.OrderService;
import com.zalteto.epos.services.PaymentService;
import com.zalteto.epos.services.utils.RxUtils;
import hu.akarnokd.rxjava2.consumers.ObservableConsumers;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import java.util.concurrent.atomic.AtomicReference;
import nl.miribex.mpos.eventbus.ResponseErrorEvent;
import com.zalteto.epos.services.data.CancellationReason;
import com.zalteto.epos.services.data.ServiceLevel;
import nl.miribex.mpos.data.GenericDialogChoice;
import nl.miribex.mpos.utils.OrderUtils;
import android.app.Activity;
import android.content.Intent;
import com.zalteto.epos.services.data.OrderType;
import com.zalteto.epos.services.data.PromotionsOrderItem;
import java.util.concurrent.atomic.AtomicLong;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.ui.scan.CameraScanActivity;
import nl.miribex.mpos.utils.UiUtils;
import com.zalteto.epos.services.data.RoundedAmount;
import java.math.BigDecimal;
import nl.miribex.mpos.data.TargetScreen;
import android.support.v4.app.Fragment;
import android.util.Log;
import com.zalteto.epos.services.ServiceLayerException;
import com.zalteto.epos.services.clientaction.ClientAction;
import com.zalteto.epos.services.clientaction.GotoScreenClientAction;
import com.zalteto.epos.services.clientaction.StartPaymentClientAction;
import com.zalteto.epos.services.clientaction.SwipeCardClientAction;
import com.zalteto.epos.services.data.ErrorStatus;
import com.zalteto.epos.services.data.Relation;
import com.zalteto.epos.services.utils.Formatter;
import java.util.Objects;
import nl.miribex.mpos.ui.payment.PaymentFragment;
import com.zalteto.epos.services.clientaction.StartOrderClientAction;
import com.zalteto.epos.services.data.IncomingPopupMessage;
import com.zalteto.epos.services.data.OrderSummaryData;
import com.zalteto.epos.services.winsale.data.ClientInfo;
import com.squareup.otto.Subscribe;
import java.util.Iterator;
import nl.miribex.mpos.eventbus.AreaExtraInfoReceivedEvent;
import nl.miribex.mpos.eventbus.AreaResultListEvent;
import nl.miribex.mpos.eventbus.ClientActionEvent;
import nl.miribex.mpos.eventbus.FindAreaEvent;
import nl.miribex.mpos.eventbus.LongRunningTaskEvent;
import com.zalteto.epos.services.data.OrderDataHolder;
import nl.miribex.mpos.eventbus.OrderDataUpdatedEvent;
import com.zalteto.epos.services.data.ServerSideEvent;
import nl.miribex.mpos.eventbus.PaymentMethodsReceivedEvent;
import nl.miribex.mpos.eventbus.RestServiceEvent;

public abstract class WorkspacePresenter extends FragmentPresenter {
	/**
	 * These three values match the results of shouldAutoLogout (0 log out now, 1 log out after a
	 * delay, 2 stay logged in). The switches below compare against the literals 0, 1 and 2, so
	 * these values and those literals have to stay the same.
	 */
	private static final int LOGOUT = 0;
	private static final int DELAY_LOGOUT = 1;
	private static final int DONT_LOGOUT = 2;
	/**
	 * Action tags. The same strings appear as literals in setTag calls, in the SelActionTag extras
	 * and in the case labels of EventBusHandler and onDialogResult, so changing a value here means
	 * changing those literals too.
	 */
	public static final String ACTION_SEND_CLIENT_ACTION = "SendClientAction";
	private static final String ACTION_CASH_ACTION_COMMIT = "CashActionCommit";
	protected static final String ACTION_CANCEL_PAYMENT = "CancelPayment";
	public static final String ACTION_CASH_ACTION_ONLINE = "CashActionOnline";
	public static final String ACTION_ORDER_MENU_ITEM = "OrderMenuItem";
	private static final String ACTION_GET_PRICELEVELS = "GetPriceLevels";
	private static final String ACTION_REQUEST_ORDER_SELECTION = "RequestOrderSel";
	private static final String ACTION_GO_TO_SALES_CHANNELS = "GoToSalesChannels";
	private static final String ACTION_GO_TO_STOCK = "GoToStock";
	private static final String ACTION_GO_TO_CUSTOMER_ACCOUNTS = "GoToCustomerAccounts";
	private static final String ACTION_GO_TO_UNEXPECTED_PAYMENTS = "GoToUnexpectedPayments";
	private static final String ACTION_GO_TO_ORDER_FILTERS = "GoToOrderFilters";
	private static final String ACTION_NUMBER_OF_GUESTS = "NumberOfGuests";
	protected static final String ACTION_CASH_ACTION = "CashAction";
	private static final String ACTION_REMOVE_SERVICE_LEVELS = "RemoveServiceLevels";
	private static final String ACTION_SET_PRICE_LEVEL = "SetPriceLevel";
	private static final String ACTION_SET_DISCOUNT = "SetDiscount";
	private static final String ACTION_SET_RELATION = "SetRelation";
	private static final String ACTION_SET_PAGER_NUMBER = "SetPagerNumber";
	private static final String ACTION_CLIENT_INFO = "ClientInfo";
	private static final String ACTION_FIND_TABLE = "FindTable";
	private static final String ACTION_DISABLE_PRINT_TICKET = "DisablePrintTicket";
	public static final String ACTION_COMMIT_IN_EFT = "CommitInEFT";
	private static final String ACTION_COMMIT_PARK = "CommitPark";
	private static final String ACTION_COMMIT_PAYMENT = "CommitPayment";
	private static final String ACTION_SERVICE_LEVEL = "ServiceLevel";
	private static final String ACTION_DISCOUNT = "Discount";
	private static final String ACTION_REPRINT_ORDER = "ReprintOrder";
	private static final String ACTION_CHANGE_ORDER_ITEM = "ChangeOrderItem";
	private static final String ACTION_EXTRA_OPTIONS = "ExtraOptions";
	private static final String ACTION_REMOVE_LAST_ITEM = "RemoveLastItem";
	private static final String ACTION_INITIATE_PAYMENT = "InitPayment";
	private static final String ACTION_PRINT_REPORT = "PrintReport";
	protected static final String ACTION_NEW_ORDER = "NewOrder";
	private static final String ACTION_COMMIT_BEFORE_SPLIT = "CommitBeforeSplit";
	private static final String ACTION_COMMIT_BEFORE_MOVE = "CommitBeforeMove";
	private static final String ACTION_COMMIT_BEFORE_REOPEN = "CommitBeforeReopen";
	public static final String ACTION_PREVIEW_ORDER = "PreviewOrder";
	public static final String ACTION_PREVIEW_CLOSED_ORDER = "PreviewClosedOrder";
	public static final String ACTION_PAY_ORDER = "PayOrder";
	public static final String ACTION_REQUEST_PAYMENT_METHODS = "RequestPaymentMethods";
	public static final String ACTION_REQUEST_PRODUCT_CAPACITY = "RequestCapacity";
	public static final String ACTION_SCAN_CODE = "CameraScanCode";
	protected static final String ACTION_CANCEL_ORDER = "CancelOrder";
	protected static final String ACTION_CHECK_BALANCE = "CheckBalance";
	protected static final String ACTION_COMMIT_ORDER = "CommitOrder";
	public static final String ACTION_SET_DESCRIPTION = "SetDescription";
	protected static final String ACTION_COMMIT_BEFORE_PAY = "CommitBeforePay";
	protected static final String ACTION_DELETE_ORDER = "DeleteOrder";
	protected static final String ACTION_SPLIT_ORDER_TO_PAY = "SplitToPay";
	protected static final String ACTION_SPLIT_ORDER = "SplitOrder";
	protected static final String ACTION_MERGE_ORDER = "MergeOrder";
	protected static final String ACTION_PARTIAL_MOVE_ORDER = "PartialMoveOrder";
	protected static final String ACTION_MOVE_ORDER = "MoveOrder";
	protected static final String ACTION_OPEN_ORDER = "OpenOrder";
	protected static final String ACTION_OPEN_ORDER_TO_PAY = "OpenOrderToPay";
	protected static final String ACTION_OPEN_ORDER_TO_PRINT = "OpenOrderToPrint";
	protected static final String ACTION_OPEN_ORDER_TO_SHOW = "OpenOrderToShow";
	protected static final String ACTION_REOPEN_ORDER = "ReopenOrder";
	protected static final String ACTION_DELETE_PAYMENT = "DeletePayment";
	protected static final String ACTION_CANCEL_CASH_ACTION = "CancelCashAction";
	protected static final String ACTION_COMMIT_OPEN_PRINT = "CommitOpenPrint";
	protected static final String ACTION_CLOSE_ORDER = "CloseOrder";
	protected static final String ACTION_REQUERY_PAYMENT = "RequeryPayment";
	protected static final String ACTION_OPEN_CASH_DRAWER = "OpenCashDrawer";
	protected static final String ACTION_SET_SERVICED = "SetServiced";
	protected static final String ACTION_CHANGE_STOCK_ITEM = "ChangeStockItem";
	protected static final String ACTION_PRINT_STOCK = "PrintStock";
	protected static final String ACTION_GO_BACK = "GoBack";
	protected static final String ACTION_ORDER_SELECTION_CHANGED = "OrderSelChanged";
	/**
	 * Bundle keys for the extras passed between dialogs, actions and result events. The code below
	 * reads and writes these keys as string literals, so the string values are what must match on
	 * both sides.
	 */
	protected static final String TAG_REQUEST = "Request";
	protected static final String TAG_RETRIES_COUNT = "RetriesCount";
	public static final String TAG_RELATION_ID = "RelationId";
	public static final String TAG_AMOUNT_TO_PAY = "AmountToPay";
	public static final String TAG_INPUT_VALUE = "InputToPay";
	public static final String TAG_AMOUNT_PAYABLE = "AmountPayable";
	public static final String TAG_PAYMENT_METHOD = "PaymentMethod";
	public static final String TAG_CASH_ACTION = "CashAction";
	public static final String TAG_PINCODE = "Pincode";
	public static final String TAG_SHOW_ORDERS_FROM_DATE = "ShowOrdersFrom";
	public static final String TAG_SHOW_ORDERS_TO_DATE = "ShowOrdersTo";
	public static final String TAG_SHOW_ORDERS_ON_TABLE = "ShowOrdersTable";
	public static final String TAG_SHOW_OPEN_ORDERS = "ShowClosedOrders";
	public static final String TAG_SHOW_CLOSED_ORDERS = "ShowOpenOrders";
	public static final String TAG_SHOW_CONSOLIDATED = "ShowConsolidated";
	public static final String TAG_SELECTED_ORDER_ID = "SelOrderId";
	public static final String TAG_SELECTED_AREA = "SelArea";
	public static final String TAG_SELECTED_ACTION_TAG = "SelActionTag";
	public static final String TAG_REQUEST_WRAPPER = "RequestWrapper";
	public static final String TAG_EFT_COMMIT_BEFORE_PAY = "EFTCommitBeforePay";
	public static final String TAG_EFT_FUNCTION = "EFTFunction";
	public static final String TAG_LONG_TAP_ACTION = "LongTapAction";
	public static final String TAG_TARGET_AREA = "TargetArea";
	public static final String TAG_SEARCH_FILTERS = "SearchFilters";
	public static final String TAG_DISABLE_PRINT_TICKET = "DisablePrintTicket";
	public static final String TAG_PAYMENT_STARTED = "PaymentStarted";
	private static final String TAG_AMOUNT_DID_CHANGE = "AmountDidChange";
	private static final String TAG_TABLE_SELECT = "TableSelect";
	private static final String TAG_AUTO_COMMIT = "AutoCommit";
	public static final String TAG_PROVISIONAL = "PROVISIONAL";
	public static final String TAG_TIP = "TIP";
	private static final String TAG_OLD_AMOUNT_TO_PAY = "OldAmountToPay";
	private static final String TAG_UPDATE_UI = "UpdateUI";
	private static final String TAG_SELECTED_ACTION_ID = "SelActionId";
	private static final String TAG_ABSOLUTE_VALUE = "AbsoluteValue";
	private static final String TAG_DISCOUNT = "Discount";
	private static final String TAG_STOCK_ITEM = "ProductItem";
	private static final String TAG_MENU_ITEM_QUANTITY = "MenuItemQuantity";
	protected static final String TAG_MENU_ITEM = "MenuItem";
	private static final String TAG_STOCK_VALUE = "StockValue";
	private static final String TAG_CHOOSE_PRINTER = "ChoosePrinter";
	private static final String TAG_ORDER_DATA = "OrderData";
	private static final String TAG_SHOW_CONFIRM_DIALOG = "ShowConfirm";
	private static final String TAG_DELETE_ORDER_ITEM = "DeleteOrderItem";
	private static final String TAG_REOPEN_REASON = "ReopenOrderReason";
	private static final String TAG_ORDER_SELECTION = "OrderSelection";
	private static final String TAG_NUMBER_OF_PERSON = "NumberOfPerson";
	private static final String TAG_SELECTED_ORDER_ITEM_POSITION = "SelOrderItemPosition";
	private static final String TAG_SELECTED_ORDER_ITEM = "SelOrderItem";
	private static final String TAG_SELECTED_PRICE_LEVEL = "SelPriceLevel";
	private static final String TAG_EXTRA_OPTIONS = "ExtraOptions";

	/**
	 * Dialog tags given to the view's show...Dialog methods. Each dialog reports back to
	 * onDialogResult with the same string, where it is matched as a literal case label.
	 */
	private static final String DIALOG_MENU_ITEM_COUNT = "DlgMenuItemCount";
	private static final String DIALOG_CURRENT_BALANCE = "DlgCurrentBalance";
	private static final String DIALOG_SUB_SELECT_COUNT = "DlgSubSelectCount";
	private static final String DIALOG_PRICELEVEL = "DlgPriceLevel";
	private static final String DIALOG_TAKE_NOTE = "DlgTakeNote";
	private static final String DIALOG_SET_DISCOUNT = "DlgSetDiscount";
	private static final String DIALOG_SELECT_DISCOUNT = "DlgSelectDiscount";
	private static final String DIALOG_EFT_PAYMENT = "DlgEFTPayment";
	private static final String DIALOG_EFT_COMMIT = "DlgEFTCommit";
	private static final String DIALOG_EFT_XAFAX = "DlgEFTXafax";
	private static final String DIALOG_OPEN_PRICE = "DlgOpenPrice";
	public static final String DIALOG_CANCEL_ORDER = "DlgCancel";
	private static final String DIALOG_FRENCH_MENU_CREATE = "DlgFrenchMenuCreate";
	private static final String DIALOG_FRENCH_MENU_MODIFY = "DlgFrenchMenuModify";
	private static final String DIALOG_NEW_ORDER_GUESTS = "DlgNewOrderGuests";
	private static final String DIALOG_SERVICE_LEVEL = "DlgServiceLevel";
	private static final String DIALOG_CASH_ACTIONS = "DlgCashActions";
	private static final String DIALOG_SELECT_BALANCE_METHOD = "DlgBalanceMethod";
	private static final String DIALOG_CANCEL_PAYMENT = "DlgCancelPayment";
	private static final String DIALOG_NUMBER_OF_GUESTS = "DlgNumberOfGuests";
	private static final String DIALOG_SELECT_AREA_FROM_LIST = "DlgSelAreaFromList";
	public static final String DIALOG_SELECT_AREA_TO_MERGE = "DlgSelAreaToMerge";
	private static final String DIALOG_SELECT_AREA_TO_PAY = "DlgSelAreaToPay";
	private static final String DIALOG_FIND_RELATION = "DlgFindRelation";
	private static final String DIALOG_FIND_RELATION_ROOM = "DlgFindRelationRoom";
	private static final String DIALOG_PAGER_NUMBER = "DlgPagerNumber";
	private static final String DIALOG_CONFIRM_RELOAD_MENU = "DlgConfirmReloadMenu";
	private static final String DIALOG_CONFIRM_MERGE_ORDERS = "DlgConfirmMerge";
	private static final String DIALOG_CONFIRM_CLOSE = "DlgConfirmClose";
	public static final String DIALOG_REMOVE_NOTIFICATION = "DlgRemoveNotification";
	public static final String DIALOG_CLEAR_ALL_NOTIFICATIONS = "DlgClearAllNotifications";
	public static final String DIALOG_NOTIFICATION_ACTION = "DlgNotificationAction";
	private static final String DIALOG_CONFIRM_DELETE_ORDER = "DlgConfirmDelOrder";
	private static final String DIALOG_CONFIRM_REOPEN_ORDER = "DlgConfirmReopenOrder";
	private static final String DIALOG_CONFIRM_COMMIT = "DlgConfirmCommit";
	private static final String DIALOG_CONFIRM_PARK_ORDER = "DlgConfirmPark";
	private static final String DIALOG_CONFIRM_PARTIAL_PAYMENT = "DlgConfirmPartialPay";
	private static final String DIALOG_CONFIRM_COMMIT_BEFORE_PRINT = "DlgConfirmCommitPrint";
	private static final String DIALOG_CONFIRM_COMMIT_BEFORE_MOVE = "DlgConfirmCommitMove";
	private static final String DIALOG_CONFIRM_COMMIT_BEFORE_REOPEN = "DlgConfirmCommitReopen";
	private static final String DIALOG_CANCEL_CASH_ACTION = "DlgCancelCashAction";
	private static final String DIALOG_CHANGE_ORDER_ITEM_AMOUNT = "DlgChangeOrderItemAmount";
	private static final String DIALOG_EDIT_DESCRIPTION = "DlgEditOrderDesc";
	private static final String DIALOG_EXTRA_CALCULATE = "DlgExtraCalculate";
	private static final String DIALOG_PINCODE_403 = "DlgPincode403";
	private static final String DIALOG_EXTRA_OPTIONS_SET = "DlgExtraOptionsSet";
	private static final String DIALOG_EXTRA_OPTIONS_CHANGE = "DlgExtraOptionsChange";
	private static final String DIALOG_PARTIAL_PAYMENT_GUESTS = "DlgPartialPayGuests";
	private static final String DIALOG_PARTIAL_MOVE_GUESTS = "DlgPartialMoveGuests";
	private static final String DIALOG_MANAGER_DELETE_ORDER = "DlgManagerDelOrder";
	private static final String DIALOG_MANAGER_DELETE_ITEM = "DlgManagerDelItem";
	private static final String DIALOG_MANAGER_DELETE_ITEMS = "DlgManagerDelItems";
	private static final String DIALOG_MANAGER_PRINT_REPORT = "DlgManagerPrintReport";
	public static final String DIALOG_SELECT_REPORT = "DlgSelReport";
	private static final String DIALOG_MANAGER_PRICE_LEVEL = "DlgManagerPriceLevel";
	private static final String DIALOG_MANAGER_EDIT_STOCK = "DlgManagerEditStock";
	private static final String DIALOG_MANAGER_CASH_ACTION = "DlgManagerCashAction";
	private static final String DIALOG_MANAGER_REOPEN_ORDER = "DlgManagerReopenOrder";
	private static final String DIALOG_MANAGER_MOVE_ORDER = "DlgManagerMoveOrder";
	private static final String DIALOG_MANAGER_MOVE_SEARCH_ORDER = "DlgManagerMoveSearchOrder";
	public static final String DIALOG_SELECT_AREA_TO_MOVE = "DlgSelAreaToMove";
	public static final String DIALOG_SELECT_AREA_MOVE_SEARCH = "DlgSelAreaMoveSearch";
	private static final String DIALOG_MANAGER_CHANGE_AMOUNT = "DlgManagerChangeAmount";
	private static final String DIALOG_MANAGER_OPEN_CASH_DRAWER = "DlgManagerOpenCashDrawer";
	private static final String DIALOG_MANAGER_PRINT_STOCK = "DlgManagerPrintStock";
	private static final String DIALOG_MANAGER_DISCOUNT = "DlgManagerDiscount";
	private static final String DIALOG_CLIENT_INFO = "DlgClientInfo";
	public static final String DIALOG_WEBLINKS = "DlgWebLinks";
	private static final String DIALOG_OFFLINE_WARNING = "DlgOfflineWarning";

	/**
	 * Creates the tagged asynchronous actions. Its queries for running tasks also block commits,
	 * payment cancellation and orientation reopening while another action is still busy.
	 */
	protected final ActionFactory mActionFactory;
	protected final NavigationController mNavController;
	protected final ServicesFactory servicesFactory;
	protected final Bus mEventBus;
	/**
	 * Holds subscriptions that must survive a pause, such as the relation search dialogs. It is
	 * disposed only in onDestroy, and after that it takes no new subscriptions.
	 */
	private final CompositeDisposable onDestroyComposite = new CompositeDisposable();

	/**
	 * One subscriber object, so that the register call in onResume and the unregister call in
	 * onPause act on the same instance.
	 */
	private final EventBusHandler mEventBusHandler = new EventBusHandler();
	/**
	 * Latch for orientationChange. It becomes false after the first upside-down reading, so the
	 * order is reopened for display only once. Nothing in this class sets it back to true.
	 */
	private boolean canDetectOrientation = true;
	/**
	 * True while a dialog is attached or a relation dialog flow is running. listeningScanEvents
	 * returns the opposite value, so scanner input is held back during these times.
	 */
	protected boolean ignoreScanEvents = false;

	/**
	 * getView() is called here during field initialization. That runs after the super(view) call
	 * and before the constructor body. Each reading is passed on with a 20 degree threshold.
	 * Enabling the listener is left to the code that owns this presenter.
	 */
	protected OrientationEventListener mOrientationListener = new OrientationEventListener(getView().getActivity()) {
		@Override
		public void onOrientationChanged(int orientation) {
			WorkspacePresenter.this.orientationChange(orientation, 20);
		}
	};

	/**
	 * Shared screen state: the area, the current order and its selection, flags, session,
	 * settings, queued client actions and notifications. Here it is changed only through
	 * updateBuilder() followed by update().
	 */
	protected final Workspace mWorkspace;

	/**
	 * Subscriptions tied to the visible screen, such as Rx dialogs and service calls. It is
	 * cleared in onPause, so a flow still waiting for a dialog answer or a server reply is dropped
	 * when the screen pauses.
	 */
	protected final CompositeDisposable composite = new CompositeDisposable();
	/**
	 * Set just before an EFT dialog, a top-up or registerPayment starts. It is cleared by the
	 * PayOrder result, by the EFT dialog result and by some error and cancel paths.
	 * internalPaySelectedOrder refuses to start a new payment while it is set.
	 */
	private boolean paymentStarted;
	/**
	 * The relation name captured by customerAccountPayment when a relation is picked in its search
	 * dialog. The confirmation text uses it, and it is set back to null when the user declines.
	 */
	private String customerName;

	/**
	 * Stores the collaborators without checking them. The bus handler is not registered here; that
	 * happens in onResume, so no results are received before the first resume.
	 */
	public WorkspacePresenter(WorkspaceView view, NavigationController nc,
							  ActionFactory af, ServicesFactory sf,
							  Bus bus, Workspace workspace) {
		super(view);
		mNavController = nc;
		mActionFactory = af;
		servicesFactory = sf;
		mEventBus = bus;
		mWorkspace = workspace;
	}

	/**
	 * The constructor received a WorkspaceView, so the cast on the stored view always matches.
	 */
	public WorkspaceView getView() {
		return (WorkspaceView) mView;
	}

	public Workspace getWorkspace() {
		return mWorkspace;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Events posted while the presenter is paused are not delivered to it, because the handler
		// is only registered between onResume and onPause.
		mEventBus.register(mEventBusHandler);
		// Restores the progress bar from the factory's state, because any LongRunningTaskEvent
		// posted during the pause was missed.
		getView().showProgressBar(mActionFactory.hasAnyLongRunningTask());
	}

	@Override
	public void onPause() {
		super.onPause();

		// Screen-bound subscriptions are dropped before the bus handler is unregistered. Rx
		// dialogs that are still open lose their callbacks.
		composite.clear();

		mEventBus.unregister(mEventBusHandler);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends flows started with disposeOnDestroy(), such as the relation dialogs.
		onDestroyComposite.dispose();
	}

	@Override
	protected void onDialogAttached(DialogFragment dlg) {
		// Block commands from other sources
		mEventBus.post(new ActionEvent("DialogAttached"));
		// Scanner input is ignored while any dialog is attached; onDialogDetached turns it back
		// on.
		ignoreScanEvents = true;
	}

	@Override
	protected void onDialogDetached(DialogFragment dlg) {
		// Allow again commands from other sources
		mEventBus.post(new ActionEvent("DialogDetached"));
		ignoreScanEvents = false;
	}

    /**
     * Dispatcher for tagged dialogs. A positive answer resumes the flow that opened the dialog. It
     * uses the values that flow saved in the Bundle plus what the dialog added: CalcString holds
     * an entered pincode, CalcMoney an entered number, and SelectDialogSelItem a pick from a list.
     * A negative answer matters only for the tags in the second switch. Any other result code is
     * ignored.
     */
    @Override
    public void onDialogResult(String dialogTag, int resultCode, Bundle dlgGetExtras) {
        if (resultCode == DialogInterface.BUTTON_POSITIVE) {
            switch (dialogTag) {
                case "DlgCashActions": {
                    CashAction a = (CashAction) getSerializable(dlgGetExtras, "DlgCashAction");
                    // A null pincode lets setCashAction ask for one when the CASH_ACTIONS
                    // permission is ASK_CODE.
                    setCashAction(a, null);
                    break;
                }

                case "DlgManagerCashAction": {
                    // Second pass after the manager pincode dialog, using the action that
                    // setCashAction saved and the code that was entered.
                    CashAction a = (CashAction) getSerializable(dlgGetExtras, "CashAction");
                    String pincode = getString(dlgGetExtras, "CalcString");
                    setCashAction(a, pincode);
                    break;
                }

                case "DlgCancelPayment": {
                    // SelActionId tells the CancelPayment result handler where to navigate after
                    // the payments are cancelled.
                    int actionId = dlgGetExtras.getInt("SelActionId");
                    internalCancelPayments(false, actionId, dlgGetExtras);
                    break;
                }

                case "DlgCancel": {
                    int actionId = dlgGetExtras.getInt("SelActionId");
                    // showConfirm is false this time because the dialog itself was the
                    // confirmation. The action id decides the follow-up in the CancelOrder
                    // handler.
                    internalCancelOrder(false, actionId, dlgGetExtras);
                    break;
                }

                case "DlgCancelCashAction": {
                    int actionId = getInt(dlgGetExtras, "SelActionId");
                    // Cancels without asking again. The CancelCashAction handler then navigates by
                    // this id or clears the order.
                    internalCancelCashAction(false, actionId, dlgGetExtras);
                    break;
                }

                case "DlgClientInfo": {
                    int dialogId = dlgGetExtras.getInt("DialogId");
                    int buttonId = dlgGetExtras.getInt("ActionId");
                    // Dialog and button ids are sent as UUIDs whose high half is zero and whose
                    // low half holds the int. For example, dialog 7 becomes
                    // 00000000-0000-0000-0000-000000000007. The SendClientAction result then runs
                    // the next queued client action.
                    mActionFactory.get(PaymentAction.class).sendClientAction(null, new UUID(0, dialogId), new UUID(0, buttonId))
                            .setTag("SendClientAction").execAsync();
                    break;
                }

                case "DlgEFTCommit": {
                    // The tag comes from internalCommitOrderAction, which opened the EFT commit
                    // dialog with it. Reopening the order under that tag sends the result to the
                    // same handler that a direct commit would reach.
                    String useTag = dlgGetExtras.getString("EFTCommitTag");
                    mActionFactory.get(OrderAction.class).openOrder(mWorkspace.area().id(), mWorkspace.orderId(), false)
                            .setTag(useTag).setExtras(dlgGetExtras).execAsync();
                    break;
                }

                case "DlgEFTPayment": {
                    // The EFT dialog has closed, so a new payment may start.
                    paymentStarted = false;
                    int eftResult = dlgGetExtras.getInt("EFTResultCode");
                    // Result 0 sets AutoCommit, so the RequeryPayment handler closes the order
                    // when it can be closed. Result 1 only reloads the order. Result 2 logs out.
                    if (eftResult == 0) {
                        dlgGetExtras.putBoolean("AutoCommit", true);
                        internalRequeryPaymentData(dlgGetExtras);
                    } else if (eftResult == 1) {
                        internalRequeryPaymentData(dlgGetExtras);
                    } else if (eftResult == 2) {
                        mNavController.logout(true, "Logout because communication with server was lost");
                    }
                    break;
                }

                case "DlgEFTXafax": {
                    int eftResult = dlgGetExtras.getInt("EFTResultCode");
                    if (eftResult == 0) {
                        // Top-up accepted: the order is committed with closeAfterTender and
                        // commitBeforePay set. The CashActionCommit result loads the returned
                        // order and reports CashAction.
                        mActionFactory.get(OrderAction.class).commitOrder(mWorkspace.orderId(), true, false, true)
                                .setTag("CashActionCommit").execAsync();
                    } else if (eftResult == 1) {
                        // Top-up failed: the cash action is cancelled without a question, using
                        // the EFT cancel id as the action id.
                        internalCancelCashAction(false, R.id.action_cancel_cash_action_EFT, null);
                    } else if (eftResult == 2) {
                        mNavController.logout(true, "Logout because communication with server was lost");
                    }
                    break;
                }

                case "DlgConfirmCommit":
                    // The Bundle still holds SelActionTag, if one was set, so the CommitOrder
                    // result knows which step comes next.
                    internalCommitOrder(false, dlgGetExtras, false);
                    break;

                case "DlgConfirmCommitMove":
                    // The extras hold the source area, order id, target area and, for a partial
                    // move, the selection saved by moveOrder. The CommitOrder handler uses them to
                    // call moveOrder again after the commit.
                    commitOrderWithTag("CommitBeforeMove", dlgGetExtras);
                    break;

                case "DlgConfirmCommitPrint":
                    // The CommitOpenPrint result reopens the order as OpenOrderToPrint. That
                    // handler then prints using the ChoosePrinter flag kept in these extras.
                    internalCommitOrderAction(mWorkspace.orderId(), false, false, "CommitOpenPrint", dlgGetExtras, false);
                    break;

                case "DlgConfirmCommitReopen":
                    // The CommitBeforeReopen result continues with reopenClosedOrder without an
                    // order id.
                    internalCommitOrderAction(mWorkspace.orderId(), false, false, "CommitBeforeReopen", null, false);
                    break;

                case "DlgConfirmClose":
                    // confirm is false because the dialog already asked.
                    closeOrder(false, dlgGetExtras);
                    break;

                case "DlgConfirmDelOrder":
                    // An empty pincode is not null, so deleteOrder skips its pincode dialog here
                    // even when the permission is ASK_CODE.
                    deleteOrder("");
                    break;

                case "DlgConfirmPark":
                    parkOrder(false);
                    break;

                case "DlgManagerDelOrder":
                {
                    // The pincode dialog also reports a percent flag. The order is deleted only
                    // for a non-percent entry; otherwise nothing happens.
                    String pincode = getString(dlgGetExtras, "CalcString");
                    boolean isPercent = getBoolean(dlgGetExtras, "CalcIsPercent");

                    if (!isPercent)
                        deleteOrder(pincode);
                    break;
                }

                case "DlgMenuItemCount":
                {
                    // A value typed on the keypad before the item was chosen is not used by this
                    // path, so the user is warned that it was ignored.
                    if (ObjectUtils.compare(getView().getInputValue(), Money.ZERO) != 0) {
                        getView().showMessage(R.string.msg_warning_input_value_ignored);
                    }

                    MenuItem mi = (MenuItem) getSerializable(dlgGetExtras, "MenuItem");
                    ProductCapacity capacity = (ProductCapacity) getSerializable(dlgGetExtras, "ProductItem");
                    // CalcMoney is the quantity entered in the count dialog. The three nulls make
                    // orderMenuItem ask for an open price, options or a pincode if the item needs
                    // them.
                    Money multiplier = getMoney(dlgGetExtras, "CalcMoney");
                    orderMenuItem(mi, capacity, multiplier, null, null, null);
                    break;
                }

                case "DlgOpenPrice": {
                    MenuItem menuItem = (MenuItem) getSerializable(dlgGetExtras, "MenuItem");
                    ProductCapacity capacity = (ProductCapacity) getSerializable(dlgGetExtras, "ProductItem");
                    // The quantity comes back from the string orderMenuItem saved. CalcMoney is
                    // the price typed in the open price dialog, so inputToPay is now non-null and
                    // the open price check passes.
                    Money multiplier = getMoney(dlgGetExtras, "MenuItemQuantity");
                    Money itemPrice = getMoney(dlgGetExtras, "CalcMoney");
                    orderMenuItem(menuItem, capacity, multiplier, null, itemPrice, null);
                    break;
                }

                case "DlgManagerChangeAmount": {
                    MenuItem menuItem = (MenuItem) getSerializable(dlgGetExtras, "MenuItem");
                    ProductCapacity capacity = (ProductCapacity) getSerializable(dlgGetExtras, "ProductItem");
                    Money multiplier = getMoney(dlgGetExtras, "MenuItemQuantity");
                    // InputToPay is present only if orderMenuItem had an open price before it
                    // asked for the pincode; otherwise zero is used.
                    Money inputValue = dlgGetExtras.containsKey("InputToPay") ? getMoney(dlgGetExtras, "InputToPay") : Money.ZERO;
                    String pincode = getString(dlgGetExtras, "CalcString");
                    List<ExtraOptionsItem> extraOptions = (List<ExtraOptionsItem>) getSerializable(dlgGetExtras, "ExtraOptions");

                    // The entered pincode lets orderMenuItem pass its check for negative
                    // quantities.
                    orderMenuItem(menuItem, capacity, multiplier, extraOptions, inputValue, pincode);
                    break;
                }

                case "DlgExtraOptionsSet": {
                    // handles order input from extraOptionsDlg
                    // Check if "EmptyMenu" is set
                    boolean emptyMenu = optBoolean(dlgGetExtras, "EmptyMenu");
                    // If the options wizard found an empty menu, the user is offered a menu reload
                    // (DlgConfirmReloadMenu) instead of an order.
                    if (emptyMenu) {
                        mView.showConfirmYesNoDialog("DlgConfirmReloadMenu", R.string.menu_dialog_empty_menu_title, R.string.menu_dialog_empty_menu_message, null);
                        break;
                    }

                    MenuItem mi = (MenuItem) getSerializable(dlgGetExtras, "MenuItem");
                    ProductCapacity capacity = (ProductCapacity) getSerializable(dlgGetExtras, "ProductItem");
                    List<ExtraOptionsItem> extraOptions = (List<ExtraOptionsItem>) getSerializable(dlgGetExtras, "WizardChosenOptions");
                    Money multiplier = getMoney(dlgGetExtras, "MenuItemQuantity");
                    // orderMenuItem asks for the open price before the options. InputToPay is
                    // therefore already present for open-price items and absent for the rest.
                    Money inputValue = null;
                    if (dlgGetExtras.containsKey("InputToPay"))
                        inputValue = getMoney(dlgGetExtras, "InputToPay");

                    // Non-null options skip the options dialog on this pass. Negative quantities
                    // still go through the permission check.
                    orderMenuItem(mi, capacity, multiplier, extraOptions, inputValue, null);
                    break;
                }

                case "DlgExtraOptionsChange": {
                    OrderItem orderItem = (OrderItem) getSerializable(dlgGetExtras, "SelOrderItem");
                    // The change dialog uses the key ChosenOptions; the ordering wizard above uses
                    // WizardChosenOptions.
                    List<ExtraOptionsItem> extraOptions = (List<ExtraOptionsItem>) getSerializable(dlgGetExtras, "ChosenOptions");
                    setOrderItemExtraOptions(orderItem, extraOptions);
                    break;
                }

                case "DlgFrenchMenuModify": {
                    UUID orderId = (UUID) getSerializable(dlgGetExtras, "SelOrderId");
                    FrenchOrderItem orderItem = (FrenchOrderItem) getSerializable(dlgGetExtras, "SelOrderItem");
                    ArrayList<FrenchMenuItem> items = (ArrayList<FrenchMenuItem>) getSerializable(dlgGetExtras, "FrenchMenuChoices");

                    // Non-null choices make frenchMenuModifyFlow send the changes instead of
                    // opening the wizard again.
                    frenchMenuModifyFlow(orderId, orderItem, items);
                    break;
                }

                case "DlgFrenchMenuCreate": {
                    ArrayList<FrenchMenuItem> items = (ArrayList<FrenchMenuItem>) getSerializable(dlgGetExtras, "FrenchMenuChoices");
                    UUID orderId = (UUID) getSerializable(dlgGetExtras, "SelOrderId");
                    MenuItem menuItem = (MenuItem) getSerializable(dlgGetExtras, "MenuItem");
                    // frenchMenuCreateFlow saves the quantity as a Money object, not as a string,
                    // so it is read back with getSerializable instead of getMoney.
                    Money multiplier = (Money) getSerializable(dlgGetExtras, "MenuItemQuantity");

                    // With choices present, frenchMenuCreateFlow calls the service directly. No
                    // capacity and no pincode are passed on this path.
                    frenchMenuCreateFlow(orderId, menuItem, null, multiplier, items, null);
                    break;
                }

                case "DlgConfirmPartialPay":
                {
                    // With a guest count of 0, the split runs straight away with 0 persons.
                    // Otherwise the user picks how many guests go with the split-off part.
                    int persons = mWorkspace.order().data().numberOfPersons();
                    if (persons == 0) {
                        internalSplitOrder(0, true, dlgGetExtras);
                    } else {
                        getView().showNumberOfGuestsToMoveDialog("DlgPartialPayGuests", persons, dlgGetExtras);
                    }
                    break;
                }

                case "DlgPartialPayGuests":
                   {
                       Money calcMoney = getMoney(dlgGetExtras, "CalcMoney");
                       // The number of guests is entered on the money keypad and converted to an
                       // int before the split.
                       internalSplitOrder(ServicesUtils.toInt(calcMoney), true, dlgGetExtras);
                       break;
                   }

                case "DlgSetDiscount":
                {
                    // The list is saved by internalSetDiscount together with the chosen discount
                    // under SelDiscount.
                    List<OrderItemSelection> orderSel = (List<OrderItemSelection>) getSerializable(dlgGetExtras, "OrderSelection");
                    Money calcMoney = getMoney(dlgGetExtras, "CalcMoney");
                    boolean isPercent = getBoolean(dlgGetExtras, "CalcIsPercent");
                    Discount discount = getDiscount(dlgGetExtras, "SelDiscount");
                    // The entered amount replaces the discount's value, and the flag marks it as a
                    // percentage or a fixed amount.
                    if (isPercent) {
                        discount = discount.newBuilder().value(calcMoney, true).build();
                    } else {
                        discount = discount.newBuilder().value(calcMoney, false).build();
                    }
                    // A null pincode lets setDiscount ask for one when the discount type's
                    // permission is ASK_CODE.
                    setDiscount(orderSel, discount, null);
                    break;
                }

                case "DlgSelectDiscount":
                {
                    List<OrderItemSelection> orderSel = (List<OrderItemSelection>) getSerializable(dlgGetExtras, "OrderSelection");
                    Discount discount = getDiscount(dlgGetExtras, "SelDiscount");
                    // A discount picked from the list: editable ones open the value dialog next,
                    // the others are applied at once.
                    internalSetDiscount(orderSel, discount);
                    break;
                }

                case "DlgManagerDiscount":
                {
                    List<OrderItemSelection> orderSel = (List<OrderItemSelection>) getSerializable(dlgGetExtras, "OrderSelection");
                    Discount discount = (Discount) getSerializable(dlgGetExtras, "Discount");
                    String pincode = getString(dlgGetExtras, "CalcString");
                    // Second pass with the manager code, using the selection and discount saved by
                    // setDiscount.
                    setDiscount(orderSel, discount, pincode);
                    break;
                }

                case "DlgManagerDelItem":
                {
                    OrderItem oi = (OrderItem) getSerializable(dlgGetExtras, "SelOrderItem");
                    Money multiplier = getMoney(dlgGetExtras, "MenuItemQuantity");
                    boolean absolute = getBoolean(dlgGetExtras, "AbsoluteValue");
                    boolean deleteOrderItem = getBoolean(dlgGetExtras, "DeleteOrderItem");
                    String passcode = getString(dlgGetExtras, "CalcString");
                    // Calls changeOrderItemAmount again with the saved arguments. The non-null
                    // passcode skips its permission branch.
                    changeOrderItemAmount(oi, multiplier, absolute, deleteOrderItem, passcode);
                    break;
                }

                case "DlgManagerDelItems":
                {
                    Money multiplier = getMoney(dlgGetExtras, "MenuItemQuantity");
                    boolean absolute = getBoolean(dlgGetExtras, "AbsoluteValue");
                    String passcode = getString(dlgGetExtras, "CalcString");
                    // Calls changeOrderItemsAmount again. The non-null passcode sends the change
                    // directly.
                    changeOrderItemsAmount(multiplier, absolute, passcode);
                    break;
                }

                case "DlgPagerNumber":
                {
                    UUID orderId = (UUID) getSerializable(dlgGetExtras, "SelOrderId");
                    String calcString = getString(dlgGetExtras, "CalcString");
                    // NumberUtils.toInt gives 0 for a blank or non-numeric entry. Because 0 is not
                    // negative, setPagerNumber sends it instead of opening the dialog again.
                    int pagerNumber = NumberUtils.toInt(calcString);
                    setPagerNumber(orderId, pagerNumber);
                    break;
                }

                case "DlgChangeOrderItemAmount":
                {
                    Money inputValue = getMoney(dlgGetExtras, "CalcMoney");
                    // Zero and negative amounts are rejected. A positive amount is sent as the
                    // item's new absolute quantity.
                    if (ObjectUtils.compare(inputValue, Money.ZERO) <= 0) {
                        mView.showMessage(R.string.menu_msg_invalid_value);
                    } else {
                        OrderItem oi = (OrderItem) getSerializable(dlgGetExtras, "SelOrderItem");
                        String pincode = (String) getSerializable(dlgGetExtras, "Pincode");
                        // absolute is true and deleteOrderItem is false: the entered value becomes
                        // the quantity.
                        changeOrderItemAmount(oi, inputValue, true, false, pincode);
                    }
                    break;
                }

                case "DlgTakeNote":
                {
                    OrderItem oi = (OrderItem) getSerializable(dlgGetExtras, "SelOrderItem");
                    String note = getString(dlgGetExtras, "NoteText");
                    // A non-null note, even an empty one, is sent to the server instead of opening
                    // the dialog again.
                    setNote(oi, note);
                    break;
                }

                case "DlgEditOrderDesc":
                {
                    String description = getString(dlgGetExtras, "NoteText");
                    // A non-null description is sent under SetDescription, together with the
                    // original extras.
                    setOrderDescription(description, dlgGetExtras);
                    break;
                }

                case "DlgServiceLevel":
                {
                    OrderItem oi = (OrderItem) getSerializable(dlgGetExtras, "SelOrderItem");
                    UUID selectedLevel = (UUID) getSerializable(dlgGetExtras, "SelectedLevel");
                    // A non-null level sends changeServiceLevel instead of showing the dialog.
                    setServiceLevel(oi, selectedLevel);
                    break;
                }

                case "DlgConfirmReopenOrder":
                {
                    UUID orderId = (UUID) getSerializable(dlgGetExtras, "SelOrderId");
                    // askConfirm is false and the reason is empty, because the user just
                    // confirmed.
                    reopenClosedOrder(orderId, false, null, "");
                    break;
                }

                case "DlgManagerReopenOrder":
                {
                    UUID orderId = (UUID) getSerializable(dlgGetExtras, "SelOrderId");
                    String pincode = getString(dlgGetExtras, "CalcString");
                    String cancellationReason = getString(dlgGetExtras, "ReopenOrderReason");
                    // Second pass with the manager code, using the reason saved before the pincode
                    // dialog was opened.
                    reopenClosedOrder(orderId, false, pincode, cancellationReason);
                    break;
                }

                case "DlgOfflineWarning": {
                    PaymentMethod selectedPayMethod = (PaymentMethod) getSerializable(dlgGetExtras, "PaymentMethod");
                    Money inputValue = getMoney(dlgGetExtras, "InputToPay");
                    Money amountValue = getMoney(dlgGetExtras, "AmountToPay");
                    // updateOrder tells registerPayment whether payment on this order had already
                    // started.
                    boolean updateOrder = mWorkspace.order().data().isPaymentStarted();
                    boolean showCon = getBoolean(dlgGetExtras, "ShowConsolidated");
                    Money tipValue = getMoney(dlgGetExtras, "TIP");
                    boolean isProvisional = getBoolean(dlgGetExtras, "PROVISIONAL");

                    // The offline EFT payment is confirmed, so it is registered directly with the
                    // values the pay flow saved, under the PayOrder tag.
                    mActionFactory.get(PaymentAction.class).registerPayment(null, mWorkspace.orderId(), selectedPayMethod, null,
                            inputValue, amountValue, updateOrder, showCon, null, tipValue, isProvisional).setTag("PayOrder").setExtras(dlgGetExtras).execAsync();
                    break;
                }

                // Retries a request the server denied. onResponseErrorEvent saved the failed
                // request and its tag. The request is resent with the entered code, and
                // RetriesCount is raised, so a second denial shows a message instead of another
                // pincode dialog.
                case "DlgPincode403": {
                    String pincode = getString(dlgGetExtras, "CalcString");
                    String actionTag = StringUtils.defaultString(dlgGetExtras.getString("SelActionTag"));
                    RequestWrapper requestWrapper = (RequestWrapper)getSerializable(dlgGetExtras, "Request");

                    // Both values are written by onResponseErrorEvent. Without them the request
                    // cannot be sent again, so only a message is shown.
                    if (StringUtils.isEmpty(actionTag)) {
                        mView.showMessage("Cannot retry the action because it's tag is missed");
                        break;
                    }

                    if (requestWrapper == null) {
                        mView.showMessage("Cannot retry the action because the request is missed");
                        break;
                    }

                    int retriesCount = dlgGetExtras.getInt("RetriesCount");
                    // Goes from 0 to 1 on the first retry. onResponseErrorEvent only opens this
                    // dialog while the count is 0.
                    dlgGetExtras.putInt("RetriesCount", retriesCount + 1);
                    // Later steps that read Pincode from the extras, such as the EFT retry, get
                    // the code that was entered.
                    dlgGetExtras.putString("Pincode", pincode);

                    // The retry call is chosen by the original tag, and the tag is set again. The
                    // result event therefore reaches the same handler the first attempt would have
                    // reached.
                    switch (actionTag) {
                       case "SplitToPay":
                       case "MoveOrder":
                       case "PartialMoveOrder":
                            // Expects Request object that Moves OR splits to pay
                            mActionFactory.get(OrderAction.class).moveOrder(requestWrapper.request(), pincode)
                                    .setTag(actionTag).setExtras(dlgGetExtras).execAsync();
                            break;

                        case "RemoveLastItem":
                            // Expects Request object that deletes the last ordered item
                            mActionFactory.get(OrderAction.class).deleteLastOrderedItem(requestWrapper.request(), pincode)
                                    .setTag(actionTag).setExtras(dlgGetExtras).execAsync();
                            break;

                        case "ChangeStockItem":
                        case "DisablePrintTicket":
                        case "PrintReport":
                        case "PrintStock":
                            // Expects Request object that performs one of the 'void' actions
                            mActionFactory.get(OrderAction.class).retryVoidRequest(requestWrapper.request(), pincode)
                                    .setTag(actionTag).setExtras(dlgGetExtras).execAsync();
                            break;

                        case "MainDlgManagerUnexpectedPayments":
                        case "MainDlgManagerSalesChannels":
                        case "CheckPermissionByCode":
                            // Expects Request object that performs various permissions check
                            mActionFactory.get(OrderAction.class).retryPermissionCheck(requestWrapper.request(), pincode)
                                    .setTag(actionTag).setExtras(dlgGetExtras).execAsync();
                            break;

                        case "ActionGetActiveShifts":
                            // Expects Request object that retrieves shifts
                            mActionFactory.get(OrderAction.class).retryGetActiveShifts(requestWrapper.request(), pincode)
                                    .setTag(actionTag).setExtras(dlgGetExtras).execAsync();
                            break;

                        case "PayOrder":
                            PaymentMethod paymentMethod = (PaymentMethod)dlgGetExtras.getSerializable("PaymentMethod");

                            // Online EFT payments go back through the EFT dialog in RETRY mode
                            // with the wrapped request. Other payment methods fall through to the
                            // generic retry below.
                            if (paymentMethod != null && paymentMethod.isOnlineEFT()) {
                                // Online EFT support
                                dlgGetExtras.putSerializable("RequestWrapper", requestWrapper);
                                dlgGetExtras.putSerializable("EFTFunction", EFTPaymentDialog.EFTFunctions.RETRY);
                                getView().showEFTPaymentDialog("DlgEFTPayment", mWorkspace.orderId(), dlgGetExtras);
                                break;
                            }
                            // no break: other payments are retried as a generic order data request

                        default:
                            // Expects result of OrderData request with RequestWrapper object
                            mActionFactory.get(OrderAction.class).retryOrderDataRequest(requestWrapper.request(), pincode)
                                    .setTag(actionTag).setExtras(dlgGetExtras).execAsync();
                            break;
                    }
                    break;
                }

                case "DlgPriceLevel": {
                    PriceLevel priceLevel = (PriceLevel) getSerializable(dlgGetExtras, "selPricelevel");
                    String pincode = getString(dlgGetExtras, "Pincode");
                    // The list argument is null. That is safe because a non-null price level skips
                    // the list branch in setPriceLevel.
                    setPriceLevel(null, priceLevel, pincode);
                    break;
                }

                case "DlgManagerPriceLevel": {
                    PriceLevel priceLevel = (PriceLevel) getSerializable(dlgGetExtras, "SelPriceLevel");
                    String pincode = getString(dlgGetExtras, "CalcString");
                    // Second pass with the manager code. The non-null pincode sends setPriceLevel.
                    setPriceLevel(null, priceLevel, pincode);
                    break;
                }

                case "DlgManagerEditStock": {
                    String pincode = getString(dlgGetExtras, "CalcString");
                    MenuItem mi = (MenuItem) getSerializable(dlgGetExtras, "MenuItem");
                    int stockValue = getInt(dlgGetExtras, "StockValue");
                    boolean dailyReset = getBoolean(dlgGetExtras, "CalcIsDailyReset");
                    // Calls editStock again. The non-blank pincode clears loginRequired.
                    editStock(mi, stockValue, dailyReset, pincode);
                    break;
                }

                case "DlgSelReport":
                {
                    PrintableReport selectedItem = (PrintableReport) getSerializable(dlgGetExtras, "SelectDialogSelItem");
                    if (selectedItem != null) {
                        // Reports that need a manager code go through the pincode dialog with the
                        // same extras, so the selected report is still under SelectDialogSelItem
                        // when DlgManagerPrintReport comes back.
                        if (selectedItem.needManagerCode()) {
                            getView().showPincodeDialog("DlgManagerPrintReport", dlgGetExtras);
                        } else {
                            printReport(selectedItem, null);
                        }
                    }
                    break;
                }

                case "DlgManagerPrintReport":
                {
                    PrintableReport report = (PrintableReport) getSerializable(dlgGetExtras, "SelectDialogSelItem");
                    String pincode = getString(dlgGetExtras, "CalcString");
                    // The report and the code are sent; PrintReport has no result handler of its
                    // own in this class.
                    printReport(report, pincode);
                    break;
                }

                case "DlgManagerPrintStock": {
                    String pincode = getString(dlgGetExtras, "CalcString");
                    // A non-blank code makes printStock send the print.
                    printStock(pincode);
                    break;
                }

                case "DlgSubSelectCount":
                {
                    // The count dialog for an item whose quantity is not one. selectItem with a
                    // Money selects that many units, and an invalid count throws
                    // IllegalArgumentException, whose message is shown.
                    SelectableOrderData selectedOrder = mWorkspace.order();
                    if (selectedOrder != null) {
                        OrderItem item = (OrderItem) getSerializable(dlgGetExtras, "SelOrderItem");
                        // -1 means the position was not saved, so nothing is selected.
                        int position = dlgGetExtras.getInt("SelOrderItemPosition", -1);

                        Money multiplier = getMoney(dlgGetExtras, "CalcMoney");
                        // UpdateUI was saved by toggleOrderItemSelectionAt. True redraws only the
                        // affected row; false reports OrderSelChanged so the subclass can react.
                        boolean isOrderChanged = getBoolean(dlgGetExtras, "UpdateUI");

                        if (position != -1) {
                            try {
                                selectedOrder.selectItem(position, multiplier);

                                if (isOrderChanged)
                                    getView().updateOrderItemSelection(mWorkspace, position, item, multiplier);
                                else {
                                    onWorkspaceActionDone("OrderSelChanged", dlgGetExtras);
                                }

                            } catch (IllegalArgumentException ia) {
                                getView().showMessage(ia.getMessage());
                            }
                        }
                    }
                    break;
                }

                case "DlgFindRelationRoom":
                {
                    PaymentMethod selectedPayMethod = (PaymentMethod) getSerializable(dlgGetExtras, "PaymentMethod");
                    AreaItem useArea = (AreaItem) getSerializable(dlgGetExtras, "SelArea");
                    UUID orderId = (UUID) getSerializable(dlgGetExtras, "SelOrderId");
                    Money inputValue = getMoney(dlgGetExtras, "InputToPay");
                    Money amountValue = getMoney(dlgGetExtras, "AmountToPay");
                    String relationCode = getString(dlgGetExtras, "RelationString");
                    Money tipValue = getMoney(dlgGetExtras, "TIP");
                    boolean isProvisional = getBoolean(dlgGetExtras, "PROVISIONAL");

                    // Room payment after a relation was found. It runs with commitBefore on, no
                    // confirm and no consolidated view. When the entered code differs from the
                    // order's current relation, internalPaySelectedOrder skips the relation search
                    // and opens the EFT dialog for the room.
                    internalPaySelectedOrder(useArea, orderId, inputValue, amountValue, selectedPayMethod, true, false, false,
                            relationCode, tipValue, isProvisional);
                    break;
                }

                case "DlgConfirmReloadMenu": {
                    // The reload depends on the menu layout setting; see refreshMenu.
                    refreshMenu(mWorkspace.area().menuId());
                    break;
                }

                // Only the first chosen area is used. The pincode is present only if moveOrder
                // asked for one earlier.
                case "DlgSelAreaToMove": {
                    List<AreaItem> selArea = (List<AreaItem>) getSerializable(dlgGetExtras, "SelectedFacilities");
                    String pincode = null;
                    if (dlgGetExtras.containsKey("Pincode")) {
                        pincode = getString(dlgGetExtras, "Pincode");
                    }

                    if (selArea != null && selArea.size() > 0) {
                        AreaItem targetArea = selArea.get(0);

                        final SelectableOrderData selectableOrder = mWorkspace.order();
                        if (selectableOrder != null) {
                            int persons = selectableOrder.data().numberOfPersons();

                            // For example, 4 guests with 2 of 5 items selected asks how many
                            // guests move. One guest, no selection or all items selected moves
                            // directly with all the guests.
                            if (persons >= 2 && selectableOrder.isAnySelected() && !selectableOrder.isAllSelected()) {
                                dlgGetExtras.putSerializable("TargetArea", targetArea);
                                getView().showNumberOfGuestsToMoveDialog("DlgPartialMoveGuests", persons, dlgGetExtras);
                            } else {
                                AreaItem srcArea = (AreaItem) getSerializable(dlgGetExtras, "SelArea");
                                UUID orderId = (UUID) getSerializable(dlgGetExtras, "SelOrderId");
                                // persons is the order's full guest count.
                                moveOrder(srcArea, orderId, targetArea, persons, pincode);
                            }
                        } else {
                            AreaItem srcArea = (AreaItem) getSerializable(dlgGetExtras, "SelArea");
                            UUID orderId = (UUID) getSerializable(dlgGetExtras, "SelOrderId");
                            // Without an order in the workspace, the guest count sent is 0.
                            moveOrder(srcArea, orderId, targetArea, 0, pincode);
                        }
                    }
                    break;
                }

                case "DlgSelAreaToPay": {
                    List<AreaItem> selArea = (List<AreaItem>) getSerializable(dlgGetExtras, "SelectedFacilities");
                    if (selArea != null && selArea.size() > 0) {
                        // Room payment: the area id passed to registerPayment is the chosen room's
                        // id, not the order's area.
                        UUID areaId = selArea.get(0).id();
                        UUID orderId = mWorkspace.orderId();
                        PaymentMethod selectedPayMethod = (PaymentMethod) getSerializable(dlgGetExtras, "PaymentMethod");
                        Money inputValue = getMoney(dlgGetExtras, "InputToPay");
                        Money amountValue = getMoney(dlgGetExtras, "AmountToPay");
                        boolean updateOrder = mWorkspace.order().data().isPaymentStarted();
                        boolean showCon = getBoolean(dlgGetExtras, "ShowConsolidated");
                        Money tipValue = getMoney(dlgGetExtras, "TIP");
                        boolean isProvisional = getBoolean(dlgGetExtras, "PROVISIONAL");

                        mActionFactory.get(PaymentAction.class).registerPayment(areaId, orderId, selectedPayMethod, null,
                                inputValue, amountValue, updateOrder, showCon, null, tipValue, isProvisional).setTag("PayOrder").setExtras(dlgGetExtras).execAsync();
                    }
                    break;
                }

                case "DlgNewOrderGuests":
                {
                    AreaItem selectedArea = (AreaItem) getSerializable(dlgGetExtras, "SelArea");
                    Money guests = getMoney(dlgGetExtras, "CalcMoney");
                    // A guest count of zero or more starts the order; a negative count would
                    // reopen the dialog.
                    newOrder(selectedArea, ServicesUtils.toInt(guests), dlgGetExtras);
                    break;
                }

                case "DlgNumberOfGuests":
                {
                    UUID orderId = (UUID) getSerializable(dlgGetExtras, "SelOrderId");
                    Money guests = getMoney(dlgGetExtras, "CalcMoney");
                    // A guest count of zero or more is sent; the NumberOfGuests result goes
                    // through the default handler.
                    setGuestsNumber(orderId, ServicesUtils.toInt(guests), dlgGetExtras);
                    break;
                }

                case "DlgSelAreaToMerge":
                {
                    AreaItem targetArea = (AreaItem) getSerializable(dlgGetExtras, "TargetArea");
                    List<AreaItem> selAreas = (List<AreaItem>) getSerializable(dlgGetExtras, "SelectedFacilities");

                    // The selected areas are merged into the target; the MergeOrder result moves
                    // the workspace to the target.
                    mergeOrders(targetArea, selAreas);
                    break;
                }

                case "DlgConfirmMerge": {
                    AreaItem targetArea = (AreaItem) getSerializable(dlgGetExtras, "TargetArea");
                    // A confirmed merge after a move onto an occupied area: the target area alone
                    // is passed as the list to merge.
                    List<AreaItem> selAreas = new ArrayList<>(1);
                    selAreas.add(targetArea);
                    mergeOrders(targetArea, selAreas);
                    break;
                }

                case "DlgSelAreaFromList":
                {
                    AreaItem selectedArea = (AreaItem)getSerializable(dlgGetExtras, "SelectDialogSelItem");
                    // A null number and list with a chosen area opens that table directly, unless
                    // the current order must be committed first.
                    findTableByNumber(null, null, selectedArea);
                    break;
                }

                case "DlgFindRelation":
                {
                    UUID orderId = (UUID) getSerializable(dlgGetExtras, "SelOrderId");
                    String relationId = getString(dlgGetExtras, "RelationString");
                    // The SetRelation result reloads the order and continues the payment with the
                    // values saved in these extras.
                    mActionFactory.get(OrderAction.class).setRelation(orderId, relationId)
                            .setExtras(dlgGetExtras).setTag("SetRelation").execAsync();
                    break;
                }

                case "DlgManagerMoveOrder":
                {
                    AreaItem srcArea = (AreaItem) getSerializable(dlgGetExtras, "SelArea");
                    UUID orderId = (UUID) getSerializable(dlgGetExtras, "SelOrderId");
                    AreaItem targetArea = (AreaItem) getSerializable(dlgGetExtras, "TargetArea");
                    int numberOfPersons = getInt(dlgGetExtras, "NumberOfPerson");
                    String pincode = getString(dlgGetExtras, "CalcString");

                    moveOrder(srcArea, orderId, targetArea, numberOfPersons, pincode);
                    break;
                }

                case "DlgClearAllNotifications": {
                    // Notification handling applies only to sessions on one particular server id.
                    // Other sessions ignore these results.
                    if (mWorkspace.session().serverId() == Session.ServerId.Winsale) {
                        mWorkspace.updateBuilder()
                                .clearNotifications()
                                .update();
                        // The badge count follows the list kept in the workspace.
                        getView().updateMessagesBadge(mWorkspace);
                    }
                    break;
                }

                case "DlgRemoveNotification": {
                    if (mWorkspace.session().serverId() == Session.ServerId.Winsale) {
                        ServerNotification notification = (ServerNotification) getSerializable(dlgGetExtras, "EXTRA_MESSAGE");
                        mWorkspace.updateBuilder()
                                .removeNotification(notification)
                                .update();
                        getView().updateMessagesBadge(mWorkspace);
                    }
                    break;
                }

                case "DlgNotificationAction": {
                    if (mWorkspace.session().serverId() == Session.ServerId.Winsale) {
                        getString(dlgGetExtras, "EXTRA_MESSAGE_ACTION_ID");
                    }
                    break;
                }

                case "DlgManagerMoveSearchOrder":
                {
                    AreaItem srcArea = (AreaItem) getSerializable(dlgGetExtras, "SelArea");
                    UUID orderId = (UUID) getSerializable(dlgGetExtras, "SelOrderId");
                    AreaItem targetArea = (AreaItem) getSerializable(dlgGetExtras, "TargetArea");
                    String pincode = getString(dlgGetExtras, "CalcString");

                    // The entered code passes the MOVE_ORDER check in moveSearchScreenOrder.
                    moveSearchScreenOrder(srcArea, orderId, targetArea, pincode);
                    break;
                }

                case "DlgSelAreaMoveSearch":
                {
                    List<AreaItem> selArea = (List<AreaItem>) getSerializable(dlgGetExtras, "SelectedFacilities");

                    // Only the first chosen area is used. The pincode is present if the user
                    // already entered one before the area picker opened.
                    if (selArea != null && selArea.size() > 0) {
                        AreaItem targetArea = selArea.get(0);

                        AreaItem srcArea = (AreaItem) getSerializable(dlgGetExtras, "SelArea");
                        UUID orderId = (UUID) getSerializable(dlgGetExtras, "SelOrderId");
                        String pincode = null;
                        if (dlgGetExtras.containsKey("Pincode")) {
                            pincode = getString(dlgGetExtras, "Pincode");
                        }

                        moveSearchScreenOrder(srcArea, orderId, targetArea, pincode);
                    }
                    break;
                }

                case "DlgPartialMoveGuests":
                {
                    Money calcMoney = getMoney(dlgGetExtras, "CalcMoney");

                    AreaItem srcArea = (AreaItem) getSerializable(dlgGetExtras, "SelArea");
                    UUID orderId = (UUID) getSerializable(dlgGetExtras, "SelOrderId");
                    AreaItem targetArea = (AreaItem) getSerializable(dlgGetExtras, "TargetArea");

                    // No pincode is given here. moveOrder checks MOVE_ORDER again and can still
                    // ask for one.
                    moveOrder(srcArea, orderId, targetArea, ServicesUtils.toInt(calcMoney), null);
                    break;
                }

                case "DlgManagerOpenCashDrawer": {
                    String pincode = getString(dlgGetExtras, "CalcString");
                    // A non-null code passes the ASK_CODE check in openCashDrawer.
                    openCashDrawer(pincode);
                    break;
                }

                case "DlgWebLinks": {
                    WebLink link = (WebLink) getSerializable(dlgGetExtras, "SelectDialogSelItem");
                    if (link != null) {
                        // The link's title and URL are shown in the web view screen.
                        mNavController.goToWebViewScreen(mWorkspace, link.getTitle(), link.getUrl());
                    }
                    break;
                }

                case "DlgBalanceMethod": {
                    CardBalanceMethod method = (CardBalanceMethod) getSerializable(dlgGetExtras, "SelectDialogSelItem");
                    // The chosen card balance method goes straight to the balance dialog.
                    getView().showCurrentBalanceDialog("DlgCurrentBalance", method, null);
                    break;
                }

                case "DlgExtraCalculate": {
                    UUID orderId = (UUID) getSerializable(dlgGetExtras, "SelOrderId");
                    AreaItem useArea = (AreaItem) getSerializable(dlgGetExtras, "SelArea");
                    Money inputValue = getMoney(dlgGetExtras, "InputToPay");
                    // The calculator result becomes the amount to pay. The relation is read from
                    // the RelationId key written by internalPaySelectedOrder.
                    Money amountValue = getMoney(dlgGetExtras, "CALC_DIALOG_EXTRA_AMOUNT_RESULT");
                    String relationCode = getString(dlgGetExtras, "RelationId");
                    Money tipValue = getMoney(dlgGetExtras, "TIP");
                    boolean isProvisional = getBoolean(dlgGetExtras, "PROVISIONAL");
                    PaymentMethod method = (PaymentMethod) getSerializable(dlgGetExtras, "PaymentMethod");

                    // The method is rebuilt with the calculator turned off, so
                    // internalPaySelectedOrder does not open the calculator again for the same
                    // payment.
                    method = method.newBuilder().showCalculatorDialog(false).build();
                    internalPaySelectedOrder(useArea, orderId, inputValue, amountValue, method,
                            true, false, false, relationCode, tipValue, isProvisional);
                    break;
                }

                default:
                    // An unmatched tag shows its name as a message, which makes a missing case
                    // visible.
                    mView.showMessage("Unknown DialogResult tag '" + dialogTag + "'");
                    break;
            }
        } else if (resultCode == DialogInterface.BUTTON_NEGATIVE) {
            switch (dialogTag) {
                case "DlgConfirmMerge": {
                    OrderData orderData = (OrderData)getSerializable(dlgGetExtras, "OrderData");
                    // The merge was declined. The move already took place on the server, so it is
                    // finished as a full move using the order data saved with the question.
                    finalizeMoveOrder("MoveOrder", orderData, dlgGetExtras);
                    break;
                }

                case "DlgEditOrderDesc":
                    // A cancelled description edit still ends the SetDescription step, so the
                    // subclass can continue its flow.
                    onWorkspaceActionDone("SetDescription", dlgGetExtras);
                    break;

                case "DlgNewOrderGuests":
                case "DlgNumberOfGuests":
                {
                    // In modes 2 and 3, a cancelled guest count still starts the order. The area's
                    // sub-location count is used as the number of guests.
                    int useMode = mWorkspace.mode();
                    if (useMode == 2 || useMode == 3) {
                        newOrder(mWorkspace.area(), mWorkspace.area().subLocations(), dlgGetExtras);
                    }
                    break;
                }
                case "DlgPincode403":
                    // A cancelled pincode dialog for a payment releases the payment guard. Only
                    // the payment flow writes PROVISIONAL into the extras.
                    if (dlgGetExtras != null && dlgGetExtras.containsKey("PROVISIONAL")) {
                        paymentStarted = false;
                    }
                    break;

                case "DlgConfirmReopenOrder":
                case "DlgManagerReopenOrder":
                {
                    // A declined reopen returns the user according to the mode. In modes 1 and 3
                    // the auto-logout setting chooses between logging out and ending with
                    // CancelOrder. In mode 2 a new order with no guests starts on the current
                    // area.
                    int useMode = mWorkspace.mode();
                    if (useMode == 1 || useMode == 3) {
                        switch(shouldAutoLogout()) {

                            case 0:
                                mNavController.logout(true, null);
                                break;

                            case 1:
                                mNavController.startDelayedLogout(null);
                                // proceed with returning to the tables overview.

                            case 2:
                                onWorkspaceActionDone("CancelOrder", null);
                                break;
                        }
                    } else if (useMode == 2) {
                        newOrder(mWorkspace.area(), 0, dlgGetExtras);
                    }
                    break;
                }

                case "DlgFindRelation":
                {
                    // Declining the relation search clears the order's relation by sending an
                    // empty id.
                    mActionFactory.get(OrderAction.class).setRelation(mWorkspace.orderId(), "").execAsync();
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Handles single taps on actions that don't relate to the
     * currently selected order.
     */
    @Override
    public boolean onActionClick(int menuId, int position, int tap, Object tag) {
        // Only tap 1 is handled. Any other tap returns false so the caller can handle it.
        if (tap != OnActionClickListener.SHORT_TAP) {
            return false;
        }
        // Navigation entries return true. The messages and table search entries return false, so
        // the caller may also handle them.
        switch (menuId) {
            case R.id.action_go_back:
            case R.id.action_system_back:
                // In mode 3, a closed order that is being shown is removed from the workspace and
                // the screen is redrawn before going back.
                if (mWorkspace.mode() == 3
                        && mWorkspace.has(Workspace.WorkspaceFlag.SHOW_CLOSED_ORDER)) {
                    mWorkspace.updateBuilder().clearOrder()
                            .set(Workspace.WorkspaceFlag.SHOW_CLOSED_ORDER, false)
                            .update();
                    getView().updateUI(mWorkspace);
                }
                goBack();
                return true;
            case R.id.menu_app_customer_accounts:
            case R.id.menu_app_goto_area:
            case R.id.menu_app_order_search:
            case R.id.menu_app_sales_channels:
            case R.id.menu_app_shift_management:
            case R.id.menu_app_logoff:
            case R.id.menu_app_settings:
            case R.id.menu_app_stock_editor:
            case R.id.menu_app_unexpected_payments:
                // A Bundle tag is passed on as navigation extras; any other tag type is dropped.
                goOut(menuId, (tag instanceof Bundle ? (Bundle) tag : null));
                return true;
            case R.id.menu_app_external_weblinks:
                getView().showWeblinkDialog("DlgWebLinks", mWorkspace.session().webLinks());
                return true;
            case R.id.menu_app_reopen_order:
                // No order id, with confirmation. reopenClosedOrder either refuses, cancels the
                // current order first, or shows the closed-order chooser.
                reopenClosedOrder(null, true, null, "");
                return true;
            case R.id.menu_app_reprint_order:
                // NONE_ID lets the reprint flow ask which order to print, with printer choice
                // turned on.
                reprintClosedOrderFlow(ServicesUtils.NONE_ID, true, true);
                return true;
            case R.id.menu_app_reopen_reprint_order:
                chooseClosedOrder();
                return true;
            case R.id.menu_app_messages:
                List<ServerNotification> notifications = mWorkspace.serverNotifications();
                if (notifications != null) {
                    getView().showNotificationsDialog("NotificationsDialog", notifications);
                }
                // Returns false even after the dialog is shown.
                return false;
            case R.id.navigation_table_search_button:
                // For the search button, the tag carries the typed table number.
                findTableByNumber((String) tag, null, null);
                return false;
            case R.id.menu_app_disable_print_ticket:
                boolean isPrintDisable = getWorkspace().session().isDisablePrintTicket();
                // Flips the current session setting. The DisablePrintTicket result stores the new
                // value and updates the checkbox.
                disablePrintTicket(!isPrintDisable);
                return true;
            case R.id.menu_app_tutorials_link:
                // The tutorials page opens in the web view only after a positive answer. The
                // subscription is in composite, so a pause drops it.
                MaybeConsumers.subscribeAutoDispose(
                        getView().showTutorialsRxDialog(
                                getView().getString(R.string.tutorials_dialog_title))
                                .filter(choice -> choice == RxDialogChoice.POSITIVE),
                        composite,
                        choice -> mNavController.goToWebViewScreen(
                                mWorkspace,
                                getView().getString(R.string.tutorials_dialog_title),
                                "https://tutorials.example/?utm_medium=frontoffice&utm_source=cta&utm_campaign=url&utm_content=tutorials&utm_term=44414"
                        ));
                return true;
            default:
                return false;
        }
    }

    /**
     * Handles taps while a closed order is displayed: going back leaves the
     * closed order, other actions start a new order and keep the tap in its extras.
     */
    public boolean handleActionClickShowClosedOrder(int menuId, int position, int action, Object tag) {
        // Only short taps are handled; other taps return false.
        if (action != OnActionClickListener.SHORT_TAP) {
            return false;
        }
        switch (menuId) {
            case R.id.action_go_back:
            case R.id.action_system_back:
                // Only in mode 3 does going back leave the closed order. The method returns false
                // in every case.
                if (mWorkspace.mode() == 3) {
                    mWorkspace.updateBuilder().clearOrder()
                            .set(Workspace.WorkspaceFlag.SHOW_CLOSED_ORDER, false)
                            .update();
                    goBack();
                }
                return false;
            case R.id.action_menu_item:
            case R.id.action_pick_ean_select_result:
            case R.id.action_pick_t9_search_result:
            case R.id.action_print_order:
            case R.id.appbar_take_away_id:
            case R.id.menu_app_reopen_reprint_order:
            case R.id.menu_cash_actions:
            case R.id.menu_check_balance:
            case R.id.menu_collect_recycling_containers:
            case R.id.menu_link_customer:
            case R.id.menu_menu_description:
            case R.id.menu_open_cash_drawer:
            case R.id.menu_order_print:
            case R.id.menu_parked_list:
            case R.id.menu_scan_code:
            case R.id.menu_select_table:
                // The tap is saved in extras so handleOnClickAfterCreateNewOrder can replay it
                // once the new order exists. SparseArray tags and Serializable tags are stored
                // under different keys.
                Bundle extras = new Bundle();
                extras.putInt("ClickNewItemMenuId", menuId);
                extras.putInt("ClickNewItemMenuTap", action);
                extras.putInt("ClickNewItemMenuPosition", position);
                if (tag instanceof SparseArray) {
                    extras.putSparseParcelableArray(
                            "ClickNewItemMenuTag", (SparseArray) tag);
                } else if ((tag instanceof Serializable)) {
                    extras.putSerializable(
                            "ClickNewItemSearchResultItem", (Serializable) tag);
                }
                // Only in modes 2 and 3 does the closed order give way to a new order on the same
                // area. With sub-locations, -1 opens the guest count dialog first.
                if (mWorkspace.has(Workspace.WorkspaceFlag.SHOW_CLOSED_ORDER)) {
                    int mode = mWorkspace.mode();
                    if (mode == 2
                            || mode == 3) {
                        mWorkspace.updateBuilder()
                                .set(Workspace.WorkspaceFlag.SHOW_CLOSED_ORDER, false)
                                .update();
                        newOrder(mWorkspace.area(),
                                mWorkspace.area().subLocations() > 0 ? -1 : 0,
                                extras);
                    }
                }
                // Returns true for every listed id, even when no new order was started.
                return true;
            default:
                return false;
        }
    }

    /**
     * Replays a tap saved by handleActionClickShowClosedOrder once the new order exists. Missing
     * keys read as 0, so a Bundle without a saved tap replays nothing.
     */
    public void handleOnClickAfterCreateNewOrder(Bundle extras) {
        if (extras != null) {
            int menuId = extras.getInt("ClickNewItemMenuId");
            int action = extras.getInt("ClickNewItemMenuTap");
            int position = extras.getInt("ClickNewItemMenuPosition");
            // The SparseArray tag takes priority; the Serializable search result is used only when
            // there is no SparseArray.
            Object tag = extras.getSparseParcelableArray("ClickNewItemMenuTag");
            if (tag == null) {
                tag = extras.getSerializable("ClickNewItemSearchResultItem");
            }
            // Both the menu id and the tap must be positive for the tap to be replayed through
            // onActionClick.
            if (menuId > 0 && action > 0) {
                onActionClick(menuId, position, action, tag);
            }
            // A search result event saved in the extras is posted again, so its handlers run
            // against the new order.
            MenuSearchResultsEvent menuSearchResultEvent = (MenuSearchResultsEvent) extras.
                    getSerializable("ClickNewItemSearchResultEvent");
            if (menuSearchResultEvent != null) {
                mEventBus.post(menuSearchResultEvent);
            }
        }
    }

    /**
     * Does nothing by default; sub-classes may override it.
     */
    public void onWorkspaceActionDone(String actionTag, Bundle extras) {
    }

    /**
     * False while a dialog or a relation dialog flow is active.
     */
    public boolean listeningScanEvents() {
        return !ignoreScanEvents;
    }


    /**
     * Asks for confirmation first. Because the action id is system back, the CancelCashAction
     * result clears the order and reports the tag.
     */
    public void cancelCashAction() {
        SelectableOrderData selectedOrder = mWorkspace.order();
        if (selectedOrder != null) {
            internalCancelCashAction(true, R.id.action_system_back, null);
        }
    }

    /**
     * Changes one item's quantity, either by a relative step or to an absolute value. There are
     * three paths. A pincode dialog opens when the item is no longer new, the user may not delete,
     * and no code was given. The amount dialog opens when value equals the sentinel
     * MoneyFactory.fromUnits(Integer.MAX_VALUE, 2). Otherwise the change is sent.
     */
    public void changeOrderItemAmount(OrderItem orderItem, Money value, boolean absolute,
                                      boolean deleteOrderItem, String pincode) {

        // a relative increase is always allowed
        boolean canDeleteNewOrderItem = mWorkspace.session().permission
                (Session.Permission.DELETE_ORDER_POSITION) == Session.PermissionValue.YES ||
                !absolute && ObjectUtils.compare(value, Money.ZERO) > 0;

        // NEW items can always be changed; only older items need the pincode.
        if ((!orderItem.hasStatus(OrderStatus.NEW)) && !canDeleteNewOrderItem && pincode == null) {
            Bundle extras = new Bundle(5);
            extras.putSerializable("SelOrderItem", orderItem);
            // The quantity is saved as a string and read back with getMoney in onDialogResult.
            extras.putString("MenuItemQuantity", value.toString());
            extras.putBoolean("AbsoluteValue", absolute);
            extras.putBoolean("DeleteOrderItem", deleteOrderItem);
            getView().showPincodeDialog("DlgManagerDelItem", extras);
        } else if (ObjectUtils.compare(value, MoneyFactory.fromUnits(Integer.MAX_VALUE, 2)) == 0) {
            Bundle extras = new Bundle(4);
            extras.putSerializable("SelOrderItem", orderItem);
            // The pincode, which may be null, is carried through the amount dialog and passed to
            // the next call.
            extras.putString("Pincode", pincode);

            getView().showChangeOrderItemAmountDialog(
                    "DlgChangeOrderItemAmount",
                    orderItem,
                    extras
            );
        } else {
            List<OrderItemSelection> selection = new ArrayList<>(1);
            // The selection covers one unit for a relative change when the item's quantity differs
            // from value, and the whole quantity otherwise. For example, with quantity 3 and a
            // relative -1 the selection is 1. With an absolute 5 it is 3.
            boolean exactQuantity = orderItem.quantity().compareTo(value) == 0;
            selection.add(new OrderItemSelection(orderItem, !absolute && !exactQuantity ?
                    Money.ONE : orderItem.quantity()));

            // Confirmed items use the OrderMenuItem tag, whose handler also scrolls the list to
            // the bottom. Other items use ChangeOrderItem, which goes through the default update.
            String actionTag = orderItem.hasStatus(OrderStatus.CONFIRMED) ?
                    "OrderMenuItem" :
                    "ChangeOrderItem";
            changeOrderItemFlow(
                    actionTag, mWorkspace.orderId(), selection, value, absolute,
                    // a cancellation reason may only be asked for confirmed items being deleted
                    orderItem.hasStatus(OrderStatus.CONFIRMED) && deleteOrderItem,
                    pincode);
        }
    }

    /**
     * Applies value to every selected item. Positive values are sent at once. A zero or negative
     * value with a pincode is sent as well. Without a pincode it is sent when the user may delete
     * or no confirmed item is selected; otherwise a pincode is asked for.
     */
    public void changeOrderItemsAmount(Money value, boolean absolute, String pincode) {
        SelectableOrderData order = mWorkspace.order();
        if (order != null) {
            UUID orderId = mWorkspace.orderId();
            List<OrderItemSelection> selection = order.selection();
            // Confirmed items in the selection decide both the tag and whether a cancellation
            // reason may be asked for.
            boolean anyConfirmed = order.selectionHasConfirmedItems();

            if (ObjectUtils.compare(value, Money.ZERO) > 0) {
                String actionTag = anyConfirmed ?
                        "OrderMenuItem" :
                        "ChangeOrderItem";
                // Positive changes are sent without a cancellation reason.
                mActionFactory.get(OrderAction.class).changeItemsAmount(
                        orderId, selection, value, absolute, pincode, null
                ).setTag(actionTag).execAsync();
            } else if (pincode == null) {
                boolean canDeleteSelectedItems = mWorkspace.session().permission
                        (Session.Permission.DELETE_ORDER_POSITION) == Session.PermissionValue.YES ||
                        !absolute && ObjectUtils.compare(value, Money.ZERO) > 0;
                // Deletion rights, or a selection with only unconfirmed items, let the change go
                // ahead.
                if (canDeleteSelectedItems || !anyConfirmed) {
                    changeOrderItemFlow("ChangeOrderItem", orderId,
                            selection, value, absolute, anyConfirmed, null);
                } else if (order.selectionSize() > 0) {
                    Bundle extras = new Bundle(4);
                    extras.putString("MenuItemQuantity", value.toString());
                    extras.putBoolean("AbsoluteValue", absolute);
                    getView().showPincodeDialog(
                            "DlgManagerDelItems", extras);
                }
            }
            else
                changeOrderItemFlow("ChangeOrderItem", orderId,
                        selection, value, absolute, anyConfirmed, pincode);
        }
    }

    /**
     * Asks for a cancellation reason only when confirmed items are affected and the session has
     * cancellation reasons enabled; otherwise the change is sent at once without a reason.
     */
    private void changeOrderItemFlow(final String actionTag,
                                     final UUID orderId, List<OrderItemSelection> selection,
                                     Money value, boolean absolute, boolean anyConfirmed,
                                     String pincode) {
        boolean ask = anyConfirmed && mWorkspace.session().orderItemCancellationReasonEnabled();
        if (ask) {
            openOrderItemCancellationDialog(actionTag, orderId, selection, value, absolute,
                    pincode);
        } else {
            changeOrderItem(actionTag, orderId, selection,
                    value, absolute, pincode, null);
        }
    }

    /**
     * Sends the change with its tag. A denial comes back as an error event with the same tag.
     */
    private void changeOrderItem(final String actionTag, final UUID orderId,
                                 List<OrderItemSelection> selection, Money value,
                                 boolean absolute, String pincode,
                                 String cancellationReason) {
        mActionFactory.get(OrderAction.class).changeItemsAmount(
                orderId, selection, value, absolute, pincode, cancellationReason)
                .setTag(actionTag).execAsync();
    }

    /**
     * The change is sent only when the reason flow gives a reason. If the flow ends without one,
     * nothing is sent.
     */
    private void openOrderItemCancellationDialog(final String actionTag,
                                                 final UUID orderId,
                                                 List<OrderItemSelection> selection,
                                                 Money value, boolean absolute,
                                                 String pincode) {
        MaybeConsumers.subscribeAutoDispose(
                getCancellationReasonRxFlow(),
                composite,
                cancellationReason -> changeOrderItem(actionTag, orderId,
                        selection, value, absolute, pincode, cancellationReason),
                throwable -> handleRxError("Set delete order item reason", throwable)
        );
    }

    /**
     * One chooser serves both reopen and reprint. The reprint button appears unless REPRINT_ORDER
     * is NO. A plain selection reprints, and a long tap turns on printer choice.
     */
    public void chooseClosedOrder() {
        MaybeConsumers.subscribeAutoDispose(
                getView().showSelectOrderDialog(new SelectOrderRxDialog.DialogOptions()
                        .withReopenButton()
                        .withReprintButton(mWorkspace.session().permission(
                                Session.Permission.REPRINT_ORDER) != Session.PermissionValue.NO
                        )
                        .closedOrdersMode(false)),
                composite,
                choice -> {
                    switch (choice.action) {
                        case REOPEN_ORDER:
                            // Passing the picked order id with confirmation on.
                            reopenClosedOrder(choice.selectedOrderId, true, null, "");
                            break;
                        case REPRINT_ORDER:
                            reprintClosedOrderFlow(choice.selectedOrderId, false, true);
                            break;
                        case SELECT_ORDER:
                            reprintClosedOrderFlow(choice.selectedOrderId, choice.longTap, true);
                            break;
                    }
                }
        );
    }


    /**
     * Without extras, the CloseOrder step gets no Bundle.
     */
    public void closeOrder(boolean confirm) {
        closeOrder(confirm, null);
    }

    public void closeOrder(boolean confirm, Bundle extras) {
        // With confirm set, the DlgConfirmClose result calls back with confirm false and the same
        // extras.
        if (confirm) {
            mView.showConfirmYesNoDialog("DlgConfirmClose",
                    R.string.tender_dialog_close_order_title,
                    R.string.tender_dialog_close_order_message, extras
            );
        } else {
            UUID orderId = mWorkspace.orderId();
            mActionFactory.get(OrderAction.class).closeOrder(orderId)
                    .setTag("CloseOrder").setExtras(extras).execAsync();
        }
    }

    public void commitOrder() {
        // internalCommitOrder reads the order's data, so it must not be called without an order.
        if (mWorkspace.order() != null) {
            internalCommitOrder(false, null, false);
        }
    }

    public void commitOrderWithTag(String actionTag, Bundle extras) {
        if (mWorkspace.order() != null) {
            if (extras == null) {
                extras = new Bundle();
            }
            // SelActionTag tells the CommitOrder result which step follows. It is also used
            // directly when there is nothing to commit.
            extras.putString("SelActionTag", actionTag);
            internalCommitOrder(false, extras, false);
        }
    }

    public void commitPayment() {
        SelectableOrderData selectableOrder = mWorkspace.order();
        // Read-only orders are not committed. The CommitPayment result closes the order.
        if (selectableOrder != null && !selectableOrder.data().attribute(OrderData.READ_ONLY)) {
            mActionFactory.get(PaymentAction.class).commitPayment(mWorkspace.orderId())
                    .setTag("CommitPayment").execAsync();
        }
    }

    public void clearOrderListSelection() {
        SelectableOrderData selOrder = mWorkspace.order();
        // The list is redrawn only when something was actually deselected.
        if (selOrder != null && selOrder.isAnySelected()) {
            selOrder.deselect();
            getView().refreshOrderList();
        }
    }

    public void deleteLastOrderedItem() {
        // A denial comes back tagged RemoveLastItem, which the pincode retry in onDialogResult
        // handles.
        mActionFactory.get(OrderAction.class).deleteLastOrderedItem(mWorkspace.orderId())
                .setTag("RemoveLastItem").execAsync();
    }

    public void deleteLastPayment(boolean consolidateItems) {
        SelectableOrderData selectedOrder = mWorkspace.order();
        // Only possible after payment has started and while the order is not read-only.
        if (selectedOrder != null && selectedOrder.data().isPaymentStarted()
                && !selectedOrder.data().attribute(OrderData.READ_ONLY)) {
            UUID orderId = mWorkspace.orderId();
            mActionFactory.get(PaymentAction.class).removeLastPayment(orderId, consolidateItems)
                    .setTag("DeletePayment").execAsync();
        }
    }

    /**
     * orderId and paymentId are taken as given. Only the read-only state of the workspace order is
     * checked.
     */
    public void deletePayment(UUID orderId, UUID paymentId, boolean consolidateItems) {
        SelectableOrderData selectedOrder = mWorkspace.order();
        if (selectedOrder != null && !selectedOrder.data().attribute(OrderData.READ_ONLY)) {
            mActionFactory.get(PaymentAction.class).removePayment(orderId, paymentId, consolidateItems)
                    .setTag("DeletePayment").execAsync();
        }
    }

    /**
     * NO shows a message. ASK_CODE without a code opens the pincode dialog, whose result calls
     * back here with the code. Every other case deletes, and the DeleteOrder result finalizes the
     * order.
     */
    public void deleteOrder(String pincode) {
        Session.PermissionValue canDeleteOrder = mWorkspace.session().permission(
                Session.Permission.DELETE_ORDER);
        if (canDeleteOrder == Session.PermissionValue.NO) {
            getView().showSnackbarMessage(R.string.msg_permission_no_delete_order);
        } else if (canDeleteOrder == Session.PermissionValue.ASK_CODE
                && pincode == null) {
            getView().showPincodeDialog("DlgManagerDelOrder", null);
        } else {
            mActionFactory.get(OrderAction.class).deleteOrder(mWorkspace.orderId(), pincode)
                    .setTag("DeleteOrder").execAsync();
        }
    }

    public void disablePrintTicket(boolean isDisable) {
        // The flag is carried as an extra so the DisablePrintTicket handler can store it in the
        // session.
        mActionFactory.get(LoginAction.class).disablePrintReport(isDisable)
                .setTag("DisablePrintTicket").setExtra("DisablePrintTicket", isDisable)
                .execAsync();
    }

    //Managers functions

    public void editStock(MenuItem menuItem, int qtty,
                          boolean calculateIsDailyReset, String pincode) {
        // loginRequired stays false for YES and any unknown value. For ASK_CODE it is true while
        // the pincode is blank.
        boolean loginRequired = false;
        Session.Permission permission = Session.Permission.STOCK_EDIT;
        switch (mWorkspace.session().permission(permission)) {
            case YES:
                break;
            case ASK_CODE:
                loginRequired = StringUtils.isBlank(pincode);
                break;
            case NO:
                getView().showSnackbarMessage(R.string.msg_insufficient_rights);
                return;
            default:
                break;
        }

        if (!loginRequired) {
            // The code is also carried as an extra for a later denial retry.
            mActionFactory.get(MenuAction.class).changeStockItemAmount(
                    menuItem.id(), qtty, calculateIsDailyReset, pincode
            ).setTag("ChangeStockItem").setExtra("Pincode", pincode)
                    .execAsync();
        } else {
            // Saves the item and values so DlgManagerEditStock can call back with them and the
            // code.
            Bundle extras = new Bundle();
            extras.putSerializable("MenuItem", menuItem);
            extras.putInt("StockValue", qtty);
            extras.putBoolean("CalcIsDailyReset", calculateIsDailyReset);
            getView().showPincodeDialog("DlgManagerEditStock", extras);
        }
    }

    public void printStock(String pincode) {
        Session.Permission permission = Session.Permission.STOCK_PRINT;
        // Same permission handling as editStock, using STOCK_PRINT.
        boolean loginRequired = false;
        switch (mWorkspace.session().permission(permission)) {
            case YES:
                break;
            case ASK_CODE:
                loginRequired = StringUtils.isBlank(pincode);
                break;
            case NO:
                getView().showSnackbarMessage(R.string.msg_insufficient_rights);
                return;
            default:
                break;
        }
        if (loginRequired) {
            getView().showPincodeDialog("DlgManagerPrintStock", null);
        } else {
            mActionFactory.get(MenuAction.class).printStockData(pincode)
                    .setTag("PrintStock").setExtra("Pincode", pincode).execAsync();
        }
    }

    public void evaluateCode(String code) {
        // The action has no tag, so its result only reaches handlers that do not depend on one.
        mActionFactory.get(OrderAction.class).evaluateCode(code).execAsync();
    }

    /**
     * Looks up a table: a number starts a search, a list of found areas is
     * narrowed down (none, one, or a selection dialog) and a chosen area is opened.
     * When the selected order requires it, the order is committed first.
     *
     * @param number    table number to search for
     * @param allItems  found areas
     * @param chosenOne selected area
     */
    public void findTableByNumber(String number, List<AreaItem> allItems, AreaItem chosenOne) {
        boolean commitFirst = false;
        SelectableOrderData selectedOrder = mWorkspace.order();
        if (selectedOrder != null) {
            // Pending changes force a commit first. FindTable in the extras makes the CommitOrder
            // result clear the order and search again with the same number.
            if (selectedOrder.data().attribute(OrderData.HAS_NEW_ITEMS | OrderData.HAS_MODIFIED)) {
                commitFirst = true;
            }
        }

        if (commitFirst) {
            Bundle extras = new Bundle();
            extras.putString("SelActionTag", "FindTable");
            extras.putString("TableSelect", number);
            // showConfirm is true, so DlgConfirmCommit asks first, unless the order can be closed
            // outright.
            internalCommitOrder(true, extras, false);
        } else if (chosenOne != null) {
            // The TableSelect result is handled in onAreaExtraInfoReceivedEvent by the number of
            // open orders it reports.
            mActionFactory.get(AreaAction.class).getAreaExtraInfo(chosenOne.id(),
                    AreaService.AREA_MODE_NORMAL, 0)
                    .setTag("TableSelect")
                    .setExtra("SelArea", chosenOne).execAsync();
        } else if (allItems != null) {
            if (allItems.size() == 0) {
                // No matching area: the searched number is put into the message.
                String msg = String.format(getView().getString(R.string.msg_no_table_found), number);
                getView().showMessage(msg);
            } else if (allItems.size() == 1) {
                // A single match is opened as if it had been chosen.
                findTableByNumber(null, null, allItems.get(0));
            } else {
                // Several matches open a list, and DlgSelAreaFromList calls back with the chosen
                // area.
                getView().showSelectAreaFromListDialog("DlgSelAreaFromList", allItems,
                        new Bundle());
            }
        } else if (number != null) {
            // The found areas arrive as an AreaResultListEvent, which calls back here with the
            // list.
            mActionFactory.get(AreaAction.class).findAreaByNumber(number).execAsync();
        }
    }

    /**
     * Null choices open the wizard, whose result calls back with the choices. Otherwise the
     * service orders the menu item, and the returned order replaces the workspace order.
     */
    public void frenchMenuCreateFlow(UUID orderId, MenuItem productItem, ProductCapacity capacity, Money quantity,
            List<FrenchMenuItem> choices, String pincode) {
        if (choices == null) {
            Bundle extra = new Bundle();
            // The quantity is stored as a Serializable, matching the getSerializable read in
            // DlgFrenchMenuCreate.
            extra.putSerializable("SelOrderId", orderId);
            extra.putSerializable("MenuItem", productItem);
            extra.putSerializable("MenuItemQuantity", quantity);
            getView().showFrenchMenuWizardDialog("DlgFrenchMenuCreate", productItem.id(), null, extra);
        } else {
            MaybeConsumers.subscribeAutoDispose(servicesFactory.obtain(OrderService.class)
                            .map(service -> service.orderFrenchMenuItem(orderId, productItem, quantity, choices, pincode))
                            .compose(RxUtils.applyMaybeSchedulers()),
                    composite,
                orderData -> {
                    mWorkspace.updateBuilder().orderData(orderData).update();
                    getView().updateUI(mWorkspace);
                },
                throwable -> handleRxError("Order french menu", throwable));
        }
    }

    /**
     * Null choices open the wizard for the item's product. Otherwise every choice is sent to the
     * server.
     */
    public void frenchMenuModifyFlow(UUID orderId, FrenchOrderItem orderItem, List<FrenchMenuItem> choices) {
        if (choices == null) {
            Bundle extra = new Bundle();
            extra.putSerializable("SelOrderId", orderId);
            extra.putSerializable("SelOrderItem", orderItem);
            getView().showFrenchMenuWizardDialog("DlgFrenchMenuModify", orderItem.productId(), orderItem, extra);
        } else {
            // An empty choice list sends nothing and changes nothing.
            if (choices.size() == 0) {
                return;
            }
            // Keeps the latest order data returned by the chain of modifications
            final AtomicReference<OrderData> holder = new AtomicReference<>(null);
            // concatMap sends the changes one after another, never in parallel. Each returned
            // order replaces the one in holder.
            Observable<OrderData> observable = Observable.fromIterable(choices)
                    .concatMap(choice -> servicesFactory.obtain(OrderService.class)
                            .map(service -> service.modifyFrenchMenu(orderId, orderItem, choice))
                            .compose(RxUtils.applyMaybeSchedulers())
                            .toObservable());
            ObservableConsumers.subscribeAutoDispose(observable, composite, holder::set,
                throwable -> {
                    // If a later call fails after some succeeded, the last order that came back is
                    // still applied before the error is reported.
                    if (holder.get() != null) {
                        updateOrderData(holder.get());
                    }
                    handleRxError("Modify french menu", throwable);
                },
                () -> {
                    if (holder.get() != null) {
                        updateOrderData(holder.get());
                    }
                });
        }
    }

    public void frenchMenuSplitFlow(UUID orderId, UUID orderItemId) {
        // The split runs only after a positive confirmation. A negative answer ends the flow with
        // nothing changed.
        MaybeConsumers.subscribeAutoDispose(getView()
                        .showConfirmRxYesNoDialog(R.string.common_confirm_title, R.string.msg_french_menu_confirm_split)
                        .filter(choice -> choice == RxDialogChoice.POSITIVE)
                        .flatMap(choice -> servicesFactory.obtain(OrderService.class)
                                .map(service -> service.splitFrenchMenuItem(orderId, orderItemId))
                                .compose(RxUtils.applyMaybeSchedulers())),
                composite,
            orderData -> {
                mWorkspace.updateBuilder().orderData(orderData).update();
                getView().updateUI(mWorkspace);
            },
            throwable -> handleRxError("Split french menu", throwable));
    }

    /**
     * Asks the payment service for the order status first. If it is not CLOSED, the order is
     * reopened to read fresh attributes, then: NO_TURNOVER asks to cancel the cash action, pending
     * changes ask to cancel, and confirmed items follow the mode (auto logout in modes 1 and 3,
     * park in mode 2). Anything else is cancelled without asking in modes 1 and 3. A CLOSED status
     * ends the Maybe empty, which clears the workspace order and reports GoBack.
     */
    public void goBack() {
        SelectableOrderData order = mWorkspace.order();
        if (order != null) {
            MaybeConsumers.subscribeAutoDispose(servicesFactory.obtain(PaymentService.class)
                            .map(PaymentService::getOrderStatus)
                            .compose(RxUtils.applyMaybeSchedulers())
                            .filter(status -> !status.equals("CLOSED"))
                            .flatMap(status -> openOrder(mWorkspace.area(), order.data().id(), true)),
                    composite,
                newOrder -> {
                    if (newOrder.attribute(OrderData.NO_TURNOVER)) {
                        internalCancelCashAction(true, R.id.action_system_back, null);
                    } else if (newOrder.attribute(OrderData.HAS_NEW_ITEMS | OrderData.HAS_MODIFIED)) {
                        internalCancelOrder(true, R.id.action_system_back, null);
                    } else if (newOrder.attribute(OrderData.HAS_CONFIRMED_ITEMS)) {
                        switch (mWorkspace.mode()) {
                            case 1:
                            case 3:
                                // shouldAutoLogout: 0 logs out at once, 1 starts the delayed
                                // logout and still goes back, 2 just goes back.
                                int action = shouldAutoLogout();
                                switch (action) {
                                    case 0:
                                        mNavController.logout(true, null);
                                        break;
                                    case 1:
                                        mNavController.startDelayedLogout(null);
                                        onWorkspaceActionDone("GoBack", null);
                                        break;
                                    case 2:
                                        onWorkspaceActionDone("GoBack", null);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                // In mode 2, an order with confirmed items is parked after a
                                // confirmation.
                                parkOrder(true);
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Empty orders in modes 1 and 3 are cancelled without a question; other
                        // modes do nothing here.
                        switch (mWorkspace.mode()) {
                            case 1:
                            case 3:
                                internalCancelOrder(false, R.id.action_system_back, null);
                                break;
                        }
                    }
                },
                error -> handleRxError("Go Back", error),
                () -> {
                    mWorkspace.updateBuilder().clearOrder().update();
                    onWorkspaceActionDone("GoBack", null);
                });
        } else {
            onWorkspaceActionDone("GoBack", null);
        }
    }

    /**
     * @param id menu item identifier
     */
    public void goOut(int id, Bundle extra) {
        // Without an order the navigation runs at once; with an order it first settles the order.
        SelectableOrderData order = mWorkspace.order();
        if (order != null) {
            // A cash-action order (NO_TURNOVER) is cancelled after a confirmation. The
            // CancelCashAction result then navigates by this id.
            if (order.data().attribute(OrderData.NO_TURNOVER)) {
                internalCancelCashAction(true, id, extra);
            } else if (id == R.id.menu_app_settings) {
                mNavController.execNavDrawerAction(id, OnActionClickListener.SHORT_TAP);
            } else if (id == R.id.menu_app_stock_editor && order.data().attribute(OrderData.HAS_NEW_ITEMS | OrderData.HAS_MODIFIED)) {
                final Bundle b = extra != null ? extra : new Bundle();
                b.putString("SelActionTag", "GoToStock");
                internalCommitOrder(true, b, false);
            } else if (id == R.id.menu_app_order_search && order.data().attribute(OrderData.HAS_NEW_ITEMS | OrderData.HAS_MODIFIED)) {
                final Bundle b = extra != null ? extra : new Bundle();
                b.putString("SelActionTag", "GoToOrderFilters");
                internalCommitOrder(true, b, false);
            } else if (id == R.id.menu_app_unexpected_payments && order.data().attribute(OrderData.HAS_NEW_ITEMS | OrderData.HAS_MODIFIED)) {
                final Bundle b = extra != null ? extra : new Bundle();
                b.putString("SelActionTag", "GoToUnexpectedPayments");
                internalCommitOrder(true, b, false);
            } else if (id == R.id.menu_app_customer_accounts && order.data().attribute(OrderData.HAS_NEW_ITEMS | OrderData.HAS_MODIFIED)) {
                final Bundle b = extra != null ? extra : new Bundle();
                b.putString("SelActionTag", "GoToCustomerAccounts");
                internalCommitOrder(true, b, false);
            } else if (id == R.id.menu_app_sales_channels && order.data().attribute(OrderData.HAS_NEW_ITEMS | OrderData.HAS_MODIFIED)) {
                final Bundle b = extra != null ? extra : new Bundle();
                b.putString("SelActionTag", "GoToSalesChannels");
                internalCommitOrder(true, b, false);
            } else {
                // Any other target cancels the order, asking first only when there are pending
                // changes. The CancelOrder result then navigates by the menu id.
                internalCancelOrder(order.data().attribute(OrderData.HAS_NEW_ITEMS | OrderData.HAS_MODIFIED), id, extra);
            }
        } else {
            mNavController.execNavDrawerAction(id, OnActionClickListener.SHORT_TAP, extra);
        }
    }

    /**
     * A null selection asks which areas to merge into the target, and DlgSelAreaToMerge calls back
     * with the list. Otherwise the ids are sent, and the MergeOrder result moves the workspace to
     * the target area.
     */
    public void mergeOrders(AreaItem targetArea, List<AreaItem> selection) {
        if (selection == null) {
            Bundle extra = new Bundle();
            extra.putSerializable("TargetArea", targetArea);

            getView().showSelectAreaDialog("DlgSelAreaToMerge", SelectAreaDialog.MODE_MULTI, targetArea.parentId(), targetArea.id(), false, extra);
        } else {
            // Copies the area ids in selection order; an empty list gives an empty array.
            final UUID[] ids = new UUID[selection.size()];
            for (int i = 0; i < selection.size(); ++i) {
                ids[i] = selection.get(i).id();
            }
            mActionFactory.get(OrderAction.class)
                    .mergeOrders(targetArea.id(), ids)
                    .setTag("MergeOrder")
                    .setExtra("TargetArea", targetArea)
                    .execAsync();
        }
    }

    /**
     * Moves the order, or only the selected items when some but not all are selected, to
     * targetArea. Pending changes are committed first through a confirmation dialog. A null target
     * opens the area picker. Moving to a different area checks MOVE_ORDER and asks for a pincode
     * when needed. The extras built here travel through every dialog, so each step can call
     * moveOrder again.
     */
    public void moveOrder(AreaItem area, UUID orderId, AreaItem targetArea, int numberOfPersons, String pincode) {
        final Bundle extra = new Bundle();
        extra.putSerializable("SelArea", area);
        extra.putSerializable("SelOrderId", orderId);
        extra.putSerializable("TargetArea", targetArea);
        extra.putInt("NumberOfPerson", numberOfPersons);

        SelectableOrderData order = mWorkspace.order();
        if (order != null) {
            final boolean orderSelectedItems = order.isAnySelected() && !order.isAllSelected();
            if (order.data().attribute(OrderData.HAS_NEW_ITEMS | OrderData.HAS_MODIFIED)) {
                if (orderSelectedItems) {
                    // The selection is saved so the CommitOrder result can restore it after the
                    // commit replaces the order data.
                    extra.putSerializable("OrderSelection", (ArrayList) order.selection());
                }
                getView().showConfirmDialog("DlgConfirmCommitMove", R.string.common_confirm_title, R.string.menu_dialog_confirm_order_message, extra);
            } else {
                if (targetArea == null) {
                    getView().showSelectAreaDialog("DlgSelAreaToMove", SelectAreaDialog.MODE_SINGLE, area.parentId(), area.id(), !orderSelectedItems, extra);
                } else {
                    // Moving within the same area is not checked against MOVE_ORDER.
                    if (!ObjectUtils.equals(area.id(), targetArea.id())) {
                        switch (mWorkspace.session().permission(Session.Permission.MOVE_ORDER)) {
                            case NO:
                                getView().showSnackbarMessage(R.string.msg_permission_no_move_order);
                                return;
                            case ASK_CODE:
                                if (StringUtils.isEmpty(pincode)) {
                                    getView().showPincodeDialog("DlgManagerMoveOrder", extra);
                                    return;
                                }
                                // The pincode is kept in the extras for the pincode retry and for
                                // later steps.
                                extra.putString("Pincode", pincode);
                                break;
                            default:
                                break;
                        }
                    }

                    // A partial selection moves only those items. PartialMoveOrder keeps the
                    // workspace on the source area afterwards, while MoveOrder switches to the
                    // target (see finalizeMoveOrder).
                    List<OrderItemSelection> selection = orderSelectedItems ? order.selection() : null;
                    mActionFactory.get(OrderAction.class)
                            .moveOrder(area.id(), orderId, targetArea.id(), numberOfPersons, selection, false, pincode)
                            .setExtras(extra)
                            .setTag(orderSelectedItems ? "PartialMoveOrder" : "MoveOrder")
                            .execAsync();
                }
            }
        } else {
            // Without a workspace order there is no selection, so the whole order is moved.
            if (targetArea == null) {
                getView().showSelectAreaDialog("DlgSelAreaToMove", SelectAreaDialog.MODE_SINGLE, area.parentId(), area.id(), true, extra);
            } else {
                if (!ObjectUtils.equals(area.id(), targetArea.id())) {
                    switch (mWorkspace.session().permission(Session.Permission.MOVE_ORDER)) {
                        case NO:
                            getView().showSnackbarMessage(R.string.msg_permission_no_move_order);
                            return;
                        case ASK_CODE:
                            if (StringUtils.isEmpty(pincode)) {
                                getView().showPincodeDialog("DlgManagerMoveOrder", extra);
                                return;
                            }
                            extra.putString("Pincode", pincode);
                            break;
                        default:
                            break;
                    }
                }
                mActionFactory.get(OrderAction.class)
                        .moveOrder(area.id(), orderId, targetArea.id(), numberOfPersons, null, false, pincode)
                        .setTag("MoveOrder")
                        .setExtras(extra)
                        .execAsync();
            }
        }
    }

    /**
     * Like moveOrder, for orders picked on the search screen. The permission check comes before
     * the area picker, because a null target id never equals the source area's id. The code
     * entered once is carried in the extras through the picker.
     */
    public void moveSearchScreenOrder(AreaItem area, UUID orderId, AreaItem targetArea, String pincode) {
        final Bundle extra = new Bundle();
        extra.putSerializable("SelArea", area);
        extra.putSerializable("SelOrderId", orderId);
        extra.putSerializable("TargetArea", targetArea);
        final UUID targetAreaId = targetArea != null ? targetArea.id() : null;

        if (!ObjectUtils.equals(area.id(), targetAreaId)) {
            switch (mWorkspace.session().permission(Session.Permission.MOVE_ORDER)) {
                case NO:
                    getView().showSnackbarMessage(R.string.msg_permission_no_move_order);
                    return;
                case ASK_CODE:
                    if (StringUtils.isEmpty(pincode)) {
                        getView().showPincodeDialog("DlgManagerMoveSearchOrder", extra);
                        return;
                    } else {
                        extra.putString("Pincode", pincode);
                    }
                    break;
                default:
                    break;
            }
        }

        if (targetArea == null) {
            getView().showSelectAreaDialog("DlgSelAreaMoveSearch", SelectAreaDialog.MODE_SINGLE, area.parentId(), area.id(), true, extra);
        } else {
            // The result is tagged MoveOrder, so it shares the move handler and the merge question
            // when the target already has orders.
            mActionFactory.get(OrderAction.class)
                    .moveSearchScreenOrder(area.id(), orderId, targetArea.id(), pincode)
                    .setTag("MoveOrder")
                    .setExtras(extra)
                    .execAsync();
        }
    }

    public void newOrder(AreaItem area, int numberOfPersons, Bundle extra) {
        // A new order always starts outside the consolidated view.
        if (mWorkspace.has(Workspace.WorkspaceFlag.SHOW_CONSOLIDATED)) {
            mWorkspace.updateBuilder().set(Workspace.WorkspaceFlag.SHOW_CONSOLIDATED, false).update();
        }

        if (extra == null) {
            extra = new Bundle();
        }
        // The NewOrder result reads the area from SelArea and rebuilds it with the guest count of
        // the new order.
        extra.putSerializable("SelArea", area);

        // A negative count asks for the number of guests. DlgNewOrderGuests calls back with it,
        // and a cancel in modes 2 or 3 uses the sub-location count.
        if (numberOfPersons < 0) {
            getView().showNumberOfGuestsDialog("DlgNewOrderGuests", area, extra);
        } else {
            mActionFactory
                    .get(OrderAction.class)
                    .startNewOrder(area.id(), numberOfPersons)
                    .setTag("NewOrder")
                    .setExtras(extra)
                    .execAsync();
        }
    }

    public void openCashDrawer(String pincode) {
        // NO stops with a message. ASK_CODE without a code opens the pincode dialog, which calls
        // back with the code. Any other case opens the drawer.
        Session.PermissionValue checkValue = mWorkspace.session().permission(Session.Permission.OPEN_CASH_DRAWER);
        if (checkValue == Session.PermissionValue.NO) {
            getView().showSnackbarMessage(R.string.msg_permission_no_open_cash_drawer);
            return;
        }
        if (pincode == null && checkValue == Session.PermissionValue.ASK_CODE) {
            getView().showPincodeDialog("DlgManagerOpenCashDrawer", null);
            return;
        }

        mActionFactory
                .get(PaymentAction.class)
                .openCashDrawer(pincode)
                .setTag("OpenCashDrawer")
                .execAsync();
    }

    public void openOrder(AreaItem area, UUID orderId, boolean showConsolidated, Bundle extra) {
        // A null order id opens the order chooser and calls back with the pick. The OpenOrder
        // result then replaces the workspace area and order.
        if (orderId == null) {
            MaybeConsumers.subscribeAutoDispose(getView().showSelectOrderDialog(new SelectOrderRxDialog.DialogOptions().setArea(area)),
                composite, selectOrder -> {
                    // Recursive call
                    openOrder(area, selectOrder.selectedOrderId, false,  extra);
                });
        } else {
            mActionFactory.get(OrderAction.class)
                    .openOrder(area.id(), orderId, showConsolidated)
                    .setTag("OpenOrder")
                    .setExtra("SelArea", area)
                    .setExtras(extra)
                    .execAsync();
        }
    }

    /**
     * Rx variant. NONE_ID opens the order chooser. The opened order is written into the workspace
     * in doOnSuccess, before subscribers receive it.
     */
    public Maybe<OrderData> openOrder(AreaItem area, UUID orderId, boolean showConsolidated) {
        return Maybe.just(orderId)
                .filter(uuid -> ObjectUtils.notEqual(uuid, ServicesUtils.NONE_ID))
                .switchIfEmpty(Maybe.defer(() -> getView().showSelectOrderDialog(new SelectOrderRxDialog.DialogOptions().setArea(area))
                        .map(results -> results.selectedOrderId)))
                .flatMap(uuid -> servicesFactory.obtain(OrderService.class)
                        .map(service -> service.openOrder(area.id(), uuid, showConsolidated))
                        .compose(RxUtils.applyMaybeSchedulers()))
                .doOnSuccess(order -> {
                    mWorkspace.updateBuilder()
                            .area(area)
                            .clearOrder()
                            .orderId(order != null ? order.id() : null)
                            .orderData(order)
                            .update();
                });
    }

    /**
     * Finds the area, then opens the order. resultArea carries the area from the first step to the
     * success callback. Orders with payment started, or read-only orders, go to the payment
     * screen; the others go to the menu screen.
     */
    public void openSearchScreenOrder(UUID rootAreaId, UUID areaId, UUID orderId, boolean showConsolidated) {
        final AreaItem[] resultArea = new AreaItem[1];
        MaybeConsumers.subscribeAutoDispose(servicesFactory.obtain(AreaService.class)
                .map(service -> service.findArea(areaId, rootAreaId))
                .flatMap(area -> {
                    resultArea[0] = area;
                    return servicesFactory.obtain(OrderService.class)
                        .map(service -> service.openSearchScreenOrder(areaId, orderId, showConsolidated));
                })
                .compose(RxUtils.applyMaybeSchedulers()), composite,
                orderData -> {
                    mWorkspace.updateBuilder()
                            .area(resultArea[0])
                            .clearOrder()
                            .orderId(orderData.id())
                            .orderData(orderData)
                            .update();

                    if (orderData.isPaymentStarted() || orderData.attribute(OrderData.READ_ONLY)) {
                        mNavController.goToPaymentScreen(mWorkspace);
                    } else {
                        mNavController.goToMenuScreen(mWorkspace);
                    }
                },
                throwable -> mEventBus.post(new ResponseErrorEvent("Open search screen order", throwable)));
    }

    public void openOrderToPay(AreaItem area, UUID orderId) {
        // A partial selection asks whether to pay only the selection. Pending changes are
        // committed first under OpenOrderToPay. Otherwise the order is reopened consolidated. The
        // OpenOrderToPay result loads it with SHOW_CONSOLIDATED set.
        SelectableOrderData order = mWorkspace.order();
        if (order != null) {
            if (order.isAnySelected() && !order.isAllSelected()) {
                getView().showConfirmDialog("DlgConfirmPartialPay", R.string.common_confirm_title, R.string.order_confirm_pay_selected, null);
            } else {
                if (order.data().attribute(OrderData.HAS_NEW_ITEMS | OrderData.HAS_MODIFIED)) {
                    Bundle extra = new Bundle();
                    extra.putSerializable("SelArea", area);
                    // commitBeforePay is on, and the commit uses forcePrintViaServer.
                    internalCommitOrderAction(mWorkspace.orderId(), false, true, "OpenOrderToPay", extra, true);
                } else {
                    mActionFactory
                            .get(OrderAction.class)
                            .openOrder(area.id(), orderId, true)
                            .setTag("OpenOrderToPay")
                            .setExtra("SelArea", area)
                            .execAsync();
                }
            }
        } else {
            mActionFactory
                    .get(OrderAction.class)
                    .openOrder(area.id(), orderId, true)
                    .setTag("OpenOrderToPay")
                    .setExtra("SelArea", area)
                    .execAsync();
        }
    }

    /**
     * Snapshot of the service levels of an order that are in use, and of the position of the
     * selected level within that filtered list. selectServiceLevel(areaId, pickId) builds it from
     * a freshly opened order.
     */
    private static class ServiceLevelInfo {
        final List<ServiceLevel> usedLevels;
        final UUID selectedLevelId;
        final int selectedLevelPosition;

        public ServiceLevelInfo(final OrderData orderData) {
            selectedLevelId = orderData.selectedServiceLevelId();
            usedLevels = new ArrayList<>();
            for (final ServiceLevel level : orderData.serviceLevels())
                if (level.inUse())
                    usedLevels.add(level);
            selectedLevelPosition = OrderUtils.selectedServiceLevelPosition(usedLevels, selectedLevelId);
        }

    }

    /**
     * Mutable state carried through the print and reprint Rx chains. Each step fills one field and
     * passes the same object on. Empty strings stand for no printer and no pincode.
     */
    private static class PrintOrderInfo {

        public UUID orderId;
        public boolean choosePrinter;
        /**
         * Empty when printer choice is off or no printer is configured (see rxSelectPrinter).
         */
        public String printerLDN;

        public String pincode;

        /**
         * Set when the user picks the NOTSANSDETAIL ticket style in rxAskPrintNotSansDetail.
         */
        public boolean notSansDetail;

        public PrintOrderInfo(UUID orderId, boolean chooseOrderPrinter) {
            this.orderId = orderId;
            this.choosePrinter = chooseOrderPrinter;
            printerLDN = "";
            pincode = "";
            notSansDetail = false;
        }

        public PrintOrderInfo setPrinterLDN(String printerLDN) {
            this.printerLDN = printerLDN;
            return this;
        }

        public PrintOrderInfo setPincode(final String pincode) {
            this.pincode = pincode;
            return this;
        }

        public PrintOrderInfo setNotSansDetail(boolean notSansDetail) {
            this.notSansDetail = notSansDetail;
            return this;
        }

    }

    /**
     * Adds a menu item, collecting missing input in a fixed order: open price, then extra options,
     * then a pincode for negative quantities. Each missing value opens a dialog whose result calls
     * back here with it. Only items with the ITEM attribute are ordered, and French menu items go
     * to the wizard.
     */
    public void orderMenuItem(final MenuItem menuItem, final ProductCapacity productCapacity, final Money quantity,
                              final List<ExtraOptionsItem> extraOptions, final Money inputToPay, final String pincode)
    {
        if (menuItem.hasAttribute(MenuItem.Attribute.OPENPRICE) && (inputToPay == null)) {
            final Bundle params = new Bundle();
            params.putSerializable("MenuItem", menuItem);
            params.putSerializable("ProductItem", productCapacity);
            // The quantity travels as a string and is read back with getMoney.
            params.putString("MenuItemQuantity", quantity.toString());
            getView().showOpenPriceDialog("DlgOpenPrice", menuItem, params);
            return;
        }
        // Options are asked for only on items that carry both ITEM and OPTIONS.
        if (menuItem.hasAttribute(MenuItem.Attribute.ITEM) && menuItem.hasAttribute(MenuItem.Attribute.OPTIONS)) {
            if (extraOptions == null) {
                final Bundle params = new Bundle();
                params.putSerializable("MenuItem", menuItem);
                params.putSerializable("ProductItem", productCapacity);
                params.putString("MenuItemQuantity", quantity.toString());
                if (inputToPay != null)
                    params.putString("InputToPay", inputToPay.toString());
                getView().showExtraOptionsDialog("DlgExtraOptionsSet", menuItem, params);
                return;
            }
        }
        // A negative quantity removes items. NO refuses, and ASK_CODE without a code asks for one.
        // YES and any other value pass.
        if (ObjectUtils.compare(quantity, Money.ZERO) < 0) {
            final Session.PermissionValue permission = mWorkspace.session().permission(Session.Permission.DELETE_ORDER_POSITION);
            switch (permission) {
                case NO:
                    getView().showSnackbarMessage(R.string.msg_insufficient_rights);
                    return;
                case ASK_CODE:
                    if (StringUtils.isEmpty(pincode)) {
                        final Bundle params = new Bundle();
                        params.putSerializable("MenuItem", menuItem);
                        params.putSerializable("ProductItem", productCapacity);
                        params.putString("MenuItemQuantity", quantity.toString());
                        // extraOptions may be null here. The cast stores the list as a
                        // Serializable extra.
                        params.putSerializable("ExtraOptions", (Serializable) extraOptions);
                        if (inputToPay != null)
                            params.putString("InputToPay", inputToPay.toString());
                        getView().showPincodeDialog("DlgManagerChangeAmount", params);
                        return;
                    }
                    break;
            }
        }
        if (menuItem.hasAttribute(MenuItem.Attribute.ITEM)) {
            final UUID orderId = mWorkspace.orderId();
            if (menuItem.hasAttribute(MenuItem.Attribute.FRENCH_MENU)) {
                // French menu items open the wizard. The wizard's create result orders the menu
                // item without capacity or pincode.
                frenchMenuCreateFlow(orderId, menuItem, productCapacity, quantity, null, pincode);
            }
            else {
                // Unlike the other actions here, this one runs with execParallel. The
                // OrderMenuItem result reloads the order and scrolls to the bottom.
                mActionFactory.get(OrderAction.class)
                        .orderAnItem(orderId, menuItem, quantity, extraOptions, inputToPay, pincode)
                        .setTag("OrderMenuItem")
                        .setExtra("MenuItem", menuItem)
                        .setExtra("ProductItem", productCapacity)
                        .execParallel();
            }
        }
    }
    /**
     * Opens the count dialog. Its DlgMenuItemCount result calls orderMenuItem with the entered
     * quantity.
     */
    public void orderMenuItemWithOptions(final MenuItem menuItem, final ProductCapacity selectedCapacity)
    {
        final Bundle params = new Bundle();
        params.putSerializable("MenuItem", menuItem);
        params.putSerializable("ProductItem", selectedCapacity);
        getView().showMenuItemOptionsDialog("DlgMenuItemCount", menuItem, params);
    }

    /**
     * Works only in modes 2 and 3. Pending changes are committed under CommitPark, and its result
     * looks up the area. Without changes the area is looked up at once. The CommitPark area result
     * then starts a new empty order.
     */
    public void parkOrder(final boolean askConfirm) {
        final SelectableOrderData orderSel = mWorkspace.order();
        if (orderSel != null) {
            final int mode = mWorkspace.mode();
            if ((mode == 2) || (mode == 3)) {
                if (askConfirm) {
                    getView().showConfirmDialog("DlgConfirmPark",
                            R.string.common_confirm_title, R.string.menu_dialog_confirm_park_message, null);
                } else {
                    final OrderData orderData = orderSel.data();
                    if (orderData.attribute(OrderData.HAS_NEW_ITEMS | OrderData.HAS_MODIFIED))
                        internalCommitOrderAction(mWorkspace.orderId(), false, false, "CommitPark", null, false);
                    else
                        mActionFactory.get(AreaAction.class).findArea(mWorkspace.area().id(), mWorkspace.area().parentId())
                                .setTag("CommitPark")
                                .execAsync();
                }
            }
        }
    }

    /**
     * Pays the full payable when inputToPay is zero; for example, an input of 0 with 12.50 payable
     * pays 12.50. The tip of -1 means no tip has been chosen yet, which lets
     * internalPaySelectedOrder offer the tip choice. Read-only orders are skipped.
     */
    public void payOrder(final AreaItem area, final UUID orderId, final Money inputToPay, final PaymentMethod paymentMethod,
                         final boolean autoCommit, final boolean showConfirm, final boolean showConsolidated)
    {
        final SelectableOrderData orderSel = mWorkspace.order();
        if (orderSel != null) {
            final OrderData orderData = orderSel.data();
            if (orderData.attribute(OrderData.READ_ONLY))
                return;
            Money amountToPay = inputToPay;
            if (ObjectUtils.compare(inputToPay, Money.ZERO) == 0)
                amountToPay = orderSel.data().amountPayable();
            final String relationId = mWorkspace.order().data().relationId();
            internalPaySelectedOrder(area, orderId, inputToPay, amountToPay, paymentMethod, autoCommit, showConfirm, showConsolidated, relationId, MoneyFactory.fromString("-1"), false);
        }
    }

    public void printOrderFlow(final UUID orderId, final boolean choosePrinter) {
        // The chain is: choose a printer if asked, then print. A confirmation message is shown on
        // success.
        MaybeConsumers.subscribeAutoDispose(
                Maybe.just(new PrintOrderInfo(orderId, choosePrinter))
                .flatMap(selectedInfo -> rxSelectPrinter(selectedInfo))
                .flatMap(info -> servicesFactory.obtain(OrderService.class)
                        .map(service -> service.printOrder(info.orderId, info.printerLDN))
                        .compose(RxUtils.applyMaybeSchedulers())),
                composite,
                done -> getView().showMessage(R.string.msg_order_reprint_ok),
                throwable -> handleRxError("Print order", throwable)
        );
    }
    public void printReport(final PrintableReport printable, final String pincode) {
        // A denial is retried through the pincode dialog under the PrintReport tag.
        mActionFactory.get(LoginAction.class).printReport(printable.getID(), pincode)
                .setTag("PrintReport")
                .execAsync();
    }
    public void printPaymentReceipt(final UUID orderId, final OrderItem orderItem) {
        // Printer choice is off here, so the receipt goes out with an empty printer name.
        MaybeConsumers.subscribeAutoDispose(
                Maybe.just(new PrintOrderInfo(orderId, false))
                        .flatMap(selectedInfo -> rxSelectPrinter(selectedInfo))
                        .flatMap(info -> servicesFactory.obtain(OrderService.class)
                                .map(service -> service.printPaymentReceipt(info.orderId, orderItem))
                                .compose(RxUtils.applyMaybeSchedulers())),
                composite,
                done -> getView().showMessage(R.string.msg_order_reprint_ok),
                throwable -> handleRxError("Print payment receipt", throwable)
        );
    }

    /**
     * Orders with pending changes ask to commit first, then print through CommitOpenPrint and
     * OpenOrderToPrint. Orders with only confirmed items print at once. An empty order or no order
     * goes to the closed-order reprint chooser.
     */
    public void printWorkspaceOrder(final UUID orderId, final boolean printOnOrderPrinter) {
        final SelectableOrderData sel = mWorkspace.order();
        if ((sel != null) && sel.data().attribute(OrderData.HAS_NEW_ITEMS | OrderData.HAS_CONFIRMED_ITEMS | OrderData.HAS_MODIFIED)) {
            final OrderData data = sel.data();
            if (data.attribute(OrderData.HAS_NEW_ITEMS | OrderData.HAS_MODIFIED)) {
                final Bundle bundle = new Bundle();
                bundle.putBoolean("ChoosePrinter", printOnOrderPrinter);
                mView.showConfirmDialog("DlgConfirmCommitPrint", R.string.menu_dialog_confirm_order_title, R.string.menu_dialog_confirm_order_message, bundle);
            } else {
                printOrderFlow(orderId, printOnOrderPrinter);
            }
        } else {
            reprintClosedOrderFlow(ServicesUtils.NONE_ID, printOnOrderPrinter, true);
        }
    }
    public void removeServiceLevels(final UUID orderId) {
        final SelectableOrderData orderSel = mWorkspace.order();
        if (orderSel != null) {
            final OrderData orderData = orderSel.data();
            // Sent only while the order has new items.
            if (orderData.attribute(OrderData.HAS_NEW_ITEMS)) {
                mActionFactory.get(OrderAction.class).removeServiceLevels(orderId)
                        .setTag("RemoveServiceLevels")
                        .execAsync();
            }
        }
    }

    /**
     * Permission NO stops everything. With an order in the workspace, a non-empty order is
     * refused. An empty one is cancelled first, and the CancelOrder result for
     * menu_app_reopen_order calls back here without it. Without an order, no id shows the
     * closed-order chooser. With an id, askConfirm leads to the reason dialog or a plain
     * confirmation; after that, ASK_CODE without a pincode asks for a code, and otherwise the
     * reopen is sent.
     */
    public void reopenClosedOrder(final UUID orderId, final boolean askConfirm, final String pincode, final String reason) {
        final SelectableOrderData orderSel = mWorkspace.order();
        if (mWorkspace.session().permission(Session.Permission.REOPEN_ORDER) == Session.PermissionValue.NO)
            getView().showSnackbarMessage(R.string.msg_permission_no_reopen_order);
        else if (orderSel != null) {
            final OrderData orderData = orderSel.data();
            if (orderData.attribute(OrderData.HAS_NEW_ITEMS | OrderData.HAS_CONFIRMED_ITEMS | OrderData.HAS_MODIFIED))
                getView().showMessage(R.string.msg_warning_reopen_order_when_other_not_empty);
            else {
                if (orderId != null) {
                    final Bundle args = new Bundle();
                    args.putSerializable("SelOrderId", orderId);
                    args.putBoolean("ShowConfirm", askConfirm);
                    // The id and askConfirm go through the cancel step in the extras and are read
                    // back by the CancelOrder handler.
                    internalCancelOrder(false, R.id.menu_app_reopen_order, args);
                } else
                    internalCancelOrder(false, R.id.menu_app_reopen_order, null);
            }
        } else {
            if (orderId == null) {
                MaybeConsumers.subscribeAutoDispose(
                        getView().showSelectOrderDialog(new SelectOrderRxDialog.DialogOptions().withReopenButton().closedOrdersMode(true)),
                        composite,
                        choice -> reopenClosedOrder(choice.selectedOrderId, askConfirm, null, reason)
                        );
            } else
                if (askConfirm && mWorkspace.session().orderCancellationReasonEnabled())
                    reopenOrderWithReason(orderId);
                else if (askConfirm) {
                    final Bundle args = new Bundle();
                    args.putSerializable("SelOrderId", orderId);
                    getView().showConfirmDialog("DlgConfirmReopenOrder", R.string.common_confirm_title, R.string.orders_confirm_reopen, args);
                } else if ((mWorkspace.session().permission(Session.Permission.REOPEN_ORDER) == Session.PermissionValue.ASK_CODE) && (pincode == null)) {
                    final Bundle args = new Bundle();
                    args.putSerializable("SelOrderId", orderId);
                    // The reason is saved so DlgManagerReopenOrder can send it along with the
                    // code.
                    args.putSerializable("ReopenOrderReason", reason);
                    getView().showPincodeDialog("DlgManagerReopenOrder", args);
                } else
                    mActionFactory.get(OrderAction.class).reopenOrder(orderId, pincode, reason)
                            .setTag("ReopenOrder")
                            .execAsync();
        }
    }

    /**
     * Uses the reasons cached in the workspace. If there are none, fromCallable completes empty,
     * and the reasons are loaded once and cached. Then they are shown, and the chosen option's
     * value, the reason type, is emitted.
     */
    private Maybe<String> getCancellationReasonRxFlow() {
        return
                Maybe.fromCallable(mWorkspace::cancellationReasons)
                        .switchIfEmpty(
                                Maybe.defer(() ->
                                        servicesFactory.obtain(OrderService.class)
                                                .map(OrderService::getCancellationReasons)
                                                .compose(RxUtils.applyMaybeSchedulers())
                                                .doOnSuccess(cancellationReasons -> mWorkspace.updateBuilder().cancellationReasons(cancellationReasons).update())
                                )
                        )
                        .flatMap(cancellationReasons -> {
                            final List<GenericDialogChoice<String>> options = new ArrayList<>();
                            for (CancellationReason reason : cancellationReasons)
                                options.add(new GenericDialogChoice<>(reason.label(), reason.type(), true));
                            return getView().showCancellationReasonDialog(options);
                        }).map(result -> result.option);
    }
    /**
     * The chosen reason is passed with askConfirm false, so the next pass goes to the pincode
     * check or the reopen itself.
     */
    private void reopenOrderWithReason(final UUID orderId) {
        MaybeConsumers.subscribeAutoDispose(
                getCancellationReasonRxFlow(),
                composite, cancellationReason -> reopenClosedOrder(orderId, false, null, cancellationReason),
                throwable -> handleRxError("Set reopen order reason", throwable)
                );
    }
    /**
     * The chain is: a permission filter (NO completes empty and shows a message), an order choice
     * when there is no id, the ticket style, the printer, the pincode, then the reprint. retry(1)
     * resubscribes the pincode and reprint steps once after an error, so a failed attempt gets one
     * more pincode prompt.
     */
    public void reprintClosedOrderFlow(final UUID orderId, final boolean choosePrinter, final boolean simplifiedAllowed) {
        MaybeConsumers.subscribeAutoDispose(
                Maybe.just(new PrintOrderInfo(orderId, choosePrinter))
                        .filter(info -> mWorkspace.session().permission(Session.Permission.REPRINT_ORDER) != Session.PermissionValue.NO)
                        .doOnComplete(() -> getView().showSnackbarMessage(R.string.msg_permission_no_reprint_order))
                        .flatMap(info -> {
                            // With no order id, the chooser's long tap turns on printer choice for
                            // the picked order.
                            if (ServicesUtils.isEmptyUUID(info.orderId)) {
                                return getView()
                                        .showSelectOrderDialog(new SelectOrderRxDialog.DialogOptions().withReprintButton(true).closedOrdersMode(false))
                                        .map(dialogResults -> new PrintOrderInfo(dialogResults.selectedOrderId, dialogResults.longTap));
                            } else
                                return Maybe.just(info);
                        }).flatMap(info -> rxAskPrintNotSansDetail(info, simplifiedAllowed))
                        .flatMap(selectedInfo -> rxSelectPrinter(selectedInfo))
                        .flatMap(info -> rxReprintOrderAskPincode(info)
                                .flatMap(pinInfo -> servicesFactory.obtain(OrderService.class)
                                        .map(service -> service.reprintOrder(pinInfo.orderId, pinInfo.printerLDN, pinInfo.pincode, pinInfo.notSansDetail))
                                        .compose(RxUtils.applyMaybeSchedulers())
                                ).retry(1L)
                        ),
                composite,
                result -> afterReprintAction(),
                throwable -> handleRxError("Reprint closed order", throwable)
                );
    }
    /**
     * The same chain, limited to TABLE or POS areas. The order chooser is always shown for the
     * area, and printer choice is always on.
     */
    public void reprintClosedOrderOnTableFlow(final AreaItem area) {
        if (area.hasAnyType(AreaItem.Type.TABLE, AreaItem.Type.POS)) {
            MaybeConsumers.subscribeAutoDispose(
                    Maybe.just(area)
                            .filter(item -> mWorkspace.session().permission(Session.Permission.REPRINT_ORDER) != Session.PermissionValue.NO)
                            .doOnComplete(() -> getView().showSnackbarMessage(R.string.msg_permission_no_reprint_order))
                            .flatMap(item ->
                                    getView().showSelectOrderDialog(new SelectOrderRxDialog.DialogOptions().setArea(area).closedOrdersMode(false))
                                            .map(choice -> new PrintOrderInfo(choice.selectedOrderId, true))
                            ).flatMap(info -> rxAskPrintNotSansDetail(info, true))
                            .flatMap(selectedInfo -> rxSelectPrinter(selectedInfo))
                            .flatMap(info -> rxReprintOrderAskPincode(info)
                                    .flatMap(pinInfo -> servicesFactory.obtain(OrderService.class)
                                            .map(service -> service.reprintOrder(pinInfo.orderId, pinInfo.printerLDN, pinInfo.pincode, pinInfo.notSansDetail))
                                            .compose(RxUtils.applyMaybeSchedulers())
                                    ).retry(1L)
                            ),
                    composite,
                    result -> afterReprintAction(),
                    throwable -> handleRxError("Reprint area order", throwable)
                    );
        }
    }

    /**
     * Reloads the current order without consolidation, redraws, and then runs the next queued
     * client action.
     */
    public void requeryOrderDataFlow() {
        MaybeConsumers.subscribeAutoDispose(
                servicesFactory.obtain(OrderService.class)
                        .map(service -> service.openOrder(mWorkspace.area().id(), mWorkspace.orderId(), false))
                        .compose(RxUtils.applyMaybeSchedulers()),
                composite,
                orderData -> {
                    mWorkspace.updateBuilder().orderData(orderData).update();
                    getView().updateUI(mWorkspace);
                    handleNextClientAction();
                },
                throwable -> handleRxError("Re-query current order", throwable)
        );
    }
    public void requeryPaymentData() {
        internalRequeryPaymentData(null);
    }

    public void requestOrderSelection(final UUID pickId, final List<OrderItemSelection> items) {
        // Null items clear the extra selection locally, without a server call.
        if (items != null)
            mActionFactory.get(OrderAction.class).requestOrderSelection(pickId, items)
                    .setTag("RequestOrderSel")
                    .execAsync();
        else {
            mWorkspace.updateBuilder().extraOrderSelection(null).update();
            getView().updateUI(mWorkspace);
        }
    }
    public void requestPaymentMethods(final UUID pickId) {
        // The result arrives as a PaymentMethodsReceivedEvent and is applied only when it differs
        // from the stored methods.
        mActionFactory.get(PaymentAction.class).getPaymentMethods(pickId)
                .setTag("RequestPaymentMethods")
                .execAsync();
    }
    public void requestProductCapacity(final int mode, final int flags) {
        // Also called with fixed arguments from onServerSideEvent when stock or tap information
        // changes on the server.
        mActionFactory.get(MenuAction.class).getProductCapacity(mode, flags)
                .setTag("RequestCapacity")
                .execAsync();
    }

    /**
     * Shows the in-use levels of the current order with the current level preselected, then sets
     * the chosen level for the pick. Returns an empty Maybe when there is no order.
     */
    public Maybe<OrderData> selectServiceLevel(final UUID pickId) {
        final SelectableOrderData orderSel = mWorkspace.order();
        if (orderSel != null) {
            return Observable.fromIterable(orderSel.data().serviceLevels())
                    .filter(ServiceLevel::inUse).toList().toMaybe()
                    .flatMap(serviceLevels -> {
                        final UUID selectedLevelId = orderSel.data().selectedServiceLevelId();
                        final int selectedLevelPosition = OrderUtils.selectedServiceLevelPosition(serviceLevels, selectedLevelId);
                        return getView().showSelectServiceLevelDialog(serviceLevels, selectedLevelPosition);
                    })
                    .flatMap(selectedLevel ->
                        servicesFactory.obtain(OrderService.class)
                                .map(service -> service.selectServiceLevel(pickId, selectedLevel.id()))
                                .compose(RxUtils.applyMaybeSchedulers())
                    );
        }
        else
            return Maybe.empty();
    }
    /**
     * Like the variant above, but loads the order from the server first instead of using the
     * workspace order.
     */
    public Maybe<OrderData> selectServiceLevel(final UUID areaId, final UUID pickId) {
        return servicesFactory.obtain(OrderService.class)
                .map(service -> service.openOrder(areaId, pickId, false))
                .map(ServiceLevelInfo::new)
                .compose(RxUtils.applyMaybeSchedulers())
                .flatMap(serviceLevelInfo -> {
                    return getView().showSelectServiceLevelDialog(serviceLevelInfo.usedLevels, serviceLevelInfo.selectedLevelPosition);
                })
                .flatMap(selectedLevel ->
                    servicesFactory.obtain(OrderService.class)
                            .map(service -> service.selectServiceLevel(pickId, selectedLevel.id()))
                            .compose(RxUtils.applyMaybeSchedulers())
                );
    }

    /**
     * NO refuses. A null action opens the list. ASK_CODE without a pincode asks for one. Actions
     * of type 2 go through the EFT top-up dialog with paymentStarted set; the others are sent, and
     * the CashAction result commits the order.
     */
    public void setCashAction(final CashAction action, final String pincode) {
        final SelectableOrderData orderSel = mWorkspace.order();
        if (orderSel != null) {
            if (mWorkspace.session().permission(Session.Permission.CASH_ACTIONS) == Session.PermissionValue.NO)
                getView().showSnackbarMessage(R.string.msg_permission_no_cash_actions);
            else if (action == null)
                getView().showCashActionsDialog("DlgCashActions");
            else if ((pincode == null) && (mWorkspace.session().permission(Session.Permission.CASH_ACTIONS) == Session.PermissionValue.ASK_CODE)) {
                final Bundle params = new Bundle();
                params.putSerializable("CashAction", action);
                getView().showPincodeDialog("DlgManagerCashAction", params);
            } else {
                if  (action.type == 2) {
                    paymentStarted = true;
                    final Bundle params = new Bundle();
                    params.putSerializable("EFTFunction", EFTPaymentDialog.EFTFunctions.TOP_UP);
                    params.putSerializable("CashAction", action);
                    params.putString("Pincode", pincode);
                    getView().showEFTPaymentDialog("DlgEFTXafax", mWorkspace.orderId(), params);
                } else
                    mActionFactory.get(PaymentAction.class).setCashAction(action, pincode)
                            .setTag("CashAction")
                            .execAsync();
            }
        }
    }

    /**
     * Supply time type 3. The dialog starts from the order's delivery time, and a result of 0 is
     * reported as cleared. When no relation is linked, the MENU_ACTION_DELIVERY_TIME setting
     * chooses a follow-up: edit the order remark or pick a customer.
     */
    public void setDeliveryTime() {
        SelectableOrderData order = mWorkspace.order();
        if (order == null) {
            return;
        }
        long deliveryTime = order.data().deliveryTime();
        AtomicLong supplyTime = new AtomicLong();

        MaybeConsumers.subscribeAutoDispose(getView().showSupplyTimeDialog(3, deliveryTime)
                .flatMap(arg -> {
                    supplyTime.set(arg);
                    return servicesFactory.obtain(OrderService.class)
                            .map(orderService -> orderService.setSupplyTime(arg, 3))
                            .compose(RxUtils.applyMaybeSchedulers());
                })
                .doOnSuccess(arg -> {
                    updateOrderData(arg);
                    // The value sent is kept in supplyTime, because the callback only receives the
                    // returned order.
                    if (supplyTime.get() == 0) {
                        getView().showSnackbarMessage(R.string.msg_delivery_time_clear);
                    } else {
                        String formattedTime = UiUtils.formatTime(supplyTime.get());
                        getView().showSnackbarMessage(R.string.msg_delivery_time_changed, formattedTime);
                    }
                    if (StringUtils.isEmpty(arg.relationId())) {
                        switch (mWorkspace.settings().getString(Settings.Meta.MENU_ACTION_DELIVERY_TIME)) {
                            case "ORDER_REMARK":
                                setOrderDescription();
                                break;
                            case "SELECT_CUSTOMER":
                                setRelation(mWorkspace.orderId());
                                break;
                        }
                    }
                }), composite,
                arg -> {},
                throwable -> handleRxError("Set delivery time", throwable));
    }

    /**
     * Like setDeliveryTime, with type 4 and no follow-up step. It also starts from the order's
     * deliveryTime field.
     */
    public void setTakeAwayTime() {
        SelectableOrderData order = mWorkspace.order();
        if (order == null) {
            return;
        }
        long takeAwayTime = order.data().deliveryTime();
        AtomicLong supplyTime = new AtomicLong();

        MaybeConsumers.subscribeAutoDispose(getView().showSupplyTimeDialog(4, takeAwayTime)
                .flatMap(arg -> {
                    supplyTime.set(arg);
                    return servicesFactory.obtain(OrderService.class)
                            .map(orderService -> orderService.setSupplyTime(arg, 4))
                            .compose(RxUtils.applyMaybeSchedulers());
                }), composite,
                arg -> {
                    updateOrderData(arg);
                    if (supplyTime.get() == 0) {
                        getView().showSnackbarMessage(R.string.msg_take_away_time_clear);
                    } else {
                        String formattedTime = UiUtils.formatTime(supplyTime.get());
                        getView().showSnackbarMessage(R.string.msg_take_away_time_changed, formattedTime);
                    }
                }, throwable -> handleRxError("Set take away time", throwable));
    }

    /**
     * A null discount fetches the discount list, and the Discount result continues the flow.
     * Otherwise the FREE, DEFINED and OTHER types are each checked against their own permission:
     * NO refuses, and ASK_CODE without a pincode opens the pincode dialog. Other types, such as
     * DELETE, pass unchecked.
     */
    public void setDiscount(List<OrderItemSelection> selection, Discount discount, String pinCode) {
        SelectableOrderData order = mWorkspace.order();
        if (order == null) {
            return;
        }
        if (discount == null) {
            mActionFactory.get(OrderAction.class)
                    .getDiscounts()
                    .setTag("Discount")
                    .setExtra("OrderSelection", (ArrayList) selection)
                    .execAsync();
        } else {
            Session session = mWorkspace.session();
            Discount.Type discountType = discount.type();
            boolean giveFreeDisabled = discountType == Discount.Type.FREE && session.permission(Session.Permission.GIVE_FREE_DISCOUNT) == Session.PermissionValue.NO;
            boolean giveDefinedDisabled = discountType == Discount.Type.DEFINED && session.permission(Session.Permission.GIVE_FIXED_DISCOUNT) == Session.PermissionValue.NO;
            boolean giveOtherDisabled = discountType == Discount.Type.OTHER && session.permission(Session.Permission.GIVE_DAMAGE) == Session.PermissionValue.NO;

            if (giveFreeDisabled || giveDefinedDisabled || giveOtherDisabled) {
                getView().showSnackbarMessage(R.string.msg_permission_no_give_discount);

            } else {
                // These checks run only when none of the types is refused.
                boolean askCodeFree = discountType == Discount.Type.FREE && session.permission(Session.Permission.GIVE_FREE_DISCOUNT) == Session.PermissionValue.ASK_CODE;
                boolean askCodeDefined = discountType == Discount.Type.DEFINED && session.permission(Session.Permission.GIVE_FIXED_DISCOUNT) == Session.PermissionValue.ASK_CODE;
                boolean askCodeOther = discountType == Discount.Type.OTHER && session.permission(Session.Permission.GIVE_DAMAGE) == Session.PermissionValue.ASK_CODE;

                if (pinCode == null && (askCodeFree || askCodeDefined || askCodeOther)) {
                    Bundle extras = new Bundle();
                    extras.putSerializable("OrderSelection", (ArrayList) selection);
                    extras.putSerializable("Discount", discount);
                    getView().showPincodeDialog("DlgManagerDiscount", extras);
                } else {
                    UUID orderId = order.data().id();
                    mActionFactory.get(OrderAction.class)
                            .setDiscount(orderId, selection, discount, pinCode)
                            .setTag("SetDiscount")
                            .execAsync();
                }
            }
        }
    }

    /**
     * Rx version. After a positive answer the server sets the guest count, and the area is rebuilt
     * with that count as its occupied sub-locations.
     */
    public void setGuestsNumber(UUID orderId) {
        SelectableOrderData order = mWorkspace.order();
        if (order == null) {
            return;
        }
        MaybeConsumers.subscribeAutoDispose(getView().showNumberOfGuestsDialog(mWorkspace.area())
                .filter(retValue -> retValue.choice == RxDialogChoice.POSITIVE)
                .flatMap(retValue -> servicesFactory.obtain(OrderService.class)
                        .map(orderService -> orderService.setNumberOfGuests(orderId, ServicesUtils.toInt(retValue.moneyValue)))
                        .compose(RxUtils.applyMaybeSchedulers())), composite, orderData -> {

            mWorkspace.updateBuilder()
                    .area(mWorkspace.area().newBuilder().occupiedSubLocations(orderData.numberOfPersons()).build())
                    .orderData(orderData)
                    .update();
            getView().updateUI(mWorkspace);

        }, throwable -> handleRxError("Set number of guests", throwable));
    }

    // Set number of guests
    public void setGuestsNumber(UUID orderId, int numberOfGuests, Bundle data) {
        // Nothing happens without a workspace order.
        SelectableOrderData order = mWorkspace.order();
        if (order == null) {
            return;
        }
        if (data == null) {
            data = new Bundle();
        }
        // No number given: ask for it in a dialog
        if (numberOfGuests < 0) {
            AreaItem selArea = mWorkspace.area();
            data.putSerializable("SelArea", selArea);
            data.putSerializable("SelOrderId", orderId);

            getView().showNumberOfGuestsDialog("DlgNumberOfGuests", selArea, data);
        } else {
            mActionFactory.get(OrderAction.class)
                    .setGuestsNumber(orderId, numberOfGuests)
                    .setTag("NumberOfGuests")
                    .setExtras(data)
                    .execAsync();
        }
    }

    /**
     * A null note opens the note dialog, and DlgTakeNote calls back with the text.
     */
    public void setNote(OrderItem orderItem, String note) {
        if (note == null) {
            Bundle extras = new Bundle(1);
            extras.putSerializable("SelOrderItem", orderItem);
            getView().showTakeNoteDialog("DlgTakeNote", orderItem, extras);
        } else {
            mActionFactory.get(OrderAction.class)
                    .setNote(mWorkspace.orderId(),orderItem, note)
                    .execAsync();
        }
    }

    public void setOrderItemExtraOptions(OrderItem orderItem, List<ExtraOptionsItem> options) {
        // Null options open the options dialog for the item; DlgExtraOptionsChange calls back with
        // the choice.
        if (options == null) {
            Bundle extras = new Bundle(1);
            extras.putSerializable("SelOrderItem", orderItem);

            getView().showExtraOptionsDialog("DlgExtraOptionsChange", orderItem, extras);
        } else {
            mActionFactory.get(OrderAction.class)
                    .setExtraGlobalOptions(mWorkspace.orderId(), orderItem, options)
                    .setTag("ExtraOptions")
                    .execAsync();
        }
    }


    /**
     * Rx version. The dialog shows the area name and the current description, and only a positive
     * answer sends the new text.
     */
    public void setOrderDescription() {
        SelectableOrderData order = mWorkspace.order();
        if (order == null) {
            return;
        }
        MaybeConsumers.subscribeAutoDispose(getView().showOrderDescriptionDialog(order.data().areaName(), order.data().description())
                .filter(retValue -> retValue.choice == RxDialogChoice.POSITIVE)
                .flatMap(retValue -> servicesFactory.obtain(OrderService.class)
                        .map(orderService -> orderService.setDescription(order.data().id(), retValue.stringValue))
                        .compose(RxUtils.applyMaybeSchedulers())), composite, this::updateOrderData,
                throwable -> handleRxError("Set order description", throwable));
    }

    /**
     * A null description opens the dialog under DlgEditOrderDesc. The SetDescription result stores
     * DescText in the workspace order.
     */
    public void setOrderDescription(String description, Bundle data) {
        SelectableOrderData order = mWorkspace.order();
        if (order == null) {
            return;
        }
        // Show UI Dialog to change
        if (description == null) {
            String title = order.data().areaName();
            String note = order.data().description();
            getView().showOrderDescriptionDialog("DlgEditOrderDesc", title, note, data);
        } else {
            UUID orderId = order.data().id();
            mActionFactory.get(OrderAction.class)
                    .setDescription(orderId, description)
                    .setTag("SetDescription")
                    .setExtras(data)
                    .execAsync();
        }
    }

    public void setPagerNumber(UUID orderId, int pagerNumber) {
        SelectableOrderData order = mWorkspace.order();
        if (order == null) {
            return;
        }
        // A negative number opens the dialog prefilled with the order's take-away id. 0 or more is
        // sent, and the SetPagerNumber result reports either a change or a removal.
        if (pagerNumber < 0) {
            Bundle extras = new Bundle();
            extras.putSerializable("SelOrderId", orderId);
            getView().showPagerNumberDialog("DlgPagerNumber", mWorkspace.order().data().takeAwayId(), extras);
        } else {
            mActionFactory.get(OrderAction.class)
                    .setPagerNumber(orderId, pagerNumber)
                    .setTag("SetPagerNumber")
                    .execAsync();
        }
    }

    /**
     * Does nothing once payment has started. With no level, it fetches the list (the
     * GetPriceLevels result calls back with it and keeps the pincode) or shows the list it was
     * given. With a level, it asks for the code or sends the change.
     */
    public void setPriceLevel(List<PriceLevel> priceLevels, PriceLevel priceLevel, String pinCode) {
        SelectableOrderData order = mWorkspace.order();
        if (order == null || order.data().isPaymentStarted()) {
            return;
        }

        if (mWorkspace.session().permission(Session.Permission.PRICE_LEVEL_SELECTION) == Session.PermissionValue.NO) {
            getView().showSnackbarMessage(R.string.msg_permission_no_price_level);
        } else {
            if (priceLevel == null) {
                if (priceLevels == null) {
                    mActionFactory.get(OrderAction.class)
                            .getPriceLevels()
                            .setTag("GetPriceLevels")
                            .setExtra("Pincode", pinCode)
                            .execAsync();
                } else {
                    Bundle extras = new Bundle();
                    extras.putString("Pincode", pinCode);
                    getView().showSelectPriceLevelDialog("DlgPriceLevel", priceLevels, extras);
                }
            } else {
                if (pinCode == null && mWorkspace.session().permission(Session.Permission.PRICE_LEVEL_SELECTION) == Session.PermissionValue.ASK_CODE) {
                    Bundle extras = new Bundle();
                    extras.putSerializable("SelPriceLevel", priceLevel);
                    getView().showPincodeDialog("DlgManagerPriceLevel", extras);
                } else {
                    mActionFactory.get(OrderAction.class)
                            .setPriceLevel(order.data().id(), priceLevel, pinCode)
                            .setTag("SetPriceLevel")
                            .execAsync();
                }
            }
        }
    }

    public void setRelation(UUID orderId) {
        final SelectableOrderData order = mWorkspace.order();
        if (order == null) {
            return;
        }
        // Removing the relation is offered only when one is linked.
        boolean deleteAllowed = order.data().relationId() != null;
        if (mWorkspace.session().scanServicesEnabled()) {
            showScanRelationDialog(orderId, deleteAllowed);
        } else {
            showRelationDialog(orderId, deleteAllowed);
        }
    }

    /**
     * Subscribed to onDestroyComposite, so a pause does not drop it. Scan events are ignored from
     * subscribe until the flow ends.
     */
    public void showRelationDialog(UUID orderId, boolean deleteAllowed) {
        MaybeConsumers.subscribeAutoDispose(getView().showFindRelationRxDialog(ServicesUtils.toUuid(800L), deleteAllowed, null, false)
                .flatMap(relation ->
                        servicesFactory.obtain(OrderService.class)
                                .map(orderService -> orderService.setRelation(orderId, relation.reservationId()))
                                .compose(RxUtils.applyMaybeSchedulers()))
                .doOnSubscribe(disposable -> ignoreScanEvents = true)
                .doFinally(() -> ignoreScanEvents = false)
                , disposeOnDestroy(),
                orderData -> {
                    mWorkspace.updateBuilder()
                            .orderData(orderData)
                            .update();
                    getView().updateUI(mWorkspace);

                },
                throwable -> handleRxError("Show search relation dialog", throwable));
    }


    /**
     * Here the dialog sets the relation itself. Afterwards the order is reopened so the workspace
     * holds fresh data, then redrawn.
     */
    public void showScanRelationDialog(UUID orderId, boolean deleteAllowed) {
        MaybeConsumers.subscribeAutoDispose(getView().showScanFindRelationRxDialog(ServicesUtils.toUuid(800L), deleteAllowed, null, orderId)
                        .flatMap(result -> openOrder(mWorkspace.area(), orderId, false))
                .doOnSubscribe(disposable -> ignoreScanEvents = true)
                .doFinally(() -> ignoreScanEvents = false), disposeOnDestroy(),
                orderData -> getView().updateUI(mWorkspace),
                throwable -> handleRxError("Show scan relation dialog", throwable));
    }


    public void setServiceLevel(OrderItem orderItem, UUID serviceLevel) {
        SelectableOrderData order = mWorkspace.order();
        if (order == null) {
            return;
        }
        // A null level shows all the order's service levels for the item.
        if (serviceLevel == null) {
            Bundle extras = new Bundle();
            extras.putSerializable("SelOrderItem", orderItem);
            List<ServiceLevel> serviceLevels = order.data().serviceLevels();
            getView().showServiceLevelDialog("DlgServiceLevel", orderItem, serviceLevels, extras);
        } else {
            UUID orderId = mWorkspace.orderId();
            mActionFactory.get(OrderAction.class)
                    .changeServiceLevel(orderId, orderItem, serviceLevel)
                    .setTag("ServiceLevel")
                    .execAsync();
        }
    }

    public void setServiced(final AreaItem area, final UUID orderId) {
        // The SetServiced result shows a message and reports the tag.
        mActionFactory.get(AreaAction.class)
                .setServiced(area.id(), orderId)
                .setTag("SetServiced")
                .execAsync();
    }

    // Opens the camera scanner; the result comes back with request code 1001
    public void showScanCodeActivity() {
        Activity activity = getView().getActivity();
        Intent intent = new Intent(activity, CameraScanActivity.class);
        // The caller's class name is passed so the scanner can tell who started it.
        intent.putExtra("Caller", activity.getClass().getName());
        activity.startActivityForResult(intent, 1001);
    }

    /**
     * Moves the selected items to a new order on the same area; the target area is used as both
     * source and target. Requires some but not all items to be selected. The SplitOrder result
     * loads the new order.
     */
    public void splitOrder(AreaItem targetArea, UUID targetOrderId, int persons, String pinCode) {
        Bundle extras = new Bundle();
        extras.putSerializable("SelArea", targetArea);
        extras.putSerializable("SelOrderId", targetOrderId);

        SelectableOrderData order = mWorkspace.order();
        if (order == null) {
            return;
        }
        if (order.isAnySelected() && !order.isAllSelected()) {
            List<OrderItemSelection> selection = order.selection();

            mActionFactory.get(OrderAction.class)
                    .moveOrder(targetArea.id(), targetOrderId, targetArea.id(), persons, selection, true, pinCode)
                    .setExtras(extras)
                    .setTag("SplitOrder")
                    .execAsync();

        } else {
            getView().showMessage(R.string.msg_warning_please_select);
        }
    }

    /**
     * Returns 1 when the item became selected and 0 when it was deselected. It returns -1 when
     * nothing changed yet: no order, the count dialog was opened, or the item is not selectable. A
     * non-selectable discount row with nothing selected opens the discount flow, and a paid sales
     * row shows a message.
     */
    public int toggleOrderItemSelectionAt(final int position, final boolean updateUI) {
        SelectableOrderData order = mWorkspace.order();
        if (order != null) {
            OrderItem orderItem = order.item(position);
            if (orderItem.isSelectable()) {
                // An item that already has a selection entry is deselected.
                if (order.itemSelection(orderItem) != null) {
                    order.selectItem(position, false);
                    if (updateUI) {
                        getView().updateOrderItemSelection(mWorkspace, position, orderItem, null);
                    } else {
                        onWorkspaceActionDone("OrderSelChanged", null);
                    }

                    return 0; /* deselected */
                } else {
                    // A quantity of one, or an item with a unit prompt, is selected directly
                    if (!ServicesUtils.notOne(orderItem.quantity()) || orderItem.hasUnitPrompt()) {
                        order.selectItem(position, true);
                        if (updateUI) {
                            getView().updateOrderItemSelection(mWorkspace, position, orderItem, Money.ONE);
                        } else {
                            onWorkspaceActionDone("OrderSelChanged", null);
                        }
                        return 1; /* Selected */
                    } else {
                        Bundle extras = new Bundle();
                        extras.putSerializable("SelOrderItem", orderItem);
                        extras.putInt("SelOrderItemPosition", position);
                        extras.putBoolean("UpdateUI", updateUI);
                        // The count dialog selects part of the quantity, and DlgSubSelectCount
                        // applies it.
                        getView().showSubSelectQuantityDialog("DlgSubSelectCount", orderItem, extras);
                    }
                }
            } else {
                if (orderItem.hasType(OrderType.DISCOUNT) && !order.isAnySelected()) {
                    setDiscount((List<OrderItemSelection>)null, null, null);
                } else if (orderItem.hasType(OrderType.SALES) && orderItem.hasStatus(OrderStatus.PAID)){
                    mView.showMessage(R.string.orderitem_attempt_change_paid);
                }
            }
        }

        return -1;
    }

    /**
     * All rows of a promotion toggle together. If any row is selected, all are deselected;
     * otherwise all are selected. For example, with 1 of 3 selected all three are deselected and 0
     * is returned. Returns -1 without an order.
     */
    public int togglePromotionItemSelectionAt(PromotionsOrderItem promotionsOrderItem, int position, boolean updateUI) {
        SelectableOrderData order = mWorkspace.order();
        if (order != null) {
            boolean anySelected = false;
            for (OrderItem item : promotionsOrderItem.promotions()) {
                if (order.itemSelection(item) != null) {
                    anySelected = true;
                    break;
                }
            }

            for (OrderItem item : promotionsOrderItem.promotions()) {
                order.selectItem(item, !anySelected);
            }

            if (updateUI) {
                // When selecting, the promotion's quantity is passed to the view; when
                // deselecting, null is passed.
                getView().updateOrderItemSelection(mWorkspace, position, promotionsOrderItem, !anySelected ? promotionsOrderItem.quantity() : null);
            } else {
                onWorkspaceActionDone("OrderSelChanged", null);
            }

            return !anySelected ? /* Selected */1 :  /* deselected */0;
        }

        return -1;
    }

    private void afterReprintAction() {
        // 0 logs out. 1 starts the delayed logout and still shows the success message, as 2 does.
        switch (shouldAutoLogout()) {
            case 0:
                mNavController.logout(true, null);
                return;
            case 1:
                mNavController.startDelayedLogout(null);
                // falls through to show the reprint message
            case 2:
                getView().showMessage(R.string.msg_order_reprint_ok);
        }
    }

    // 0: log out now, 1: log out after a delay, 2: no automatic logout
    private int shouldAutoLogout() {
        // Auto logoff applies when the area has it or the setting is ALWAYS. A non-zero delay
        // gives the delayed variant.
        if (mWorkspace.area().hasAutoLogoff()
                || StringUtils.equals(mWorkspace.settings().getString(Settings.Meta.AUTO_LOGOFF), "ALWAYS")) {
            if (mWorkspace.settings().getInt(Settings.Meta.AUTO_LOGOFF_DELAY) != 0) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return 2;
        }
    }

    /**
     * Moves the workspace after a successful move. A partial move stays on the source area with
     * the new order's id; a full move goes to the target area. ORDER_MOVED is always set.
     * ORDER_MOVED_FROM_POS is read from the area before the update, so it records the area the
     * order left.
     */
    private void finalizeMoveOrder(String action, OrderData orderData, Bundle data) {
        AreaItem selArea = (AreaItem) getSerializable(data, "SelArea");
        AreaItem targetArea = (AreaItem) getSerializable(data, "TargetArea");

        if (mWorkspace.order() != null) {
            if (StringUtils.equals(action, "PartialMoveOrder")) {
                // The workspace still holds the former order id, so switch it to the new order
                mWorkspace.updateBuilder()
                        .area(selArea)
                        .orderId(orderData.id())
                        .orderData(orderData)
                        .set(Workspace.WorkspaceFlag.ORDER_MOVED)
                        .set(Workspace.WorkspaceFlag.ORDER_MOVED_FROM_POS, mWorkspace.area().hasType(AreaItem.Type.POS))
                        .update();
            } else {
                mWorkspace.updateBuilder()
                        .area(targetArea)
                        .orderId(orderData.id())
                        .orderData(orderData)
                        .set(Workspace.WorkspaceFlag.ORDER_MOVED)
                        .set(Workspace.WorkspaceFlag.ORDER_MOVED_FROM_POS, mWorkspace.area().hasType(AreaItem.Type.POS))
                        .update();
            }
        } else {
            mWorkspace.updateBuilder()
                    .area(selArea)
                    .set(Workspace.WorkspaceFlag.ORDER_MOVED)
                    .set(Workspace.WorkspaceFlag.ORDER_MOVED_FROM_POS, mWorkspace.area().hasType(AreaItem.Type.POS))
                    .update();
        }
        onWorkspaceActionDone(action, data);
        mView.showMessage(R.string.order_moved_successfully);
    }

    /**
     * Adds the action id that the CancelCashAction handler uses to decide where to navigate.
     */
    private void internalCancelCashAction(boolean showConfirm, int actionId, Bundle extras) {
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putInt("SelActionId", actionId);

        if (showConfirm) {
            mView.showConfirmYesNoDialog("DlgCancelCashAction",
                    R.string.menu_dialog_confirm_cancel_title,
                    R.string.menu_dialog_confirm_cancel_order_message,
                    extras
            );

        } else {
            mActionFactory.get(PaymentAction.class)
                    .cancelCashAction(mWorkspace.orderId())
                    .setTag("CancelCashAction")
                    .setExtras(extras)
                    .execAsync();
        }

    }

    /**
     * When showConfirm is set, the workspace must hold an order, because the message depends on
     * whether it has confirmed items.
     */
    private void internalCancelOrder(boolean showConfirm, int actionId, Bundle data) {
        if(data == null) {
            data = new Bundle();
        }
        data.putInt("SelActionId", actionId);

        if(showConfirm) {
            int msg;

            if(mWorkspace.order().data().attribute(OrderData.HAS_CONFIRMED_ITEMS)) {
                msg = R.string.menu_dialog_confirm_cancel_changes_message;
            }
            else {
                msg = R.string.menu_dialog_confirm_cancel_order_message;
            }

            mView.showConfirmYesNoDialog("DlgCancel", R.string.menu_dialog_confirm_cancel_title, msg, data);
        }
        else {
            UUID orderId = mWorkspace.orderId();
            mActionFactory.get(OrderAction.class).cancelOrder(orderId).setTag("CancelOrder").setExtras(data).execAsync();
        }
    }

    /**
     * Refuses while any action is running or while an item is still in an online EFT state. The
     * workspace must hold an order.
     */
    private void internalCancelPayments(boolean showConfirm, int actionId, Bundle data) {
        SelectableOrderData order = mWorkspace.order();

        if(mActionFactory.hasAnyRunningTask()) {
            getView().showMessage(R.string.msg_task_in_progress);
            return;  // one action at a time
        }

        for(OrderItem item:order.data().items()) {
            if(item.hasStatus(OrderStatus.EFT_ONLINE)) {
                getView().showMessage(R.string.tender_finish_payment_first);
                return;
            }
        }

        // cancel all payments of the order..
        if(data == null) {
            data = new Bundle();
        }
        data.putInt("SelActionId", actionId);

        if(showConfirm) {
            getView().showConfirmYesNoDialog("DlgCancelPayment",
                    R.string.tender_dialog_cancel_payment_title, R.string.tender_dialog_cancel_payment_message, data);
        }
        else {
            mActionFactory.get(PaymentAction.class).cancelPayment(mWorkspace.orderId()).setTag("CancelPayment").setExtras(data).execAsync();
        }
    }

    /**
     * The workspace must hold an order. Nothing happens while any task runs. Closable orders are
     * closed instead of committed. Otherwise the method confirms, commits pending changes, or,
     * when there is nothing to commit, performs the SelActionTag follow-up directly, or finalizes.
     */
    private void internalCommitOrder(boolean showConfirm, Bundle data, boolean commitBeforePay) {
        SelectableOrderData order = mWorkspace.order();
        OrderData orderData = order.data();

        if(!mActionFactory.hasAnyRunningTask()) {
            if(orderData.isOrderCanBeClosed()) {
                closeOrder(false, data);
            }
            else if(showConfirm) {
                mView.showConfirmDialog("DlgConfirmCommit", R.string.menu_dialog_confirm_order_title, R.string.menu_dialog_confirm_order_message, data);
            }
            else {
                if(orderData.attribute(OrderData.HAS_NEW_ITEMS | OrderData.HAS_MODIFIED)) {
                    internalCommitOrderAction(mWorkspace.orderId(), false, false, "CommitOrder", data, commitBeforePay);
                }
                else if(data != null && data.containsKey("SelActionTag")) {
                    String actionTag = data.getString("SelActionTag");

                    if(StringUtils.equals(actionTag, "GoToStock")) {
                        // These branches mirror the CommitOrder result handler, for the case where
                        // no commit was needed.
                        mNavController.execNavDrawerAction(R.id.menu_app_stock_editor, OnActionClickListener.SHORT_TAP);
                    }
                    // preserve extra params
                    else if(StringUtils.equals(actionTag, "GoToOrderFilters")) {
                        mNavController.execNavDrawerAction(R.id.menu_app_order_search, OnActionClickListener.SHORT_TAP, data);
                    }
                    else if(StringUtils.equals(actionTag, "GoToUnexpectedPayments")) {
                        mNavController.execNavDrawerAction(R.id.menu_app_unexpected_payments, OnActionClickListener.SHORT_TAP);
                    }
                    else if(StringUtils.equals(actionTag, "GoToCustomerAccounts")) {
                        mNavController.execNavDrawerAction(R.id.menu_app_customer_accounts, OnActionClickListener.SHORT_TAP);
                    }
                    else if(StringUtils.equals(actionTag, "GoToSalesChannels")) {
                        mNavController.execNavDrawerAction(R.id.menu_app_sales_channels, OnActionClickListener.SHORT_TAP);
                    }
                    else {
                        onWorkspaceActionDone(actionTag, null);
                    }
                }
                else {
                    // Nothing to commit and no follow-up: the order is finished as if the commit
                    // had returned.
                    internalFinalizeOrder("CommitOrder", null);
                }
            }
        }
    }

    private void internalCommitOrderAction(UUID orderId, boolean closeAfterTender, boolean forcePrintViaServer, String tag, Bundle data, boolean commitBeforePay) {
        // Orders with HAS_WORKFLOW commit through the EFT dialog in TOP_UP_COMMIT mode, and its
        // positive result reopens the order under the same tag. Other orders commit directly.
        if(mWorkspace.order().data().attribute(OrderData.HAS_WORKFLOW)) {
            if(data == null) {
                data = new Bundle();
            }

            // An order id already in the extras is not overwritten.
            if(data.containsKey("SelOrderId") == false) {
                data.putSerializable("SelOrderId", orderId);
            }

            data.putString("EFTCommitTag", tag);
            data.putSerializable("EFTFunction", EFTPaymentDialog.EFTFunctions.TOP_UP_COMMIT);
            data.putBoolean("EFTCommitBeforePay", commitBeforePay);
            getView().showEFTPaymentDialog("DlgEFTCommit", mWorkspace.orderId(), data);
        }
        else {
            mActionFactory.get(OrderAction.class).commitOrder(orderId, closeAfterTender, forcePrintViaServer, commitBeforePay).setTag(tag).setExtras(data).execAsync();
        }
    }

    /**
     * With a single selection, returns its discount, which may be null. With several, returns the
     * first non-null one. With no selection, returns the discount of the first DISCOUNT row in the
     * order.
     */
    private static Discount internalGetActualDiscount(SelectableOrderData order, List<OrderItemSelection> selections) {
        if(selections != null) {
            if(selections.size() == 1) {
                OrderItemSelection selection = selections.get(0);
                return selection.discount;
            }
            else {
                for(int i = 0; i < selections.size(); i++) {
                    OrderItemSelection selection = selections.get(i);

                    if(selection.discount != null) {
                        return selection.discount;
                    }
                }
            }
        }
        else {
            // scan order for discount
            for(int i = 0; i < order.size(); i++) {
                OrderItem item = order.item(i);

                if(item.hasType(OrderType.DISCOUNT)) {
                    return item.discount();
                }
            }
        }

        return null;
    }

    /**
     * With one selected item, returns its price times the selected quantity; for example, price
     * 4.00 with 3 selected gives 12.00. Without a selection quantity it returns the unit price. In
     * every other case it returns the order total.
     */
    private static Money internalGetMaxDiscount(SelectableOrderData order) {
        if(order.selectionSize() == 1) {
            OrderItem item = order.selectedItems().get(0);
            Money qty = order.itemSelection(item);
            return qty != null ? item.price().multiply(qty.toDouble()) : item.price();
        }

        return order.data().total();
    }

    /**
     * Ends the order after a commit, close or delete. A partially paid order (not closable but
     * read-only) with no split target stays on screen as a closed order; otherwise the order is
     * cleared. Then the auto-logout setting decides. Without an immediate logout, a split target
     * opens when the setting is ORDER_SCREEN, and otherwise the action tag is reported.
     */
    protected void internalFinalizeOrder(String actionTag, String displayMessage) {
        UUID targetId = mWorkspace.targetOrderId();
        OrderData od = mWorkspace.order().data();
        TargetScreen tg = TargetScreen.from(mWorkspace.settings().getString(Settings.Meta.SPLIT_AFTER_TENDER));

        boolean isPartiallyPaid = (!od.isOrderCanBeClosed() && od.attribute(OrderData.READ_ONLY));

        if(isPartiallyPaid && targetId == null) {
            // show closed order
            mWorkspace.updateBuilder().set(Workspace.WorkspaceFlag.SHOW_CLOSED_ORDER, true).update();
            getView().updateUI(mWorkspace);
            getView().scrollOrderListToBottom();
        }

        if(!isPartiallyPaid) {
            // close now...
            mWorkspace.updateBuilder().clearOrder().update();
        }

        int autoLogout = shouldAutoLogout();

        // 1 starts the delayed logout and then continues like 2.
        switch(autoLogout) {
            case 1:
                mNavController.startDelayedLogout(null);
                // falls through
            case 2:
                if(StringUtils.isNotBlank(displayMessage)) {
                    getView().showMessageDialog(displayMessage);
                }

                if(targetId != null && tg == TargetScreen.ORDER_SCREEN) {
                    openOrder(mWorkspace.area(), targetId, false, null);
                }
                else {
                    onWorkspaceActionDone(actionTag, null);
                }
                break;
            case 0:
                mNavController.logout(true, null);
                break;
        }
    }

    /**
     * When the payable changed during the commit, asks whether to pay the new amount, showing the
     * old and the new values; only a positive answer continues. Otherwise the payment continues at
     * once.
     */
    private void confirmPaymentContinuation(final AreaItem area, final UUID orderId, Money inputToPay, Money amountToPay, PaymentMethod method, boolean commitBefore, boolean showConfirm,
                                            final boolean showConsolidated, String relationId, Money tipAmount, final boolean provisional, boolean showConfirmContinuation, Money oldAmountToPay) {

        final Money inputValue = inputToPay;
        final Money amountValue = amountToPay;
        final PaymentMethod paymentMethod = method;
        final boolean autoCommit = commitBefore;
        final boolean confirm = showConfirm;
        final String relId = relationId;
        final Money tip = tipAmount;

        if(showConfirmContinuation){
            final String payableFormated = getWorkspace().formatter().format(oldAmountToPay);
            final String amountFormated = getWorkspace().formatter().format(amountToPay);

            String message = String.format(getView().getString(R.string.dialog_payment_continuation_content), payableFormated, amountFormated);

            MaybeConsumers.subscribeAutoDispose(getView().showConfirmRxYesNoDialog(R.string.dialog_payment_continuation_titel, message), composite, result -> {
                if (result == RxDialogChoice.POSITIVE)
                {
                    internalPaySelectedOrder(area, orderId, inputValue, amountValue, paymentMethod, autoCommit, confirm, showConsolidated, relId, tip, provisional);
                }
            }, throwable -> handleRxError("Payment continuation confirm dialog", throwable));
        }
        else {
            internalPaySelectedOrder(area, orderId, inputValue, amountValue, paymentMethod, autoCommit, confirm, showConsolidated, relId, tip, provisional);
        }
    }

    /**
     * Single entry point for payments. The checks run in this order, and most end by opening a
     * dialog whose result calls back here: a running payment, an empty non-payable order, rounding
     * to the method's scale, a partial selection to split, uncommitted changes, a missing method,
     * a room relation, an invoice relation, the calculator, the provisional or tip choice, EFT, a
     * room area, a customer account, and finally registerPayment.
     */
    private void internalPaySelectedOrder(AreaItem area, UUID orderId, Money inputToPay, Money amountPayToPay, PaymentMethod method, boolean commitBefore, boolean showConfirm, boolean showConsolidated, String relationId, Money tipAmount, boolean provisionalPayment) {
        Money amountToPay = amountPayToPay;
        SelectableOrderData order = mWorkspace.order();
        boolean isProvisionalPayment = provisionalPayment;

        if(order != null) {
            // hm only one payment at the time
            if(mActionFactory.hasRunningTask("PayOrder") || paymentStarted) {
                getView().showSnackbarMessage(R.string.tender_other_payment_in_progress);
                return;
            }
            OrderData orderData = order.data();

            // An order that is not payable and has no items only accepts a non-zero input, and
            // that payment becomes provisional.
            if(!orderData.attribute(OrderData.PAYABLE)) {
                if(orderData.items().isEmpty()) {
                    if(ObjectUtils.compare(inputToPay, Money.ZERO) == 0) {
                        return;
                    }

                    if(!provisionalPayment) {
                        isProvisionalPayment = true;
                    }
                }
            }

            // The input must be a multiple of the method's scale. For example, with scale 0.05, an
            // input of 2.35 passes, while 2.37 leaves a remainder of 0.02 and is refused.
            if(method != null && method.scale().compareTo(BigDecimal.ZERO) != 0 && ObjectUtils.compare(inputToPay, Money.ZERO) != 0) {
                if(inputToPay.toBigDecimal().remainder(method.scale()).compareTo(BigDecimal.ZERO) != 0) {
                    getView().showSnackbarMessage(String.format(getView().getString(R.string.tender_input_not_rounded), method.scale()));
                    return;
                }
            }

            // Every input is saved so each dialog and result below can resume the payment.
            Bundle data = new Bundle();
            data.putSerializable("SelArea", area);
            data.putSerializable("SelOrderId", orderId);
            data.putString("InputToPay", inputToPay.toString());
            data.putString("AmountToPay", amountToPay.toString());
            data.putString("AmountPayable", orderData.amountPayable().toString());
            data.putSerializable("PaymentMethod", method);
            data.putBoolean("AutoCommit", commitBefore);
            data.putBoolean("PaymentStarted", orderData.isPaymentStarted());
            data.putBoolean("ShowConfirm", showConfirm);
            data.putBoolean("ShowConsolidated", showConsolidated);
            data.putString("RelationId", relationId);
            data.putString("TIP", tipAmount.toString());
            data.putBoolean("PROVISIONAL", isProvisionalPayment);

            // only part of the order is selected: split off the selection first
            if(order.isAnySelected() && !order.isAllSelected()) {
                if(showConfirm) {
                    getView().showConfirmDialog("DlgConfirmPartialPay",
                            R.string.common_confirm_title, R.string.order_confirm_pay_selected, data);
                }
                else {
                    internalSplitOrder(0, true, data);
                }
                return;
            }

            // New items, or modifications made before payment started, are committed first. The
            // CommitBeforePay result recomputes the amount and comes back through
            // confirmPaymentContinuation.
            if(orderData.attribute(OrderData.HAS_NEW_ITEMS) || (orderData.attribute(OrderData.HAS_MODIFIED) && orderData.isPaymentStarted() == false)) {
                internalCommitOrderAction(orderId, true, false, "CommitBeforePay", data, true);
                return;
            }

            // No method: the subclass is only told to refresh.
            if(method == null) {
                onWorkspaceActionDone("PayOrder", null);  // refresh
                return;
            }

            // present selection dialog with possible room relations for inhouse payments only
            boolean checkRoomRelations = method.hasType(PaymentMethod.Type.ROOM) && orderData.attribute(OrderData.HAS_NEW_ITEMS | OrderData.HAS_CONFIRMED_ITEMS | OrderData.HAS_MODIFIED);

            if(checkRoomRelations) {
                if(!StringUtils.isEmpty(relationId) && !relationId.equals(orderData.relationId())) {
                    //Relation has changed, do payment now
                }
                else if(method.hasType(PaymentMethod.Type.ONLINE)) {
                    getView().showFindRelationDialog("DlgFindRelationRoom", ServicesUtils.toUuid(801L), false, data);
                    return;
                }
            }
            // Invoice payments need a relation first. DlgFindRelation sets it, and the SetRelation
            // result calls back with the relation.
            if(method.hasType(PaymentMethod.Type.INVOICE)) {
                if(StringUtils.isEmpty(relationId)) {
                    boolean orderHasCompany = orderData.relationId() != null;
                    getView().showFindRelationDialog("DlgFindRelation", ServicesUtils.toUuid(800L), orderHasCompany, data);
                    return;
                }
            }

            // A non-zero amount on a calculator method opens the calculator with the method's
            // rounded payable.
            if(method.showCalculatorDialog() && ObjectUtils.compare(amountToPay, Money.ZERO) != 0)  {
                Money toPay = getAmountPayable(orderData, order, method);
                getView().showExtraCalculatorDialog("DlgExtraCalculate", method.rateForCoins(), toPay, inputToPay, method.rawText(), data);
                return;
            }

            // Tips and provisional payments are only offered when partial payment is allowed and
            // the order total is not negative.
            boolean isNegativeOrder = orderData.total().compareTo(Money.ZERO) < 0;
            boolean blockPartialPayment = method.blockPartialPayment();

            if (!blockPartialPayment && !isNegativeOrder) {

                // Asks whether to keep the order open when all of these hold: a real,
                // non-provisional input covers the payable, no tip has been chosen yet, and the
                // keep-open permission is not NO. With tipping on, the amount must equal the
                // payable exactly; with tipping off, it may be the payable or more.
                if (!isProvisionalPayment && inputToPay.compareTo(Money.ZERO) > 0
                        && ((keepOrderOpenAfterExcessPaymentPermissionEnabled() && tipAmount.compareTo(Money.ZERO) < 0 && ((amountToPay.compareTo(orderData.amountPayable()) == 0 && mWorkspace.session().tippingEnabled()) || (amountToPay.compareTo(orderData.amountPayable()) >= 0 && !mWorkspace.session().tippingEnabled()))))) {
                    showProvisionalPaymentDialog(data);
                    return;
                }

                if (tipAmount.compareTo(Money.ZERO) < 0) // case: exceeding payment and default tipping (without tip selected)
                {
                    Money expectedAmountToPay = getAmountPayable(orderData, order, method);
                    // The received amount is the input times rateForCoins, rounded half up to two
                    // decimals. maxTipValue is the received amount minus the expected amount. For
                    // example, 20.00 at rate 1 against 17.50 gives 2.50.
                    Money receivedAmount = inputToPay.multiply(method.rateForCoins().toDouble());

                    //2 decimal rounding
                    BigDecimal maxExpectedDecimalScale = receivedAmount.toBigDecimal().setScale(2, BigDecimal.ROUND_HALF_UP);
                    receivedAmount = MoneyFactory.fromBigDecimal(maxExpectedDecimalScale);


                    Money maxTipValue = receivedAmount.subtract(expectedAmountToPay);

                    // first case for exceeding payment with tipping enabled
                    if (mWorkspace.session().tippingEnabled() && maxTipValue.compareTo(Money.ZERO) > 0 && !isProvisionalPayment && !orderData.attribute(OrderData.NO_TURNOVER)) {
                        getTipAmount(data, maxTipValue, expectedAmountToPay);
                        return;
                    }
                    else {
                        // second case for exceeding payment with tipping disabled
                        tipAmount = Money.ZERO;
                        data.putString("TIP", tipAmount.toString());
                    }
                }
            }
            else if (tipAmount.compareTo(Money.ZERO) < 0) {
                tipAmount = Money.ZERO;
                data.putString("TIP", tipAmount.toString());
            }

            if(method.hasType(PaymentMethod.Type.EFT) && ObjectUtils.compare(amountToPay, Money.ZERO) != 0) {
                // EFT payments need every French menu to be fully ordered.
                if(FullyOrderedFrenchMenuChecker.check(orderData) == false) {
                    getView().showSnackbarMessage(R.string.msg_french_menu_not_fully_ordered);
                    return;
                }

                if(method.hasType(PaymentMethod.Type.ONLINE)) {
                    // The online EFT dialog performs the payment. The guard stays set until the
                    // DlgEFTPayment result.
                    paymentStarted = true;
                    data.putSerializable("EFTFunction", EFTPaymentDialog.EFTFunctions.PAYMENT);
                    getView().showEFTPaymentDialog("DlgEFTPayment", mWorkspace.orderId(), data);
                }
                else {
                    // Offline EFT first shows a warning, and DlgOfflineWarning then registers the
                    // payment.
                    getView().showConfirmDialog("DlgOfflineWarning",
                            R.string.tender_dialog_offline_tender_title, R.string.tender_dialog_offline_tender_message, data);
                }
                return;
            }

            if(checkRoomRelations) {
                // A newly found room relation pays through the EFT dialog, in the same way as an
                // online payment.
                if(!StringUtils.isEmpty(relationId) && !relationId.equals(orderData.relationId())) {
                    paymentStarted = true;
                    data.putSerializable("EFTFunction", EFTPaymentDialog.EFTFunctions.PAYMENT);//reuse EFT dialog for room payment too
                    getView().showEFTPaymentDialog("DlgEFTPayment", mWorkspace.orderId(), data);
                    return;
                }
                else if(!method.hasType(PaymentMethod.Type.ONLINE)) {
                    UUID rootAreaId = method.rootAreaId();
                    // Offline room methods ask for the room area, starting from the method's root
                    // area.
                    getView().showSelectAreaDialog("DlgSelAreaToPay", SelectAreaDialog.MODE_ROOMSELECT, rootAreaId, rootAreaId, false, data);
                    return;
                }
            }

            if (method.hasType(PaymentMethod.Type.CUSTOMER_ACCOUNT))
            {
                // Customer account payments run their own relation and account checks before the
                // EFT dialog.
                customerAccountPayment(orderId, method, relationId, data);
                return;
            }

            // The guard is set before the request is sent and cleared when the PayOrder result
            // arrives.
            paymentStarted = true;
            mActionFactory.get(PaymentAction.class).registerPayment(area.id(), orderId, method, null, inputToPay, amountToPay, orderData.isPaymentStarted(), showConsolidated, relationId, tipAmount, isProvisionalPayment)
                    .setTag("PayOrder").setExtras(data).execAsync();
        }
    }

    /**
     * Returns the payable amount, replaced by the first rounding entry that matches the method's
     * id, if there is one.
     */
    private Money getAmountPayable(OrderData orderData, SelectableOrderData order, PaymentMethod method)
    {
        Money toPay = orderData.amountPayable();

        for (RoundedAmount ra : order.data().rounding())
        {
            if (ObjectUtils.equals(ra.paymentMethodId, method.id()))
            {
                toPay = ra.amountValue;
                break;
            }
        }

        return toPay;
    }

    /**
     * True for YES, ASK_CODE and any value other than NO.
     */
    private boolean keepOrderOpenAfterExcessPaymentPermissionEnabled() {
        return mWorkspace.session().permission(Session.Permission.KEEP_ORDER_OPEN_AFTER_EXCESS_PAYMENT) != Session.PermissionValue.NO;
    }

    /**
     * A positive answer pays normally; any other answer makes the payment provisional. The tip is
     * set to 0, so the provisional and tip checks in internalPaySelectedOrder are skipped on this
     * second pass.
     */
    private void showProvisionalPaymentDialog(Bundle data){
        MaybeConsumers.subscribeAutoDispose(getView().showConfirmRxYesNoDialog(R.string.common_confirm_title, R.string.provisional_payment_confirm_message),
                composite, result -> {

            AreaItem area = (AreaItem)getSerializable(data, "SelArea");
            UUID orderId = (UUID)getSerializable(data, "SelOrderId");
            Money inputToPay = getMoney(data, "InputToPay");
            Money amountToPay = getMoney(data, "AmountToPay");
            PaymentMethod method = (PaymentMethod) getSerializable(data, "PaymentMethod");
            boolean commitBefore = getBoolean(data, "AutoCommit");
            boolean showConfirm = getBoolean(data, "ShowConfirm");
            boolean showConsolidated = getBoolean(data, "ShowConsolidated");
            String relationId = getString(data, "RelationId");
            Money tip = Money.ZERO;
            boolean provisionalPayment = (result != RxDialogChoice.POSITIVE);


            internalPaySelectedOrder(area, orderId, inputToPay, amountToPay, method, commitBefore, showConfirm, showConsolidated, relationId, tip, provisionalPayment);

        },
        throwable -> handleRxError("Provisional payment confirm dialog", throwable));
    }

    //
    // ---------------------------------------------------------------------------------------------
    // Privates
    // ---------------------------------------------------------------------------------------------
    //
    private Maybe<PrintOrderInfo> rxReprintOrderAskPincode(PrintOrderInfo info) {

        // With ASK_CODE the pincode dialog opens, and a non-positive answer ends the chain empty.
        // Other permissions pass info on unchanged.
        if (mWorkspace.session().permission(Session.Permission.REPRINT_ORDER) == Session.PermissionValue.ASK_CODE) {
            return getView().showPincodeRxDialog()
                .filter(retValue -> retValue.choice == RxDialogChoice.POSITIVE)
                .map(retValue -> {
                    info.setPincode(retValue.stringValue);
                    return info;
                });
        }
        return Maybe.just(info);
    }

    private Maybe<PrintOrderInfo> rxSelectPrinter(PrintOrderInfo info) {

        // With 0 printers the name is empty, with 1 printer it is chosen automatically, and with
        // more the user picks one.
        if (info.choosePrinter) {
            return servicesFactory.obtain(OrderService.class)
                .map(OrderService::getPrinters)
                .compose(RxUtils.applyMaybeSchedulers())
                .flatMap(printers -> {
                    if (printers.size() == 0) {
                        return Maybe.just("");
                    } else if (printers.size() == 1) {
                        return Maybe.just(printers.get(0).ldn);
                    } else {
                        return getView().showSelectPrinterDialog(printers)
                            .map(printer -> printer.ldn);
                    }
                })
                .map(info::setPrinterLDN);
        }
        return Maybe.just(info);
    }

    private Maybe<PrintOrderInfo> rxAskPrintNotSansDetail(PrintOrderInfo info, boolean simplifiedAllowed) {

        // The ticket style choice appears only when allowed by the caller and enabled in the
        // session. NORMAL leaves notSansDetail false.
        if (simplifiedAllowed && mWorkspace.session().isSimplifiedTicketEnabled()) {
            List<GenericDialogChoice<String>> options = new ArrayList<>();
            options.add(new GenericDialogChoice<>(getView().getString(R.string.dialog_select_reprint_mode_normal), "NORMAL"));
            options.add(new GenericDialogChoice<>(getView().getString(R.string.dialog_select_reprint_mode_notsansdetail), "NOTSANSDETAIL"));
            return getView().showNotSansDetailChoiceDialog(options)
                .map(choice -> {
                    if (choice.option.equals("NOTSANSDETAIL")) {
                        info.setNotSansDetail(true);
                    }
                    return info;
                });
        }
        return Maybe.just(info);
    }

    /**
     * Offers what to do with an overpayment. CHANGE means tip 0, TIP means the whole overpayment,
     * PROVISIONAL returns the -1 marker, and CUSTOM asks for an amount. The payment is then
     * repeated with that tip.
     */
    public void getTipAmount(Bundle data, Money overPay, Money amountPayable) {

        Formatter formatter = mWorkspace.formatter();
        // The overpayment with its currency symbol is put into the option labels.
        String opStr = formatter.getCurrencySymbol() + formatter.format(overPay);
        List<GenericDialogChoice<String>> options = new ArrayList<>();
        options.add(new GenericDialogChoice<>(String.format(getView().getString(R.string.tipping_choice_change), opStr), "CHANGE"));
        options.add(new GenericDialogChoice<>(String.format(getView().getString(R.string.tipping_choice_tip), opStr), "TIP"));
        options.add(new GenericDialogChoice<>(getView().getString(R.string.tipping_choice_custom), "CUSTOM"));
        // The provisional option appears only when the keep-open permission is not NO.
        if (keepOrderOpenAfterExcessPaymentPermissionEnabled()) {
            options.add(new GenericDialogChoice<>(String.format(getView().getString(R.string.tipping_choice_provisional)), "PROVISIONAL"));
        }
        MaybeConsumers.subscribeAutoDispose(getView().showTipChoiceDialog(options)
            .flatMap(tipChoice -> {
                switch (tipChoice.option) {
                    case "TIP":
                        return Maybe.just(overPay);
                    case "CHANGE":
                        return Maybe.just(Money.ZERO);
                    case "PROVISIONAL":
                        return Maybe.just(MoneyFactory.fromDouble(-1));
                    default:
                        return getView().showTipAmountDialog(amountPayable, overPay);
                }
            }), composite,
            result -> {
                Money tip = result;
                AreaItem area = (AreaItem)getSerializable(data, "SelArea");
                UUID orderId = (UUID)getSerializable(data, "SelOrderId");
                Money inputValue = getMoney(data, "InputToPay");
                Money amountToPay = getMoney(data, "AmountToPay");
                PaymentMethod method = (PaymentMethod)getSerializable(data, "PaymentMethod");
                boolean autoCommit = getBoolean(data, "AutoCommit");
                boolean showConfirm = getBoolean(data, "ShowConfirm");
                boolean showConsolidated = getBoolean(data, "ShowConsolidated");
                String relationId = getString(data, "RelationId");
                if (result.compareTo(Money.ZERO) < 0) {
                    tip = Money.ZERO; // If provisional id is -1; you still need a zero tip amount
                }
                // Any negative result, such as the -1 marker, makes the payment provisional with a
                // zero tip.
                boolean provisional = result.compareTo(Money.ZERO) < 0;
                internalPaySelectedOrder(area, orderId, inputValue, amountToPay, method, autoCommit, showConfirm, showConsolidated, relationId, tip, provisional);
            });
    }

    /**
     * Pays on a customer account. If the order has no relation, one is picked and set first. The
     * user then confirms the customer's name, the relation is set again and the order reloaded,
     * and the account's existence is checked. Only when the account exists does the EFT dialog
     * open in payment mode. Declining, or a missing account, ends the flow without payment.
     */
    public void customerAccountPayment(UUID orderId, PaymentMethod method, String relationId, Bundle extra) {
        UUID defCAS = ServicesUtils.toUuid(800L);
        // A non-null relationId skips the relation search.
        MaybeConsumers.subscribeAutoDispose(Maybe.just(relationId != null)
            .flatMap(hasRel -> {
                if (hasRel == true) {
                    return Maybe.just(relationId);
                }
                return getView().showFindRelationRxDialog(defCAS, false, method, true)
                    .map(Relation::reservationId)
                    .doOnSubscribe(disposable -> ignoreScanEvents = true)
                    .doFinally(() -> ignoreScanEvents = false)
                    .flatMap(relID -> servicesFactory.obtain(OrderService.class)
                    .map(service -> service.setRelation(orderId, relID))
                    .compose(RxUtils.applyMaybeSchedulers())
                    .map(orderData -> {
                        // Keeps the name from the server so the confirmation can show it.
                        customerName = orderData.relation();
                        return relID;
                    }));
                })
            .flatMap(relID -> {
                return getView().showConfirmRxYesNoDialog(R.string.common_confirm_title,
                    String.format(getView().getString(R.string.dialog_payment_confirmation_with_customer_account),
                    Objects.nonNull(customerName) ? customerName : mWorkspace.order().data().relation()))
                    .flatMap(rxDialogChoice -> {
                        if (rxDialogChoice == RxDialogChoice.POSITIVE) {
                            return Maybe.just(relID);
                        } else {
                            customerName = null;
                            return Maybe.empty();
                        }
                    });
            })
            .flatMap(relID -> servicesFactory.obtain(OrderService.class)
                .map(service -> service.setRelation(orderId, relID))
                .compose(RxUtils.applyMaybeSchedulers())
                .map(orderData -> {
                    mWorkspace.updateBuilder().orderData(orderData).update();
                    getView().updateUI(mWorkspace);
                    return relID;
                }))
            .flatMap(relID -> servicesFactory.obtain(PaymentService.class)
                .map(service -> {
                    // The wait message is shown inside the service step, before the account check
                    // is made.
                    getView().showSnackbarMessage(R.string.customer_account_please_wait);
                        return service.customerAccountExists(relID);
                })
                .compose(RxUtils.applyMaybeSchedulers())
                .map(exists -> {
                    // A missing account shows the relation's name, and the filter below then ends
                    // the flow.
                    if (!exists) {
                        String name = mWorkspace.order().data().relation();
                        getView().showSnackbarMessage(R.string.customer_accounts_no_account, name);
                    }
                    return exists;
                })
                .filter(exists -> exists)
                .map(exists -> relID)),
            composite,
            relID -> {
                // The guard is set only when the EFT dialog is actually opened.
                paymentStarted = true;
                extra.putSerializable("EFTFunction", EFTPaymentDialog.EFTFunctions.PAYMENT);
                getView().showEFTPaymentDialog("DlgEFTPayment", mWorkspace.orderId(), extra);
            },
            th -> handleRxError("Pay on account", th));
    }

    /**
     * Replaces the workspace order and redraws; no action tag is reported.
     */
    protected void updateOrderData(OrderData orderData) {

        mWorkspace.updateBuilder().orderData(orderData).update();
        getView().updateUI(mWorkspace);
    }

    /**
     * Editable discounts open the value dialog, prefilled with the value already active on the
     * selection or order and limited to the maximum from internalGetMaxDiscount. With more than
     * one row selected, only percentages are allowed. Non-editable discounts are applied at once.
     */
    private void internalSetDiscount(List<OrderItemSelection> selection, Discount discount) {

        // Get order info
        SelectableOrderData order = mWorkspace.order();
        if (discount.isEditable()) {

            // Make sure the discount specifies the correct initial/actual state
            Discount actual = internalGetActualDiscount(order, selection);
            Money max = internalGetMaxDiscount(order);
            if (actual != null) {
                discount = discount.newBuilder().value(actual.value(), actual.isPercent()).build();
            }
            boolean percentOnly = selection != null && selection.size() > 1;
            Bundle extra = new Bundle();
            extra.putSerializable("OrderSelection", (ArrayList)selection);
            extra.putSerializable("SelDiscount", discount);
            getView().showDiscountDialog("DlgSetDiscount", discount, max, percentOnly, extra);
        }
        else {
            setDiscount(selection, discount, null);
        }
    }

    /**
     * Pending changes are committed first under CommitBeforeSplit, and its result performs the
     * split with the saved guest count. Otherwise the selection is moved into a new order on the
     * same area under SplitToPay.
     */
    private void internalSplitOrder(int numberOfPersons, boolean loadNewOrder, Bundle extra) {

        UUID areaId = mWorkspace.area().id();
        UUID orderId = mWorkspace.orderId();
        List<OrderItemSelection> selection = mWorkspace.order().selection();
        if (extra == null) extra = new Bundle();
        if (mWorkspace.order().data().attribute(OrderData.HAS_NEW_ITEMS | OrderData.HAS_MODIFIED)) {
            extra.putInt("NumberOfPerson", numberOfPersons);
            internalCommitOrderAction(orderId, false, false, "CommitBeforeSplit", extra, false);
        }
        else {
            // SelActionTag lets a pincode retry of the denied split use the same tag.
            extra.putString("SelActionTag", "SplitToPay");
            mActionFactory.get(OrderAction.class).moveOrder(areaId, orderId, areaId, numberOfPersons, selection, loadNewOrder, null)
                .setTag("SplitToPay")
                .setExtras(extra)
                .execAsync();
        }
    }

    /**
     * Reloads the current order under RequeryPayment. AutoCommit in the extras makes the result
     * close the order when payment is complete.
     */
    private void internalRequeryPaymentData(Bundle extra) {
        mActionFactory.get(OrderAction.class)
            .openOrder(mWorkspace.area().id(), mWorkspace.orderId(), getBoolean(extra, "ShowConsolidated"))
            .setExtras(extra)
            .setTag("RequeryPayment")
            .execAsync();
    }

    /**
     * Only menu layouts 1 and 3 reload; the two calls differ in their second argument. Other
     * layouts do nothing.
     */
    private void refreshMenu(UUID menuId) {
        switch (mWorkspace.settings().getMenuLayout()) {
            case 1:
                mActionFactory.get(MenuAction.class).getMenuTree(menuId, false, true, false).execAsync();
                mView.showMessage(R.string.menu_msg_reload_started);
                break;
            case 3:
                mActionFactory.get(MenuAction.class).getMenuTree(menuId, true, true, false).execAsync();
                mView.showMessage(R.string.menu_msg_reload_started);
                break;
        }
    }

    /**
     * Subscriptions cleared in onPause.
     */
    protected CompositeDisposable disposeOnPause() {
        return composite;
    }

    /**
     * Subscriptions kept until onDestroy.
     */
    protected CompositeDisposable disposeOnDestroy() {
        return onDestroyComposite;
    }

    /**
     * Return screen name handed to the receipt screen in the OpenOrderToShow handler.
     */
    protected String getReturnScreen() {
        return "default";
    }

    //
    // Shows a message on denied rights, otherwise posts the error on the event bus
    //
    protected void handleRxError(String label, Throwable throwable) {
        Log.e("RxFlow", throwable.getClass().getSimpleName());
        throwable.printStackTrace();
        // Only a ServiceLayerException with DENY status becomes the insufficient-rights message.
        // Everything else goes to the error handlers on the bus.
        if (throwable instanceof ServiceLayerException
                && ((ServiceLayerException) throwable).errorInfo().errorStatus() == ErrorStatus.DENY) {
            getView().showSnackbarMessage(R.string.msg_insufficient_rights);
        } else {
            mEventBus.post(new ResponseErrorEvent(label, throwable));
        }
    }

    //
    // Exec the next client action as described by the WorkSpaceScreen model
    //
    protected void handleNextClientAction() {
        //
        // Get the next action to execute
        //
        ClientAction action = mWorkspace.nextClientAction();
        // One action per call. Later actions run when a result calls this again, for example after
        // a requery or SendClientAction.
        if (action == null) return;
        //
        // Execute the action
        //
        switch (action.getId()) {
        case GOTO_SCREEN:
            GotoScreenClientAction.Destination dest = ((GotoScreenClientAction)action).getDestination();
                Fragment fragment = getView().getScreenFragment();
                // The payment screen is opened only when it is not already the current fragment.
                if (dest == GotoScreenClientAction.Destination.PAYMENT_SCREEN && !(fragment instanceof PaymentFragment)) {
                    mNavController.goToPaymentScreen(mWorkspace);
                }
            break;
        case START_PAYMENT:
            StartPaymentClientAction act = (StartPaymentClientAction)action;
            // The client action supplies the amount and the method, and autoCommit is on.
            payOrder(mWorkspace.area(), mWorkspace.orderId(), act.amountToPay(), act.method(), true, false, false);
            break;
        case LOYALTY_REQUERY_ORDER:
            SelectableOrderData ord = mWorkspace.order();
            if (ord != null) {
                // Reloads the order in the form that matches its state, with or without payment
                // started.
                if (ord.data().isPaymentStarted()) {
                    requeryPaymentData();
                }
                else {
                    requeryOrderDataFlow();
                }
            }
            break;
        case LOYALTY_CLIENT_INFO:
            mActionFactory.get(PaymentAction.class).getClientInfo("<card>").setTag("ClientInfo").execAsync();
            break;
        case LOYALTY_SWIPE_CARD:
            SwipeCardClientAction a = (SwipeCardClientAction)action;
            String message = a.getTextMessage();
            int dialogId = a.getDialogId();
            int dismissActionId = a.getDismissActionId();
            getView().showCardSwipeDialog(message, dialogId, dismissActionId);
            break;
        }
    }

    //
    // Reopen the order when the device is turned around
    //
    protected void orientationChange(int orientation, int threshold) {

        // Readings are ignored while any action runs.
        if (mActionFactory.hasAnyRunningTask()) {
            return;
        }

        // The reading must lie strictly between 180 minus and 180 plus the threshold. For example,
        // with threshold 20, readings from 161 to 199 degrees count as upside down.
        if (orientation > (180 - threshold) && orientation < (threshold + 180)) {
            if (canDetectOrientation) {
                canDetectOrientation = false;
                mActionFactory.get(OrderAction.class)
                    .openOrder(mWorkspace.area().id(), mWorkspace.orderId(), true)
                    .setTag("OpenOrderToShow")
                    .setExtra("SelArea", mWorkspace.area())
                    .execAsync();
            }
        }
    }

    /* ******************************************************
     * EVENT BUS
     * ====================================================== */


    /**
     * Receives the results of order actions and applies them to the workspace, keyed by action tag.
     */
    @SuppressWarnings("unused")
    private class EventBusHandler {
        /* *************************************************
         * GENERAL WORKFLOW
         * ============================================== */

        /**
         * Check for the most common actions, update workspace if needed and finalize order if required.<br>
         * Other actions are delegated to {@link #onWorkspaceActionDone}.
         *
         * @param ev action event from the Otto event bus.
         */
        @Subscribe
        public void onActionEvent(final ActionEvent ev) {

            // Tags here come from actions that post plain ActionEvents instead of order data.
            switch (ev.tag()) {

                case "CancelCashAction": {
                    // The id saved by internalCancelCashAction decides where to go next.
                    final int actionId = ev.extraInt("SelActionId");
                    switch (actionId) {
                        case R.id.menu_app_customer_accounts:
                        case R.id.menu_app_order_search:
                        case R.id.menu_app_sales_channels:
                        case R.id.menu_app_unexpected_payments:
                            mNavController.execNavDrawerAction(actionId, OnActionClickListener.SHORT_TAP, ev.extras());
                            break;

                        case R.id.menu_app_logoff:
                        case R.id.menu_app_settings:
                            // Move the workspace to the parent area before leaving:
                            mWorkspace.updateBuilder()
                                    .area(new AreaItem.Builder()
                                            .id(mWorkspace.area().parentId())
                                            .parentId(mWorkspace.session().rootAreaId())
                                            .build())
                                    .clearOrder()
                                    .update();
                            // For logoff and settings, the workspace is first moved to a stub of
                            // the parent area, and the order is cleared.
                            mNavController.execNavDrawerAction(actionId, OnActionClickListener.SHORT_TAP);
                            break;

                        default:
                            mWorkspace.updateBuilder().clearOrder().update();
                            onWorkspaceActionDone(ev.tag(), ev.extras());
                            break;
                    }
                    break;
                }

                case "DisablePrintTicket": {
                    // The value travels as an extra from disablePrintTicket.
                    final boolean isDisablePrintTicket = optBoolean(ev.extras(), "DisablePrintTicket");


                    // Take the variable and store it in the session builder, after this update the checkbox in the UI:
                    mWorkspace.session().updateBuilder().disablePrintTicket(isDisablePrintTicket).update();
                    getView().updateTicketPrintingCheckBox(mWorkspace.session().isDisablePrintTicket());
                    break;
                }

                case "CheckBalance": {
                    @SuppressWarnings("unchecked") final List<CardBalanceMethod> balanceMethods = (List<CardBalanceMethod>) getSerializable(ev.extras(), "BalanceMethods");
                    // One balance method opens the balance dialog directly; several open a chooser
                    // first.
                    if (balanceMethods != null && balanceMethods.size() > 0) {
                        if (balanceMethods.size() == 1) {
                            getView().showCurrentBalanceDialog("DlgCurrentBalance", balanceMethods.get(0), null);

                        } else {
                            getView().showSelectBalanceMethodDialog("DlgBalanceMethod", balanceMethods, null);
                        }
                    }
                    break;
                }

                case "MainPrintableReports": {
                    @SuppressWarnings("unchecked") final List<PrintableReport> reports = (List<PrintableReport>) getSerializable(ev.extras(), "PrintableReports");
                    getView().showSelectReportDialog("DlgSelReport", reports, null);

                    break;
                }

                case "CameraScanCode": {
                    showScanCodeActivity();
                    break;
                }

                case "CancelOrder": {
                    // The id saved by internalCancelOrder decides the follow-up.
                    final int actionId = ev.extraInt("SelActionId");
                    switch (actionId) {
                        case R.id.action_system_back:
                            switch (mWorkspace.mode()) {
                                case 2:
                                    // In mode 2 a new order replaces the cancelled one, asking for
                                    // guests when the area has sub-locations.
                                    newOrder(mWorkspace.area(), mWorkspace.area().subLocations() > 0 ? -1 : 0, ev.extras());
                                    break;

                                case 1:
                                case 3:
                                    internalFinalizeOrder(ev.tag(), null);
                                    break;

                                default:
                                    break;
                            }
                            break;

                        case R.id.menu_app_goto_area:
                            mWorkspace.updateBuilder().clearOrder().update();
                            mNavController.execNavDrawerAction(actionId, OnActionClickListener.SHORT_TAP, ev.extras());
                            break;

                        case R.id.menu_app_logoff:
                        case R.id.menu_app_settings:
                            mNavController.execNavDrawerAction(actionId, OnActionClickListener.SHORT_TAP);
                            break;

                        case R.id.menu_app_stock_editor:
                        case R.id.menu_app_unexpected_payments:
                        case R.id.menu_app_customer_accounts:
                        case R.id.menu_app_sales_channels:
                        case R.id.menu_app_shift_management:
                        case R.id.menu_app_tutorials_link:
                        case R.id.menu_app_order_search:
                            mWorkspace.updateBuilder().clearOrder().update();
                            mNavController.execNavDrawerAction(actionId, OnActionClickListener.SHORT_TAP, ev.extras());
                            break;
                        case R.id.menu_app_reopen_order:
                            mWorkspace.updateBuilder().clearOrder().update();
                            getView().updateUI(mWorkspace);
                            // If reopenClosedOrder passed an order id through the cancel step, it
                            // continues with that id.
                            if (ev.extras().containsKey("SelOrderId")){
                                UUID orderId = (UUID) getSerializable(ev.extras(), "SelOrderId");
                                boolean showConfirm = getBoolean(ev.extras(), "ShowConfirm");
                                reopenClosedOrder(orderId,showConfirm,null,"");
                            } else {
                                reopenClosedOrder(null, false, null, "");
                            }
                            break;
                    }
                    break;
                }

                case "CloseOrder": {
                    final int mode = mWorkspace.mode();
                    // An order moved from a POS area is finished directly, even in mode 3.
                    final boolean isMovedFromPOSOrder = mWorkspace.has(Workspace.WorkspaceFlag.ORDER_MOVED_FROM_POS);

                    if (mode == 2 || (mode == 3 && !isMovedFromPOSOrder)) {

                        // Check auto logout settings:
                        final int autoLogoutSettings = shouldAutoLogout();
                        switch (autoLogoutSettings) {
                            case 0:
                                mNavController.logout(true, null);
                                return;

                            case 1:
                            case 2:
                                // A delayed logout still reloads the area before the CloseOrder
                                // area result finalizes the order.
                                if (autoLogoutSettings == 1) {
                                    mNavController.startDelayedLogout(null);
                                }

                                mActionFactory.get(AreaAction.class)
                                        .findArea(mWorkspace.area().id(), mWorkspace.area().parentId()).setTag(ev.tag())
                                        .setExtras(ev.extras()).execAsync();

                                return;

                            default:
                                return;
                        }
                    }

                    // Without a split target, or when the setting does not point to the order
                    // screen, the order is finalized; otherwise the split-off order opens.
                    final UUID targetOrderId = mWorkspace.targetOrderId();
                    final TargetScreen target = TargetScreen.from(mWorkspace.settings().getString(Settings.Meta.SPLIT_AFTER_TENDER));
                    if (targetOrderId == null || target != TargetScreen.ORDER_SCREEN) {
                        internalFinalizeOrder(ev.tag(), null);

                    } else {
                        openOrder(mWorkspace.area(), targetOrderId, false, null);
                    }
                    break;
                }

                case "OpenCashDrawer":
                    // Only in mode 1 does opening the drawer also cancel the order and return to
                    // the area.
                    if (mWorkspace.mode() == 1) {
                        getView().showMessage(R.string.msg_cash_drawer_open);
                        internalCancelOrder(false, R.id.menu_app_goto_area, null);
                    }
                    break;

                case "SetDescription": {
                    final SelectableOrderData order = mWorkspace.order();
                    if (order != null) {
                        // The new description comes from DescText in the action's extras.
                        final OrderData data = order.data().newBuilder()
                                .description(ev.extras().getString("DescText"))
                                .build();
                        mWorkspace.updateBuilder().orderData(data).update();
                        onWorkspaceActionDone(ev.tag(), ev.extras());
                    }
                    break;
                }

                case "ServiceLevel": {
                    final Bundle extras = ev.extras();
                    final OrderItem item = (OrderItem) getSerializable(extras, "SelOrderItem");
                    @SuppressWarnings("unchecked") final List<ServiceLevel> serviceLevels = (List<ServiceLevel>) getSerializable(extras, "ServiceLevelsData");
                    getView().showServiceLevelDialog("DlgServiceLevel", item, serviceLevels, extras);
                    break;
                }

                case "ChangeStockItem":
                case "PrintStock":
                    onWorkspaceActionDone(ev.tag(), ev.extras());
                    break;

                case "ClientInfo": {
                    final ClientInfo customerInfo = (ClientInfo) getSerializable(ev.extras(), "ClientInfo");
                    getView().showClientInfoDialog("DlgClientInfo", customerInfo);
                    break;
                }


                case "GetPriceLevels": {
                    final String pinCode = getString(ev.extras(), "Pincode");
                    // The raw list goes back into setPriceLevel, which shows it with the pincode
                    // kept.
                    @SuppressWarnings("unchecked") final List priceLevels = (List) getSerializable(ev.extras(), "PriceLevelData");
                    setPriceLevel(priceLevels, null, pinCode);
                    break;
                }

                case "Discount": {
                    // SET DISCOUNT:
                    // Depending on whether an article or article collection has been selected,
                    // inside the payment screen, or from the order...

                    final SelectableOrderData order = mWorkspace.order();
                    if (order != null) {
                        final Bundle extras = ev.extras();

                        @SuppressWarnings("unchecked") final List<OrderItemSelection> selection = (List<OrderItemSelection>) getSerializable(extras, "OrderSelection");
                        @SuppressWarnings("unchecked") final ArrayList<Discount> discounts = (ArrayList<Discount>) getSerializable(extras, "DiscountsData");

                        final Discount active = internalGetActualDiscount(order, selection);

                        // If only one discount is available and none is active, then don't popup the list dialog
                        if (discounts.size() == 1 && active == null) {
                            internalSetDiscount(selection, discounts.get(0));

                        } else {
                            // If multiple rows are selected, then only show percent buttons:
                            final boolean showPercentsOnly = selection != null && selection.size() > 1;
                            if (showPercentsOnly) {
                                // With several rows selected, fixed-amount discounts are removed
                                // from the list, and only percentages remain.
                                for (Iterator<Discount> iter = discounts.iterator(); iter.hasNext(); ) {
                                    Discount discount = iter.next();
                                    if (!discount.isPercent()) {
                                        iter.remove();
                                    }
                                }
                            }
                            // If there is another active discount, then add an entry
                            // with a DELETE action to the dialog.
                            if (active != null) {
                                // An active discount adds a DELETE entry with value zero, so the
                                // list can remove it.
                                final Discount removeDsc = active.newBuilder()
                                        .id(null)
                                        .value(Money.ZERO, false)
                                        .valueText(getView().getString(R.string.discount_remove_title))
                                        .isEditable(false)
                                        .type(Discount.Type.DELETE)
                                        .build();
                                discounts.add(removeDsc);
                            }

                            // Set the maximum for input
                            final Money maxDiscount = internalGetMaxDiscount(order);
                            getView().showDiscountListDialog("DlgSelectDiscount", discounts, maxDiscount, extras);
                        }
                    }
                    break;
                }

                case "SetServiced": {
                    getView().showMessage(R.string.facility_action_service_message);
                    onWorkspaceActionDone(ev.tag(), ev.extras());
                    break;
                }

                case "ReprintOrder": {
                    // 0 logs out. 1 starts the delayed logout and shows the success message, as 2
                    // does.
                    final int autoLogoutSettings = shouldAutoLogout();

                    switch (autoLogoutSettings) {
                        case 0:
                            mNavController.logout(true, null);
                            break;

                        case 1:
                        case 2:
                            if (autoLogoutSettings == 1) {
                                mNavController.startDelayedLogout(null);
                            }
                            getView().showMessage(R.string.msg_order_reprint_ok);
                            break;
                    }
                    break;
                }

                case "DeleteOrder":
                    internalFinalizeOrder(ev.tag(), null);
                    break;

                case "NOTIFY": {
                    final Bundle extras = ev.extras();
                    // The list replaces the stored notifications. The badge is redrawn only for
                    // the server id that uses notifications.
                    @SuppressWarnings("unchecked") final List<ServerNotification> serverNotifications = (List<ServerNotification>) getSerializable(extras, "EXTRA_ACTION_NOTIFICATIONS");
                    mWorkspace.updateBuilder().serverNotifications(serverNotifications).update();
                    if (mWorkspace.session().serverId() == Session.ServerId.Winsale) {
                        getView().updateMessagesBadge(mWorkspace);
                    }
                    break;
                }
            }
        }

        @Subscribe
        public void onLongRunningTaskEvent(final LongRunningTaskEvent ev) {
            // Shows or hides the progress bar as long-running tasks start and stop.
            getView().showProgressBar(ev.isTaskStarted());
        }

        @Subscribe
        public void onAreaExtraInfoReceivedEvent(final AreaExtraInfoReceivedEvent ev) {
            switch (ev.getTag()) {
                case "TableSelect": {
                    final AreaItem area = (AreaItem) getSerializable(ev.getExtras(), "SelArea");
                    final OrderSummaryData extraAreaInfo = ev.getAreaExtraInfo();
                    // Open orders on the chosen area: none starts a new order, and one opens it
                    // unless the area is a POS. More than one shows the order chooser, except on a
                    // POS, which always starts a new order.
                    switch (extraAreaInfo.size()) {
                        case 0:
                            mWorkspace.updateBuilder().set(Workspace.WorkspaceFlag.USE_OPEN_ORDERS_VIEW, false).update();
                            newOrder(area, area.subLocations() > 0 ? -1 : 0, ev.getExtras());
                            break;

                        case 1:
                            mWorkspace.updateBuilder().set(Workspace.WorkspaceFlag.USE_OPEN_ORDERS_VIEW, false).update();

                            if (area.hasType(AreaItem.Type.POS)) {
                                // auto create a new POS order:
                                newOrder(area, area.subLocations() > 0 ? -1 : 0, ev.getExtras());

                            } else {
                                // Else automatically open the order:
                                final UUID orderId = extraAreaInfo.item(0).id();
                                openOrder(area, orderId, false, null);
                            }
                            break;

                        default:
                            if (area.hasType(AreaItem.Type.POS)) {
                                newOrder(area, area.subLocations() > 0 ? -1 : 0, ev.getExtras());
                                break;
                            }
                            // Show the select order dialog:
                            final SelectOrderRxDialog.DialogOptions options =new SelectOrderRxDialog.DialogOptions().setArea(area);
                            MaybeConsumers.subscribeAutoDispose(getView().showSelectOrderDialog(options), composite, (selectOrderResult) -> {
                                mWorkspace.updateBuilder().set(Workspace.WorkspaceFlag.USE_OPEN_ORDERS_VIEW, false).update();
                                openOrder(area, selectOrderResult.selectedOrderId, false, null);
                            });

                            break;
                    }
                    break;
                }
            }
        }

        @Subscribe
        public void onAreaResultListEvent(final AreaResultListEvent ev) {
            // Passes the found areas back to findTableByNumber, which decides on zero, one or many
            // matches.
            findTableByNumber(ev.getNumber(), ev.getAreas(), null);
        }

        @Subscribe
        public void onIncomingPopupMessage(final IncomingPopupMessage message) {
            // Only popup types 1 and 2 are shown, as a snackbar.
            switch (message.type) {
                case 1:
                case 2:
                    getView().showSnackbarMessage(message.text);
                    break;
            }
        }

        @Subscribe
        public void onClientActionEvent(final ClientActionEvent ev){
            // StartOrderClientAction entries are not queued. The rest are queued, and the first of
            // them runs at once.
            for(ClientAction action:ev.getActions()){
                if (!(action instanceof StartOrderClientAction)) {
                    mWorkspace.addClientAction(action);
                }
            }
            handleNextClientAction();

        }

        /**
         * We use the found area to:
         * <ul>
         * <li>CLOSE_ORDER: call {@link #internalFinalizeOrder}</li>
         * <li>COMMIT_BEFORE_PAY: call {@link #confirmPaymentContinuation}</li>
         * <li>COMMIT_AND_PARK: start a new order</li>
         * <li>REOPEN_ORDER: load the reopened order into the workspace</li>
         * </ul>
         *
         * @param ev Event to be processed
         */
        @Subscribe
        public void onFindAreaEvent(FindAreaEvent ev) {
            // Maps the result tag to the step that follows the area lookup. Other tags are
            // ignored.
            final int modeFromTag;
            switch (ev.getTag()) {
                case "CloseOrder":
                    modeFromTag = 0;
                    break;
                case "CommitBeforePay":
                    modeFromTag = 1;
                    break;
                case "CommitPark":
                    modeFromTag = 2;
                    break;
                case "ReopenOrder":
                    modeFromTag = 3;
                    break;
                default:
                    modeFromTag = -1;
            }

            switch (modeFromTag) {
                case 0: {
                    final AreaItem area = ev.getArea();

                    // Modify workspace Area, we'll need it in further actions like onWorkspaceActionDone(),
                    // openOrder etc.
                    mWorkspace.updateBuilder()
                            .area(mWorkspace.area().newBuilder().ordersCount(area.ordersCount()).build())
                            .update();

                    internalFinalizeOrder(ev.getTag(), null);
                    break;
                }

                case 1: {
                    final AreaItem area = ev.getArea();

                    // Modify workspace Area, we'll need it in further actions like onWorkspaceActionDone(),
                    // openOrder etc.
                    mWorkspace.updateBuilder()
                            .area(mWorkspace.area().newBuilder().ordersCount(area.ordersCount()).build())
                            .update();

                    final Bundle extras = ev.getExtras();
                    final AreaItem selArea = (AreaItem) getSerializable(extras, "SelArea");
                    final UUID selOrderId = (UUID) getSerializable(extras, "SelOrderId");
                    final Money inputAmount = getMoney(extras, "InputToPay");
                    final Money expectedAmount = getMoney(extras, "AmountToPay");
                    final PaymentMethod method = (PaymentMethod) getSerializable(extras, "PaymentMethod");
                    final boolean autoCommit = getBoolean(extras, "AutoCommit");
                    final boolean showConfirm = getBoolean(extras, "ShowConfirm");
                    final boolean showConsolidated = getBoolean(extras, "ShowConsolidated");
                    // RelationId is read with getSerializable because internalPaySelectedOrder
                    // stored it with putString.
                    final String relationId = (String) getSerializable(extras, "RelationId");
                    final Money tipAmount = getMoney(extras, "TIP");
                    final boolean processProvisionally = getBoolean(extras, "PROVISIONAL");
                    final boolean amountChanged = getBoolean(extras, "AmountDidChange");
                    // The old amount is read only when the CommitBeforePay handler marked the
                    // amount as changed.
                    final Money oldAmountToPay = amountChanged ? getMoney(extras, "OldAmountToPay") : null;

                    confirmPaymentContinuation(selArea, selOrderId, inputAmount, expectedAmount, method,
                            autoCommit, showConfirm, showConsolidated, relationId, tipAmount, processProvisionally,
                            amountChanged, oldAmountToPay);
                    break;
                }

                case 2: {
                    final AreaItem area = ev.getArea();

                    // Modify workspace area:
                    mWorkspace.updateBuilder()
                            .area(mWorkspace.area().newBuilder().ordersCount(area.ordersCount()).build())
                            .update();

                    // Parking ends with a new empty order on the same area.
                    newOrder(mWorkspace.area(), 0, ev.getExtras());
                    break;
                }

                case 3:
                    // The OrderData extra was set by the ReopenOrder handler before it looked up
                    // the order's area.
                    if (ev.getArea() != null) {
                        final OrderData orderData = (OrderData) getSerializable(ev.getExtras(), "OrderData");

                        // Modify workspace Area, we'll need it in further actions like onWorkspaceActionDone(),
                        // openOrder etc.
                        mWorkspace.updateBuilder()
                                .area(ev.getArea())
                                .clearOrder()
                                .orderId(orderData.id())
                                .orderData(orderData)
                                .update();
                        onWorkspaceActionDone(ev.getTag(), ev.getExtras());
                    }
            }
        }

        @Subscribe
        public void onOrderDataUpdatedEvent(OrderDataUpdatedEvent ev) {
            String tag = ev.getTag();

            switch (tag) {
                case "CommitOrder":
                    Bundle bundle = ev.getExtras();
                    // Without SelActionTag the commit finishes the order.
                    if (bundle == null || !bundle.containsKey("SelActionTag")) {
                        internalFinalizeOrder(ev.getTag(), null);
                        break;
                    }

                    String selActionTag = getString(bundle, "SelActionTag");
                    switch (selActionTag) {
                        case "CommitBeforeMove":
                            @SuppressWarnings("unchecked")
                            List<OrderItemSelection> selection = (List<OrderItemSelection>) getSerializable(bundle, "OrderSelection");
                            // After the commit, the selection saved by moveOrder is applied to the
                            // new order data before the move is retried.
                            mWorkspace.updateBuilder().
                                    orderData(ev.getOrderData(), selection).
                                    update();
                            getView().updateUI(mWorkspace);

                            AreaItem sourceArea = (AreaItem) getSerializable(bundle, "SelArea");
                            UUID orderId = (UUID) getSerializable(bundle, "SelOrderId");
                            AreaItem targetArea = (AreaItem) getSerializable(bundle, "TargetArea");
                            String pincode = bundle.containsKey("Pincode") ? getString(bundle, "Pincode") : null;
                            // The move is retried with a guest count of 0 and the saved pincode,
                            // if any.
                            moveOrder(sourceArea, orderId, targetArea, 0, pincode);
                            break;
                        case "FindTable":
                            // The order is cleared and the saved number is searched again.
                            mWorkspace.updateBuilder().clearOrder().update();
                            String tableToFind = getString(bundle, "TableSelect");
                            findTableByNumber(tableToFind, null, null);
                            break;
                        case "GoToStock":
                            mWorkspace.updateBuilder().clearOrder().update();
                            mNavController.execNavDrawerAction(R.id.menu_app_stock_editor, OnActionClickListener.SHORT_TAP);
                            break;
                        case "GoToOrderFilters":
                            mWorkspace.updateBuilder().clearOrder().update();
                            mNavController.execNavDrawerAction(R.id.menu_app_order_search, OnActionClickListener.SHORT_TAP, bundle);
                            break;
                        case "GoToUnexpectedPayments":
                            mWorkspace.updateBuilder().clearOrder().update();
                            mNavController.execNavDrawerAction(R.id.menu_app_unexpected_payments, OnActionClickListener.SHORT_TAP, bundle);
                            break;
                        case "GoToCustomerAccounts":
                            mWorkspace.updateBuilder().clearOrder().update();
                            mNavController.execNavDrawerAction(R.id.menu_app_customer_accounts, OnActionClickListener.SHORT_TAP, bundle);
                            break;
                        case "GoToSalesChannels":
                            mWorkspace.updateBuilder().clearOrder().update();
                            mNavController.execNavDrawerAction(R.id.menu_app_sales_channels, OnActionClickListener.SHORT_TAP, bundle);
                            break;
                        default:
                            // Unknown follow-up tags load the committed order and are reported to
                            // the subclass together with the extras.
                            mWorkspace.updateBuilder().orderData(ev.getOrderData()).update();
                            onWorkspaceActionDone(selActionTag, bundle);
                            break;
                    }
                    break;
                case "SendClientAction":
                    defaultOrderDataUpdate(ev);
                    handleNextClientAction();
                    break;
                case "RequeryPayment":
                    // AutoCommit was set by a successful EFT result. A fully paid order is then
                    // closed instead of redrawn.
                    boolean autocomplete = ev.getExtras().getBoolean("AutoCommit");
                    OrderData orderData = ev.getOrderData();
                    mWorkspace.updateBuilder().orderData(orderData).update();
                    if (autocomplete && orderData.isPaymentCanBeClosed()) {
                        closeOrder(false);
                    } else {
                        getView().updateUI(mWorkspace);
                        onWorkspaceActionDone(ev.getTag(), ev.getExtras());
                        handleNextClientAction();
                    }
                    break;
                case "PayOrder": {
                    // A payment result always releases the guard.
                    paymentStarted = false;
                    bundle = ev.getExtras();

                    PaymentMethod paymentMethod = (PaymentMethod) getSerializable(bundle, "PaymentMethod");
                    autocomplete = bundle.getBoolean("AutoCommit");
                    orderData = ev.getOrderData();

                    // Online EFT and room payments do not store the returned order here; they only
                    // commit when the payment can be closed.
                    if (paymentMethod.isOnlineEFT() || paymentMethod.hasType(PaymentMethod.Type.ROOM)) {
                        if (autocomplete && orderData.isPaymentCanBeClosed()) {
                            commitPayment();
                        }
                    } else {
                        mWorkspace.updateBuilder().orderData(orderData).update();
                        if (autocomplete && orderData.isPaymentCanBeClosed()) {
                            commitPayment();
                        } else {
                            onWorkspaceActionDone(ev.getTag(), ev.getExtras());
                            getView().scrollOrderListToBottom();
                        }
                    }
                    break;
                }
                case "CommitPayment":
                    // The committed payment is followed by closing the order, without
                    // confirmation.
                    closeOrder(false);
                    break;
                case "CommitPark":
                    // Parking looks up the area next, and the CommitPark area result starts a new
                    // order.
                    mActionFactory.get(AreaAction.class).findArea(mWorkspace.area().id(), mWorkspace.area().parentId()).
                            setTag("CommitPark").
                            setExtras(ev.getExtras()).execAsync();
                    break;
                case "OrderMenuItem":
                    mWorkspace.updateBuilder().orderData(ev.getOrderData()).update();
                    getView().updateUI(mWorkspace);
                    getView().scrollOrderListToBottom();
                    break;
                case "MoveOrder": {
                    // A target area that already has orders asks whether to merge them. Either
                    // answer finishes through onDialogResult.
                    AreaItem to = (AreaItem) getSerializable(ev.getExtras(), "TargetArea");
                    if (to.ordersCount() > 0) {
                        bundle = ev.getExtras();
                        bundle.putSerializable("OrderData", ev.getOrderData());
                        bundle.putString("SelActionTag", ev.getTag());
                        getView().showConfirmYesNoDialog("DlgConfirmMerge", R.string.common_confirm_title,
                                R.string.msg_confirm_merge_orders, bundle);
                    } else {
                        finalizeMoveOrder(ev.getTag(), ev.getOrderData(), ev.getExtras());
                    }
                    break;
                }
                case "PartialMoveOrder": {
                    bundle = ev.getExtras();
                    // Same as MoveOrder. The SelActionTag saved here keeps the partial nature for
                    // the merge question.
                    AreaItem to = (AreaItem) getSerializable(bundle, "TargetArea");
                    if (to.ordersCount() > 0) {
                        bundle.putSerializable("OrderData", ev.getOrderData());
                        bundle.putString("SelActionTag", ev.getTag());
                        getView().showConfirmYesNoDialog("DlgConfirmMerge", R.string.common_confirm_title,
                                R.string.msg_confirm_merge_orders, bundle);
                    } else {
                        finalizeMoveOrder(ev.getTag(), ev.getOrderData(), ev.getExtras());
                    }
                    break;
                }
                case "NewOrder": {
                    orderData = ev.getOrderData();
                    // The area saved by newOrder is rebuilt with the new order's guest count as
                    // occupied sub-locations.
                    AreaItem stub = ((AreaItem) getSerializable(ev.getExtras(), "SelArea"));
                    AreaItem updatedArea = stub.newBuilder().
                            occupiedSubLocations(orderData.numberOfPersons()).
                            build();
                    // A closed order still on screen is cleared first, so the new order replaces
                    // it.
                    if (mWorkspace.has(Workspace.WorkspaceFlag.SHOW_CLOSED_ORDER)) {
                        mWorkspace.updateBuilder().clearOrder().update();
                    }
                    mWorkspace.updateBuilder().
                            area(updatedArea).
                            orderId(orderData != null ? orderData.id() : null).
                            orderData(orderData).
                            update();
                    onWorkspaceActionDone(ev.getTag(), ev.getExtras());
                    break;
                }
                case "OpenOrder": {
                    bundle = ev.getExtras();
                    AreaItem updatedArea = (AreaItem) getSerializable(bundle, "SelArea");
                    orderData = ev.getOrderData();
                    mWorkspace.updateBuilder().
                            area(updatedArea).
                            clearOrder().
                            orderId(orderData != null ? orderData.id() : null).
                            orderData(orderData).
                            update();
                    onWorkspaceActionDone(ev.getTag(), ev.getExtras());
                    break;
                }
                case "OpenOrderToPrint":
                    mWorkspace.updateBuilder().orderData(ev.getOrderData()).update();
                    onWorkspaceActionDone("OpenOrder", null);
                    // ChoosePrinter was saved by printWorkspaceOrder and is carried through the
                    // commit and reopen steps.
                    boolean choosePrinter = getBoolean(ev.getExtras(), "ChoosePrinter");
                    printWorkspaceOrder(mWorkspace.orderId(), choosePrinter);
                    break;
                case "OpenOrderToPay":
                    bundle = ev.getExtras();
                    mWorkspace.updateBuilder().clearOrder()
                            .area((AreaItem) getSerializable(bundle, "SelArea"))
                            .orderId(ev.getOrderData().id())
                            .orderData(ev.getOrderData())
                            .set(Workspace.WorkspaceFlag.SHOW_CONSOLIDATED, true)
                            .update();
                    // The workspace is set to consolidated view before the subclass is told.
                    onWorkspaceActionDone("OpenOrderToPay", null);
                    getView().scrollOrderListToBottom();
                    break;
                case "OpenOrderToShow": {
                    bundle = ev.getExtras();
                    mWorkspace.updateBuilder().clearOrder()
                            .area((AreaItem) getSerializable(bundle, "SelArea"))
                            .orderId(ev.getOrderData().id())
                            .orderData(ev.getOrderData())
                            .set(Workspace.WorkspaceFlag.SHOW_CONSOLIDATED, true)
                            .update();
                    // The upside-down reopen goes to the receipt screen, with the return screen
                    // from getReturnScreen.
                    mNavController.goToReceiptScreen(mWorkspace, getReturnScreen());
                    break;
                }
                case "InitPayment":
                    // Only an OrderDataHolder carries payment methods; any other result type is
                    // ignored.
                    if (ev.getOrderData() instanceof OrderDataHolder) {
                        OrderDataHolder obj = (OrderDataHolder) ev.getOrderData();
                        mWorkspace.updateBuilder().orderData(obj).paymentMethods(obj.paymentMethods).update();
                        getView().updateUI(mWorkspace);
                    }
                    break;
                case "CashAction":
                    // A cash action is followed by a commit with closeAfterTender and
                    // commitBeforePay set.
                    mActionFactory.get(OrderAction.class).commitOrder(mWorkspace.orderId(), true, false, true).
                            setTag("CashActionCommit").
                            execAsync();
                    break;
                case "CashActionCommit":
                    mWorkspace.updateBuilder().orderData(ev.getOrderData()).update();
                    getView().updateUI(mWorkspace);
                    onWorkspaceActionDone("CashAction", ev.getExtras());
                    break;
                case "CommitOpenPrint":
                    mActionFactory.get(OrderAction.class).openOrder(mWorkspace.area().id(), mWorkspace.orderId(), false).
                            setTag("OpenOrderToPrint").
                            setExtras(ev.getExtras()).execAsync();
                    break;
                case "CancelPayment":
                    mWorkspace.updateBuilder().orderData(ev.getOrderData()).update();
                    // The id saved by internalCancelPayments decides the navigation after the
                    // payments are cancelled.
                    int actionId = ev.getExtraInt("SelActionId");
                    switch (actionId) {
                        case R.id.menu_app_customer_accounts:
                        case R.id.menu_app_goto_area:
                        case R.id.menu_app_logoff:
                        case R.id.menu_app_sales_channels:
                        case R.id.menu_app_settings:
                            mNavController.execNavDrawerAction(actionId, OnActionClickListener.SHORT_TAP);
                            break;
                        case R.id.menu_app_order_search:
                        case R.id.menu_app_unexpected_payments:
                            mNavController.execNavDrawerAction(actionId, OnActionClickListener.SHORT_TAP, ev.getExtras());
                            break;
                        case R.id.menu_app_reopen_order:
                            reopenClosedOrder(null, true, null, "");
                            break;
                        case R.id.action_system_back:
                            goBack();
                            break;
                        default:
                            onWorkspaceActionDone(ev.getTag(), ev.getExtras());
                            break;
                    }
                    break;
                case "CommitBeforePay":
                    orderData = ev.getOrderData();
                    mWorkspace.updateBuilder().orderData(orderData).update();
                    getView().updateUI(mWorkspace);

                    bundle = ev.getExtras();
                    // With an input of zero, the new payable replaces the saved amount. For
                    // example, a saved 20.00 with a payable of 22.50 after the commit marks the
                    // amount as changed, and the continuation dialog shows both values. A non-zero
                    // input keeps the saved amount.
                    Money paymentAmount = getMoney(bundle, "InputToPay");
                    Money oldAmountToPay = getMoney(bundle, "AmountToPay");
                    boolean amountDidChange = false;
                    Money splitAmount;
                    if (ObjectUtils.compare(paymentAmount, Money.ZERO) == 0) {
                        splitAmount = orderData.amountPayable();
                        if (ObjectUtils.compare(splitAmount, oldAmountToPay) != 0) {
                            amountDidChange = true;
                            bundle.putString("AmountToPay", splitAmount.toString());
                            bundle.putString("OldAmountToPay", oldAmountToPay.toString());
                        }
                    } else {
                        splitAmount = oldAmountToPay;
                    }
                    bundle.putBoolean("AmountDidChange", amountDidChange);
                    // Modes 2 and 3 look up the area first, and the area result continues the
                    // payment. Mode 1 continues at once.
                    switch (mWorkspace.mode()) {
                        case 2:
                        case 3:
                            mActionFactory.get(AreaAction.class).
                                    findArea(mWorkspace.area().id(), mWorkspace.area().parentId()).
                                    setTag("CommitBeforePay").
                                    setExtras(bundle).
                                    execAsync();
                            break;
                        case 1:
                            AreaItem searchArea = (AreaItem) getSerializable(bundle, "SelArea");
                            UUID searchOrderId = (UUID) getSerializable(bundle, "SelOrderId");
                            PaymentMethod paymentMethod = (PaymentMethod) getSerializable(bundle, "PaymentMethod");
                            boolean autoComplete = getBoolean(bundle, "AutoCommit");
                            boolean showConfirm = getBoolean(bundle, "ShowConfirm");
                            boolean showConsolidated = getBoolean(bundle, "ShowConsolidated");
                            // RelationId was stored as a string, and getSerializable returns it as
                            // such.
                            String relationId = (String) getSerializable(bundle, "RelationId");
                            Money tip = getMoney(bundle, "TIP");
                            boolean isProvisionalTips = getBoolean(bundle, "PROVISIONAL");

                            confirmPaymentContinuation(
                                    searchArea,
                                    searchOrderId,
                                    paymentAmount,
                                    splitAmount,
                                    paymentMethod,
                                    autoComplete, showConfirm, showConsolidated,
                                    relationId,
                                    tip,
                                    isProvisionalTips,
                                    amountDidChange,
                                    oldAmountToPay);
                            break;
                    }
                    break;
                case "CommitBeforeSplit":
                    AreaItem area = mWorkspace.area();
                    UUID visibleOrder = mWorkspace.orderId();
                    int numberOfPerson = getInt(ev.getExtras(), "NumberOfPerson");
                    List<OrderItemSelection> selection = mWorkspace.order().selection();
                    // Splits the selection into a new order on the same area, with the guest count
                    // saved before the commit.
                    mActionFactory.get(OrderAction.class).
                            moveOrder(area.id(), visibleOrder, area.id(), numberOfPerson, selection, true, null).
                            setTag("SplitOrder").
                            setExtras(ev.getExtras()).
                            execAsync();
                    break;
                case "CommitBeforeReopen":
                    // We just needed to commit, now reopen.
                    reopenClosedOrder(null, false, null, "");
                    break;
                case "CommitInEFT":
                    break;
                case "PreviewOrder":
                    break;
                case "PreviewClosedOrder":
                    break;
                case "ReopenOrder":
                    // The reopened order's area is looked up from the session root. The area
                    // result loads the order into the workspace.
                    mActionFactory.get(AreaAction.class).
                            findArea(ev.getOrderData().areaId(), mWorkspace.session().rootAreaId()).
                            setTag("ReopenOrder").
                            setExtra("OrderData", ev.getOrderData()).
                            execAsync();
                    break;
                case "SplitToPay":
                    orderData = ev.getOrderData();
                    // After a split to pay, the workspace shows the split-off order. The split
                    // order id becomes the target that internalFinalizeOrder opens next.
                    mWorkspace.updateBuilder().
                            orderId(orderData.id()).
                            orderData(orderData).
                            targetOrder(orderData.splitOrderId()).
                            extraOrderSelection(null).
                            update();
                    onWorkspaceActionDone(ev.getTag(), ev.getExtras());
                    break;
                case "SplitOrder":
                    orderData = ev.getOrderData();
                    mWorkspace.updateBuilder().
                            orderId(orderData.id()).
                            orderData(orderData).
                            update();
                    onWorkspaceActionDone(ev.getTag(), ev.getExtras());
                    break;
                case "RequestOrderSel": {
                    orderData = ev.getOrderData();
                    if (orderData != null) {
                        // A returned order is wrapped as the extra selection; a null result clears
                        // it.
                        mWorkspace.updateBuilder().
                                extraOrderSelection(new SelectableOrderData(orderData)).
                                update();
                    } else {
                        mWorkspace.updateBuilder().
                                extraOrderSelection(null).
                                update();
                    }
                    getView().updateUI(mWorkspace);
                    break;
                }
                case "SetRelation": {
                    mWorkspace.updateBuilder().orderData(ev.getOrderData()).update();
                    getView().updateUI(mWorkspace);
                    bundle = ev.getExtras();
                    AreaItem selArea = (AreaItem) getSerializable(bundle, "SelArea");
                    UUID selOrderId = (UUID) getSerializable(bundle, "SelOrderId");
                    Money inputToPay = getMoney(bundle, "InputToPay");
                    Money amountToPay = null;
                    // After a relation is set, a zero input pays the current payable. The payment
                    // then resumes with the relation code saved by the invoice or room dialog.
                    if (inputToPay.compareTo(Money.ZERO) == 0) {
                        amountToPay = mWorkspace.order().data().amountPayable();
                    } else {
                        amountToPay = getMoney(bundle, "AmountToPay");
                    }
                    PaymentMethod paymentMethod = (PaymentMethod) getSerializable(bundle, "PaymentMethod");
                    String relationString = getString(bundle, "RelationString");
                    Money tips = getMoney(bundle, "TIP");
                    boolean provisional = getBoolean(bundle, "PROVISIONAL");

                    internalPaySelectedOrder(selArea, selOrderId, inputToPay, amountToPay, paymentMethod, true, false, false, relationString, tips, provisional);
                    break;
                }
                case "MergeOrder":
                    AreaItem targetArea = (AreaItem) getSerializable(ev.getExtras(), "TargetArea");
                    // The merged order is loaded on the target area.
                    mWorkspace.updateBuilder().
                            area(targetArea).
                            orderData(ev.getOrderData()).
                            update();
                    onWorkspaceActionDone(ev.getTag(), ev.getExtras());
                    break;
                case "ChangeOrderItem":
                    defaultOrderDataUpdate(ev);
                    break;
                case "RemoveServiceLevels": {
                    mView.showSnackbarMessage(R.string.msg_service_levels_removed);
                    defaultOrderDataUpdate(ev);
                    break;
                }
                case "SetPagerNumber":
                    defaultOrderDataUpdate(ev);
                    // The new pager number is read from the updated order. A value above 0 means
                    // changed; 0 or less means removed.
                    int pagerNumber = mWorkspace.order().data().takeAwayId();
                    if (pagerNumber > 0) {
                        getView().showSnackbarMessage(R.string.msg_pager_number_changed, (Integer) pagerNumber);
                    } else {
                        getView().showSnackbarMessage(R.string.msg_pager_number_removed);
                    }

                    break;
                default:
                    defaultOrderDataUpdate(ev);
                    break;
            }
        }


        /**
         * Stores the order, redraws, and reports the tag with its extras to the subclass.
         */
        private void defaultOrderDataUpdate(OrderDataUpdatedEvent ev) {
            mWorkspace.updateBuilder().orderData(ev.getOrderData()).update();
            getView().updateUI(mWorkspace);
            onWorkspaceActionDone(ev.getTag(), ev.getExtras());
        }

        @Subscribe
        public void onPaymentMethodsReceivedEvent(PaymentMethodsReceivedEvent ev) {
            // Only changed payment methods are stored and reported.
            if (ObjectUtils.notEqual(mWorkspace.paymentMethods(), ev.getData())) {
                mWorkspace.updateBuilder().paymentMethods(ev.getData()).update();
                getView().updateUI(mWorkspace);
                onWorkspaceActionDone(ev.getTag(), ev.getExtras());
            }
        }

        @Subscribe
        public void onResponseErrorEvent(ResponseErrorEvent ev) {
            // The first denial of a request stores the request and its tag and asks for a pincode.
            // A denial after a retry shows the insufficient-rights message and, for payments,
            // releases the guard.
            if (ev.errorInfo().errorStatus() == ErrorStatus.DENY) {
                Bundle extras = ev.extras();
                if (extras == null) {
                    extras = new Bundle();
                }
                int retriesCount = extras.getInt("RetriesCount");
                if (retriesCount == 0) {
                    extras.putSerializable("Request", new RequestWrapper(ev.errorInfo().request()));
                    extras.putString("SelActionTag", ev.tag());
                    getView().showPincodeDialog("DlgPincode403", extras);
                } else {
                    getView().showSnackbarMessage(R.string.msg_insufficient_rights);
                    if (extras.containsKey("PROVISIONAL")) {
                        paymentStarted = false;
                    }
                }
            } else if (StringUtils.equalsAny(ev.tag(), "PayOrder", "CashAction")) {
                // For other errors on payments or cash actions, the guard is released unless the
                // EFT dialog is handling the payment; provisional payments always release it.
                Bundle extras = ev.extras();
                if (extras != null && (!extras.containsKey("EFTFunction") || extras.containsKey("PROVISIONAL"))) {
                    paymentStarted = false;
                }
            }
        }

        @Subscribe
        public void onRestServiceEvent(RestServiceEvent ev) {

            switch (ev.tag()) {
                case "CloseOrder":
                    // Same routing as the CloseOrder ActionEvent, except that the server's message
                    // is shown and an order in the event is stored first.
                    final int mode = mWorkspace.mode();
                    boolean movedFromPos = mWorkspace.has(Workspace.WorkspaceFlag.ORDER_MOVED_FROM_POS);
                    String msg = (String) ev.get("TextMessage");
                    OrderData orderData = (OrderData) ev.get("OrderData");
                    if (orderData != null) {
                        mWorkspace.updateBuilder().orderData(orderData).update();
                    }
                    if (mode == 2 || (mode == 3 && !movedFromPos)) {
                        int autoLogoutMode = shouldAutoLogout();

                        // A logout at once passes the server message to the logout.
                        if (autoLogoutMode != 0) {
                            if (autoLogoutMode == 1 || autoLogoutMode == 2) {
                                if (StringUtils.isNotBlank(msg)) {
                                    getView().showMessageDialog(msg);
                                }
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
                    // Both server events reload product capacity with mode 2 and a flag that
                    // depends on the event.
                    requestProductCapacity(2, 1);
                    break;
                case "TAPINFO":
                    requestProductCapacity(2, 2);
                    break;
            }
        }
    }
}
