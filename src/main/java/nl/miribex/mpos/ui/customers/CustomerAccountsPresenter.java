/*
 * Drives the customer accounts screen: it loads accounts page by page from PaymentService, merges
 * the pages into customerAccountsData and pushes the merged list to CustomerAccountsView, starting
 * again from offset 0 on each new search query. onResume subscribes three streams into disposable:
 * the view's scroll-end events for the next page, an initial load for the current query, and
 * debounced search events from uiEventsRelay. onPause clears them and leaves the event bus. Taps
 * arrive through onActionClick, which feeds each event to the relay and handles short taps for
 * search, add, back, account selection and area pages. Adding, selecting, depositing and
 * withdrawing chain dialogs, an optional PIN check and service calls into Maybe pipelines held by
 * composite.
 */
package nl.miribex.mpos.ui.customers;

import android.os.Bundle;

import com.zalteto.epos.services.LoginService;
import com.zalteto.epos.services.PaymentService;
import com.zalteto.epos.services.ServicesFactory;
import com.zalteto.epos.services.data.AreaItem;
import com.zalteto.epos.services.data.CustomerAccount;
import com.zalteto.epos.services.data.CustomerAccountsData;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.Session;
import com.zalteto.epos.services.utils.RxUtils;
import com.zalteto.epos.services.utils.ServicesUtils;
import com.jakewharton.rxrelay2.PublishRelay;
import com.squareup.otto.Bus;

import hu.akarnokd.rxjava2.consumers.MaybeConsumers;
import hu.akarnokd.rxjava2.consumers.ObservableConsumers;

import info.javaperformance.money.Money;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.data.Event;
import nl.miribex.mpos.data.GenericDialogChoice;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.OnActionClickListener;
import nl.miribex.mpos.ui.WorkspacePresenter;
import nl.miribex.mpos.ui.common.RxDialogChoice;
import nl.miribex.mpos.ui.main.NavigationController;

public class CustomerAccountsPresenter extends WorkspacePresenter {

    /**
     * Last query sent to the service; null until a search runs, and reused by onResume to reload
     * the same list.
     */
    private String searchQuery;
    /**
     * Accumulated pages for the current query; null means nothing is loaded, which also makes
     * getAccounts send 0 as the loaded count.
     */
    private CustomerAccountsData customerAccountsData;
    /**
     * Keeps the scroll-end filter closed while a page request is in flight.
     */
    private boolean isLoading;
    /**
     * Paging position taken from the last response's nextPage; the scroll-end filter needs it
     * above 0, so a value of 0 or less blocks further page requests.
     */
    private int offset = 0;
    /**
     * Holds only the onResume subscriptions; onPause clears it rather than disposing it, so the
     * next onResume can add to it again.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();
    /**
     * Receives every action event from onActionClick; only search events are consumed here, and a
     * relay never terminates with an error.
     */
    private final PublishRelay<Event<Object>> uiEventsRelay = PublishRelay.create();

    @Inject
    public CustomerAccountsPresenter(CustomerAccountsView view,
                                     NavigationController navController,
                                     ActionFactory actionFactory,
                                     ServicesFactory servicesFactory,
                                     Bus bus,
                                     Workspace workspace) {
        super(view, navController, actionFactory, servicesFactory, bus, workspace);
    }

