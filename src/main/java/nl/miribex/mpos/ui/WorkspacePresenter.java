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

/**
 * Base presenter for workspace screens. It holds the action, tag and dialog key strings shared by
 * its subclasses, and it listens on the event bus only between onResume and onPause.
 */
public abstract class WorkspacePresenter extends FragmentPresenter {
	private static final int LOGOUT = 0;
	private static final int DELAY_LOGOUT = 1;
	private static final int DONT_LOGOUT = 2;
	/**
	 * Action names. Some values repeat in the tag group below ("CashAction", "Discount",
	 * "ExtraOptions", "DisablePrintTicket"), so a string on its own does not tell which constant
	 * it came from.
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
	 * Tag keys. Keep each value unique within this group, because two tags with the same value
	 * would read and write the same entry.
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
	 * Dialog tags. Every value starts with "Dlg", and no action or tag value above does, so dialog
	 * tags cannot clash with them.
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

	protected final ActionFactory mActionFactory;
	protected final NavigationController mNavController;
	protected final ServicesFactory servicesFactory;
	protected final Bus mEventBus;
	private final CompositeDisposable onDestroyComposite = new CompositeDisposable();

	/**
	 * A single instance is kept so that onPause unregisters the same object that onResume
	 * registered. Otto matches handlers by object identity.
	 */
	private final EventBusHandler mEventBusHandler = new EventBusHandler();
	private boolean canDetectOrientation = true;
	/**
	 * True while a dialog is attached. It is set and cleared in onDialogAttached and
	 * onDialogDetached.
	 */
	protected boolean ignoreScanEvents = false;

	/**
	 * This is a field initializer, so it runs after super(view) returns and before the constructor
	 * body assigns mNavController and the other final fields. getView() therefore needs mView to
	 * be set by the superclass constructor. The listener must not rely on those final fields while
	 * it is being built.
	 */
	protected OrientationEventListener mOrientationListener = new OrientationEventListener(getView().getActivity()) {
		@Override
		public void onOrientationChanged(int orientation) {
			// Android reports orientation in degrees from 0 to 359, or ORIENTATION_UNKNOWN (-1)
			// when the device is flat. That value is passed on unchanged.
			WorkspacePresenter.this.orientationChange(orientation, 20);
		}
	};

	protected final Workspace mWorkspace;

	/**
	 * Cleared in onPause, so subscriptions added here live only while the presenter is resumed.
	 */
	protected final CompositeDisposable composite = new CompositeDisposable();
	private boolean paymentStarted;
	private String customerName;

	/**
	 * Field initializers, including mOrientationListener, have already run by the time these
	 * assignments execute.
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
	 * The constructor only accepts a WorkspaceView, so this cast holds as long as mView is the
	 * view passed to super. Otherwise it throws ClassCastException.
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

		// Paired with unregister in onPause. Otto throws when an object is unregistered without
		// being registered, so the two calls must stay balanced.
		mEventBus.register(mEventBusHandler);
		// Tasks may have kept running while the screen was paused, so the progress bar is synced
		// to their current state on every resume.
		getView().showProgressBar(mActionFactory.hasAnyLongRunningTask());
	}

	@Override
	public void onPause() {
		super.onPause();

		// clear() disposes the current subscriptions but leaves the composite usable, so new work
		// can be added after the next onResume. dispose() would reject any later additions.
		composite.clear();

		mEventBus.unregister(mEventBusHandler);
	}

	@Override
	protected void onDialogAttached(DialogFragment dlg) {
		// Block commands from other sources
		mEventBus.post(new ActionEvent("DialogAttached"));
		// This is a single flag, not a count. If two dialogs overlap, the first one to detach
		// turns scanning back on while the other is still shown.
		ignoreScanEvents = true;
	}

	@Override
	protected void onDialogDetached(DialogFragment dlg) {
		// Allow again commands from other sources
		mEventBus.post(new ActionEvent("DialogDetached"));
		// Cleared on any detach, whether or not another dialog is still attached.
		ignoreScanEvents = false;
	}
}