    @Override
    public void onCreate(Bundle savedInstanceState, Bundle data) {
        super.onCreate(savedInstanceState, data);
        // Restores the view's saved state, together with the workspace settings, before the first
        // updateUI.
        getView().onRestoreState(savedInstanceState, mWorkspace.settings());
        // Passes null items because nothing is loaded yet; back-button visibility comes from the
        // workspace flag.
        getView().updateUI(null, mWorkspace.has(Workspace.WorkspaceFlag.SHOW_BACK_BUTTON) );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, matching the unregister in onPause.
        mEventBus.register(this);

        // Building the initial load calls updateSearchQuery straight away, which resets offset and
        // the accumulated data before anything subscribes. For the next page, a scroll-end event
        // passes only when no load is running and offset is positive. flatMap does not cancel a
        // running page load, and isLoading keeps further events out until it ends.
        disposable.addAll(
                getView().getEvents()
                        .filter(e -> e.id == R.id.action_scroll_end && !isLoading && offset > 0)
                        .flatMap(e -> getAccounts().toObservable()
                                .onErrorResumeNext((Function<Throwable, ObservableSource<? extends CustomerAccountsData>>) throwable -> {
                                    // handleCustomerAccounts, which normally clears isLoading,
                                    // never runs for a failed page, so it is cleared here or
                                    // paging would stay blocked.
                                    handleRxError("Get accounts (next page)", throwable);
                                    isLoading = false;
                                    return Observable.empty();
                                }))
                        .subscribe(
                                customerAccountsData -> handleCustomerAccounts(customerAccountsData)
                        ),
                updateSearchQuery(searchQuery).toObservable()
                    .onErrorResumeNext((Function<Throwable, ObservableSource<? extends CustomerAccountsData>>) throwable -> {
                        // A failed initial load is reported and completes empty, so the view keeps
                        // whatever updateUI last showed.
                        handleRxError("Get accounts (initial)", throwable);
                        return Observable.empty();
                }).subscribe(
                    customerAccountsData -> handleCustomerAccounts(customerAccountsData)
                )
        );

        // Search events are debounced by 200 ms. switchMap drops an older in-flight search once a
        // newer query arrives. Errors are reported and turned into empty inside, so the relay
        // subscription never terminates. It goes into disposable, so onPause's clear() cancels it
        // and onResume subscribes again.
        ObservableConsumers.subscribeAutoDispose(uiEventsRelay
                        .filter(e -> e.id == R.id.action_product_search)
                        .debounce(200, TimeUnit.MILLISECONDS)
                        .switchMap(e -> updateSearchQuery((String) e.data).toObservable()
                                .onErrorResumeNext((Function<Throwable, ObservableSource<? extends CustomerAccountsData>>) throwable -> {
                                    handleRxError("Find customer accounts", throwable);
                                    return Observable.empty();
                                })),
                disposable,
                data -> handleCustomerAccounts(data),
                throwable -> handleRxError("Find customer accounts", throwable)
        );
    }

    @Override
    public void onPause() {
        super.onPause();
        mEventBus.unregister(this);
        // Disposes the scroll, initial-load and search subscriptions together while keeping the
        // container usable.
        disposable.clear();
    }

    @Override
    public void onSaveState(Bundle outState) {
        getView().onSaveState(outState);
    }

    @Override
    public CustomerAccountsView getView() {
        // Narrows the supertype's view field to this screen's view type so the account-specific
        // view methods can be called.
        return (CustomerAccountsView) mView;
    }

    @Override
    public void onWorkspaceActionDone(String actionName, Bundle arguments) {
        // Only GoBack and ReopenOrder are handled; any other action name is ignored.
        switch (actionName) {
            case "GoBack":
                // The back-button flag is cleared before navigating, so it does not carry into the
                // workspace used by the next screen.
                mWorkspace.updateBuilder()
                        .set(Workspace.WorkspaceFlag.SHOW_BACK_BUTTON, false)
                        .update();
                // POS mode returns to the menu; otherwise the workspace area is set to a new item
                // whose parent is the target area, and then the area screen opens.
                if ( mWorkspace.session().isPosMode()) {
                    mNavController.goToMenuScreen(mWorkspace);
                }
                else {
                    getWorkspace().updateBuilder().area(new AreaItem.Builder().parentId(getWorkspace().targetAreaId()).build()).update();
                    mNavController.goToAreaScreen(mWorkspace);
                }
                break;
            case "ReopenOrder":
                mNavController.goToMenuScreen(mWorkspace);
                break;
        }
    }

    @Override
    public boolean onActionClick(int actionId, int position, int tap, Object tag) {
        // Republished before the switch, so the debounced search stream receives
        // action_product_search events of any tap type, including ids the switch below does not
        // handle.
        uiEventsRelay.accept(new Event<>(actionId, tap, tag));

        // Only short taps are handled here; other taps and unmatched ids fall through to the
        // supertype.
        if ( tap == OnActionClickListener.SHORT_TAP) {
            switch (actionId) {
                case R.id.action_show_search:
                    getView().showSearch();
                    return true;
                case R.id.action_hide_search:
                    getView().hideSearch();
                    // Hiding search publishes an empty query, which after the debounce resets
                    // paging and reloads from offset 0 with that empty query.
                    uiEventsRelay.accept(new Event<>(R.id.action_product_search, tap, ""));
                    return true;
                case R.id.action_add_customer:
                    plusButtonHandler();
                    return true;
                case R.id.action_go_back:
                    // Unlike the GoBack workspace action, this also clears the current order
                    // before goBack.
                    mWorkspace.updateBuilder()
                            .set(Workspace.WorkspaceFlag.SHOW_BACK_BUTTON, false)
                            .clearOrder()
                            .update();
                    goBack();
                    return true;
                case R.id.action_account_item_selected :    {
                    // The tag carries the tapped account, so ensureAccount can return it without a
                    // service lookup.
                    CustomerAccount account = (CustomerAccount)tag;
                    selectCustomer(new CustomerInfo().setAccount(account));
                    return true;
                }
                case R.id.action_area_page_selected:
                    // The tag is a page index: tag 2 leaves the screen as it is; tag 1 opens the
                    // area screen with USE_OPEN_ORDERS_VIEW true; tag 0 or any other value opens
                    // it with the flag false.
                    if ((Integer)tag != 2) {
                        getWorkspace().updateBuilder()
                                .area(new AreaItem.Builder().parentId(getWorkspace().targetAreaId()).build())
                                .set(Workspace.WorkspaceFlag.USE_OPEN_ORDERS_VIEW, (Integer)tag == 1)
                                .update();
                        mNavController.goToAreaScreen(getWorkspace());
                    }
                    return true;
            }
        }
        return super.onActionClick(actionId, position, tap, tag);
    }

    private Maybe<CustomerAccountsData> updateSearchQuery(String query) {
        // Clearing the data and offset makes the next response replace the list instead of
        // appending to it.
        searchQuery = query;
        customerAccountsData = null;
        offset = 0;
        return getAccounts();
    }

    /**
     * isLoading is set when the Maybe is built, before subscription. handleCustomerAccounts and a
     * failed next page clear it. The second argument is the count already loaded; it is 0 after a
     * reset.
     */
    private Maybe<CustomerAccountsData> getAccounts() {
        isLoading = true;
        // offset and the loaded count are read when the service emits, not when this method runs.
        // Example: if the first response held 20 items with nextPage 20, the next request passes
        // offset 20 and count 20.
        return servicesFactory.obtain(PaymentService.class)
                .map( svc -> svc.getCustomerAccounts(offset,
                        (customerAccountsData == null) ? 0 : customerAccountsData.size(),
                        searchQuery)
                ).compose(RxUtils.applyMaybeSchedulers());
    }

    private void handleCustomerAccounts(  CustomerAccountsData data ) {
        // Appends only when the response's previousPage is 0 or more and a list is already held.
        // Otherwise (first load, negative previousPage, or after a reset) the response replaces
        // the list. Example: holding 20 items, a page with previousPage 0 and 20 items gives 40
        // items and the new nextPage.
        if ( data.previousPage()>=0 && customerAccountsData != null ) {
            customerAccountsData = customerAccountsData.newBuilder()
                    .append(data.items())
                    .nextPage(data.nextPage())
                    .build();
        } else {
            customerAccountsData =  data;
        }

        // offset follows the latest response even when that response replaced the list, and
        // clearing isLoading reopens the scroll-end filter.
        offset = data.nextPage();
        isLoading = false;

        // The view receives the merged list, not just the latest page.
        getView().updateUI(customerAccountsData.items(), mWorkspace.has(Workspace.WorkspaceFlag.SHOW_BACK_BUTTON));
    }

    private void plusButtonHandler() {
        // Filled step by step: the PIN if one was asked, the relation id and name from the picker,
        // then whether an account exists.
        CustomerInfo inf = new CustomerInfo();
        // Steps run in order: permission check, relation picker, wait message, existence query. A
        // step that completes empty, such as a cancelled dialog or a rejected code, ends the chain
        // without a result or an error.
        MaybeConsumers.subscribeAutoDispose(
                internalGetPermission( inf, Session.Permission.CUSTOMER_ACCOUNTS_ADD )
                        .flatMap(inf1 -> getView().showFindRelationRxDialog(ServicesUtils.toUuid(800L), false, null, true)
                                .map(rel -> inf1.setRelationId(rel.reservationId())
                                    .setName(rel.name())
                                )
                        )
                        .map(info -> {
                            // Shown after a relation is chosen and before the existence query
                            // starts.
                            getView().showMessage(getView().getString(R.string.customer_account_please_wait));
                            return info;
                        })
                        .flatMap(inf1 ->
                                servicesFactory.obtain(PaymentService.class)
                                    .map( svc -> svc.customerAccountExists(inf1.relationId) )
                                    .compose(RxUtils.applyMaybeSchedulers())
                                    .map(exists -> inf1.setExists(exists))
                        ),
                composite,
                data -> {
                                // An existing account goes to the options dialog; a relation with
                                // no account goes to the add confirmation.
                                if (data.exists)
                                    selectCustomer(data);
                                else
                                    addCustomer(data);
                            },
                throwable -> handleRxError("Add customer account", throwable)
        );
    }

    private void addCustomer(CustomerInfo info) {
        // Only a POSITIVE answer continues. After addCustomerAccount succeeds, its result is
        // dropped and the chain carries the same info on to the reload.
        MaybeConsumers.subscribeAutoDispose(
                getView().showConfirmRxYesNoDialog(
                        R.string.customer_accounts_add,
                        String.format( getView().getString(R.string.customer_accounts_confirm_add), info.name ) )
                            .filter( c -> c == RxDialogChoice.POSITIVE)
                            .map( c -> {
                                        getView().showMessage(String.format( getView().getString(R.string.customer_account_creating), info.name ));
                                        return c;
                                    })
                            .flatMap( c ->
                                            servicesFactory.obtain(PaymentService.class)
                                                    .map(svc -> svc.addCustomerAccount(info.relationId, info.PIN))
                                                    .compose(RxUtils.applyMaybeSchedulers())
                                                    .map( newAccnt -> info )
                                    )
                            .flatMap( i -> {
                                                // The reset makes the reload replace the list;
                                                // searchQuery is kept, so the current query still
                                                // applies.
                                                offset = 0;
                                                customerAccountsData = null;
                                                return getAccounts();
                                            }),
                composite,
                data -> handleCustomerAccounts(data),
                throwable -> handleRxError("Add customer account", throwable)
        );
    }

    private void selectCustomer(CustomerInfo info) {
        // Built before the dialog and read only by the DETAILS option.
        Bundle args = new Bundle();
        args.putString("Customer", info.relationId);
        args.putString("CustomerName", info.name );
        String title = String.format(getView().getString(R.string.customer_account_options_title), info.name);
        // ensureAccount fetches the account when only a relation id is known; the option list is
        // then built from that account and shown.
        MaybeConsumers.subscribeAutoDispose(
                        ensureAccount(info)
                            .map( account -> getOptions(account) )
                            .flatMap( lb -> getView().showCustomerOptionsDialog(title, lb)),
                composite,
                result -> {
                            // Keys match the values set in getOptions; an unlisted key does
                            // nothing.
                            switch(result.option) {
                                case "DETAILS" :
                                    mNavController.goToAccountDetails(args);
                                    break;
                                case "WITHDRAW":
                                    withdraw(info);
                                    break;
                                case "DEPOSIT":
                                    deposit(info);
                                    break;
                            }
                        }
        );
    }

    private List<GenericDialogChoice<String>> getOptions(CustomerInfo inf) {
        List<GenericDialogChoice<String>> lb = new ArrayList<>();
        // Deposit and withdraw are listed unless the deposit permission is NO; for ASK_CODE they
        // still appear, and the code is asked later in deposit or withdraw.
        if (mWorkspace.session().permission(Session.Permission.CUSTOMER_ACCOUNTS_DEPOSIT) != Session.PermissionValue.NO) {
            lb.add( new GenericDialogChoice<>(getView().getString(R.string.customer_account_options_deposit), "DEPOSIT"));
            // The third argument is true only for a positive balance; a balance of 0 gives
            // compareTo 0 and so false.
            lb.add( new GenericDialogChoice<>(getView().getString(R.string.customer_account_options_withdraw), "WITHDRAW", (inf.account.balanceVal().compareTo(Money.ZERO)) > 0 ) );
        }
        // DETAILS is added whatever the permission.
        lb.add( new GenericDialogChoice<>(getView().getString(R.string.customer_account_options_details), "DETAILS" ));
        return lb;
    }

    private Maybe<CustomerInfo> ensureAccount(CustomerInfo info) {
        // An account already set, such as from a tapped row, is reused without a service call.
        if (info.account != null)
             return Maybe.just(info);
        // setAccount also overwrites name and relationId with the fetched account's values.
        return servicesFactory.obtain(PaymentService.class).map( svc -> svc.getCustomerAccountById(info.relationId))
                .compose(RxUtils.applyMaybeSchedulers())
                .map( a -> { info.setAccount(a); return info;} );
    }

    private void deposit(CustomerInfo info) {

        String title = String.format( getView().getString(R.string.customer_account_deposit_amount_title));

        // Permission check, then the amount dialog; only a POSITIVE choice sets the amount, and
        // the OrderData returned by addDeposit goes to handleCashActionOrder.
        MaybeConsumers.subscribeAutoDispose( internalGetPermission(info, Session.Permission.CUSTOMER_ACCOUNTS_DEPOSIT)
                        .flatMap(inf -> getView().showDepositAmountDialog(info.name, title)
                            .filter(v ->  v.choice == RxDialogChoice.POSITIVE)
                            .map(v -> inf.setAmount(v.moneyValue)))
                        .flatMap( inf ->
                                servicesFactory.obtain(PaymentService.class)
                                    .map( svc -> svc.addDeposit(inf.relationId, inf.amount, inf.PIN)  )
                                    .compose(RxUtils.applyMaybeSchedulers())
                                ),
                            composite,
                            result -> handleCashActionOrder(result),
                            throwable -> { throwable.printStackTrace(); handleRxError("customer account deposit", throwable); }
        );

    }

    private void withdraw(CustomerInfo info) {
        String title = String.format( getView().getString(R.string.customer_account_withdraw_amount_title));
        // Uses the deposit permission and passes the current balance to the amount dialog, so
        // info.account must be set, which ensureAccount in selectCustomer provides.
        MaybeConsumers.subscribeAutoDispose( internalGetPermission(info, Session.Permission.CUSTOMER_ACCOUNTS_DEPOSIT) // same permission as deposit
                        .flatMap(inf -> getView().showWithdrawAmountDialog(info.name, title, inf.account.balanceVal())
                                .filter(v ->  v.choice == RxDialogChoice.POSITIVE)
                                .map(v -> inf.setAmount(v.moneyValue)))
                        .flatMap( inf ->
                                servicesFactory.obtain(PaymentService.class)
                                    .map( svc -> svc.addWithdrawal(inf.relationId, inf.amount, inf.PIN)  )
                                    .compose(RxUtils.applyMaybeSchedulers())
                                ),
                        composite,
                        result -> handleCashActionOrder(result),
                        throwable -> { throwable.printStackTrace(); handleRxError("customer account withdraw", throwable); }
        );

    }

    private Maybe<CustomerInfo> internalGetPermission(CustomerInfo inf,  Session.Permission permissionType ) {
        // The permission is read once, when the Maybe is built. ASK_CODE shows the PIN dialog,
        // checks the code with LoginService, and passes inf on with the PIN only when the check
        // returns true; a cancel or a false result completes empty. Any other value passes inf on
        // without a PIN.
        return Maybe.just(mWorkspace.session().permission(permissionType))
                .flatMap(pc -> {
                    if ( pc == Session.PermissionValue.ASK_CODE ) {
                        return getView().showPincodeRxDialog()
                                .filter(retValue -> retValue.choice == RxDialogChoice.POSITIVE)
                                .flatMap( retValue -> servicesFactory.obtain(LoginService.class)
                                        .map(svc -> svc.checkPermissionByCode(permissionType, retValue.stringValue))
                                        .compose(RxUtils.applyMaybeSchedulers())
                                        .filter(per -> per)
                                        .map( per -> inf.setPIN(retValue.stringValue)));
                    }
                    else
                        return Maybe.just(inf);
                });

    }

    private void handleCashActionOrder(OrderData order) {
            // Stores the order from the service and sets BACK_TO_CUSTOMER_ACCOUNTS before
            // navigating, so both are in the workspace the payment screen receives.
            mWorkspace.updateBuilder()
                .orderData(order)
                .set( Workspace.WorkspaceFlag.BACK_TO_CUSTOMER_ACCOUNTS, true)
                .update();
        mNavController.goToPaymentScreen(mWorkspace);
    }

    /**
     * Mutable carrier passed through each Maybe chain; every setter returns this, so each step can
     * set a field and pass the same object on.
     */
    static class CustomerInfo {
        /**
         * Private, but still reachable from the enclosing presenter, which creates every instance.
         */
        private CustomerInfo() {}

        CustomerAccount account;
        String relationId;
        String name;
        /**
         * Set only after a successful code check; otherwise null, and passed to the service as it
         * is.
         */
        String PIN;
        Money amount;
        boolean exists;

        public CustomerInfo setPIN(String p) {
            PIN = p;
            return this;
        }

        public CustomerInfo setRelationId(String relationId) {
            this.relationId = relationId;
            return this;
        }

        public CustomerInfo setName(String name) {
            this.name = name;
            return this;
        }

        public CustomerInfo setExists(boolean exists) {
            this.exists = exists;
            return this;
        }

        public CustomerInfo setAmount(Money amount) {
            this.amount = amount;
            return this;
        }

        /**
         * account must be non-null; its name and id replace any values set before.
         */
        public CustomerInfo setAccount(CustomerAccount account) {
            this.account = account;
            this.name = account.name();
            this.relationId = account.id();
            return this;
        }
    }
}
