package nl.miribex.mpos.ui;

import nl.miribex.mpos.Start;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.zalteto.epos.services.LoginService;
import com.zalteto.epos.services.PaymentService;
import com.zalteto.epos.services.ServicesFactoryDelegate;
import com.zalteto.epos.services.ServicesModel;
import com.zalteto.epos.services.data.EFTClientMessage;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.PaymentMethod;

import info.javaperformance.money.Money;
import info.javaperformance.money.MoneyFactory;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import nl.miribex.mpos.R;
import nl.miribex.mpos.ui.accountDetails.AccountDetailsFragment;
import nl.miribex.mpos.ui.area.AreaFragment;
import nl.miribex.mpos.ui.menu.MenuFragment;
import nl.miribex.mpos.ui.payment.PaymentFragment;
import nl.miribex.mpos.ui.customers.CustomerAccountsFragment;
import nl.miribex.mpos.ui.salesChannels.SalesChannelsFragment;
import nl.miribex.mpos.ui.search.SearchFragment;
import nl.miribex.mpos.ui.shift.ActiveShiftsFragment;
import nl.miribex.mpos.ui.unexpectedPayments.UnexpectedPaymentFragment;
import server.PosServer;
import woyou.aidlservice.jiuiv5.SunmiPrinter;

import static nl.miribex.mpos.Start.enterPin;
import static nl.miribex.mpos.Start.startLogin;
import static nl.miribex.mpos.Start.idleFor;
import static nl.miribex.mpos.Start.isShown;
import static nl.miribex.mpos.Start.launch;
import static nl.miribex.mpos.Start.startServer;
import static nl.miribex.mpos.Start.waitFor;
import static nl.miribex.mpos.Start.waitForNextActivity;
import static nl.miribex.mpos.ui.area.AreaJobsTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The side screens opened from the navigation drawer, logged in as the manager. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SideScreensJobsTest {

    private PosServer server;
    private Activity main;
    private SunmiPrinter printer;

    @Before
    public void setUp() throws Exception {
        server = startServer(PosServer.FUTUREPOS);
        // The terminal's own Sunmi printer, which prints the reports the server sends back.
        printer = Start.sunmiPrinter();
        // A waiter logs in first, so that a shift runs besides the manager's own.
        main = launch(logIn("2222"));
        main = launch(logIn("9999"));
        assertTrue("area screen", waitFor(() -> screen() instanceof WorkspaceFragment, 10_000));
    }

    private static Intent logIn(String pin) throws Exception {
        Activity login = startLogin();
        enterPin(login, pin);
        return waitForNextActivity(login, 10_000);
    }

    @After
    public void tearDown() {
        Start.finishAll();
        server.stop();
    }

    private Fragment screen() {
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void openFromDrawer(int itemId, Class<? extends Fragment> screenClass) {
        NavigationView drawer = main.findViewById(R.id.navigation_view);
        assertTrue(drawer.getMenu().performIdentifierAction(itemId, 0));
        assertTrue(screenClass.getSimpleName() + " shown", waitFor(() -> screenClass.isInstance(screen()), 10_000));
    }

    /** Lays the list out on a phone-sized area, so that its rows exist as child views. */
    private static int rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildCount();
    }

    private static String texts(View row) {
        StringBuilder sb = new StringBuilder();
        if (row instanceof TextView)
            return ((TextView) row).getText().toString();
        if (row instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) row).getChildCount(); i++)
                sb.append(texts(((android.view.ViewGroup) row).getChildAt(i))).append(' ');
        return sb.toString();
    }

    private static void confirm() {
        assertTrue("confirmation shown", waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 5_000));
        Dialog d = ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    // The channels come from the server; a closed one is opened after confirmation.
    @Test
    public void salesChannelOpens() {
        openFromDrawer(R.id.menu_app_sales_channels, SalesChannelsFragment.class);
        RecyclerView list = main.findViewById(R.id.active_salesChannels_list);
        assertTrue(waitFor(() -> rows(list) == 2, 10_000));
        View kiosk = list.getChildAt(1);
        assertTrue(texts(kiosk), texts(kiosk).contains("Kiosk") && texts(kiosk).contains("CLOSED"));
        kiosk.performClick();
        confirm();
        assertTrue(waitFor(() -> rows(list) == 2 && texts(list.getChildAt(1)).contains("OPEN")
                && !texts(list.getChildAt(1)).contains("CLOSED"), 10_000));
    }

    // Shift management: the server's active shifts are listed; closing the checked one lists the rest.
    @Test
    public void checkedShiftCloses() {
        openFromDrawer(R.id.menu_app_shift_management, ActiveShiftsFragment.class);
        ListView list = main.findViewById(R.id.active_shifts_list);
        assertEquals(2, list.getAdapter().getCount());
        int waiter = String.valueOf(list.getAdapter().getItem(0)).contains("Bram Jansen") ? 0 : 1;
        assertTrue(String.valueOf(list.getAdapter().getItem(waiter)).contains("Bram Jansen"));
        list.setItemChecked(waiter, true);
        Toolbar toolbar = main.findViewById(R.id.app_toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_close_shifts, 0));
        confirm();
        Fragment first = screen();
        assertTrue(waitFor(() -> screen() != first && screen() instanceof ActiveShiftsFragment, 10_000));
        ListView after = main.findViewById(R.id.active_shifts_list);
        assertEquals(1, after.getAdapter().getCount());
        assertTrue(String.valueOf(after.getAdapter().getItem(0)).contains("Manager"));
    }

    // The customer accounts page lists the server's accounts with their balances.
    @Test
    public void customerAccountsListed() {
        openFromDrawer(R.id.menu_app_customer_accounts, CustomerAccountsFragment.class);
        RecyclerView list = main.findViewById(R.id.active_customer_accounts_list);
        assertTrue(waitFor(() -> rows(list) == 2, 10_000));
        assertTrue(texts(list.getChildAt(0)), texts(list.getChildAt(0)).contains("Jansen Bouw BV"));
        assertTrue(texts(list.getChildAt(1)), texts(list.getChildAt(1)).contains("Tennisclub De Lob"));
    }

    private static Dialog nextDialog(Dialog before) {
        assertTrue("dialog shown", waitFor(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing(), 10_000));
        return ShadowDialog.getLatestDialog();
    }

    /** Picks an option of a customer account (0 deposit, 1 withdraw, 2 details). */
    private Dialog accountOption(int row, int option) {
        RecyclerView list = main.findViewById(R.id.active_customer_accounts_list);
        assertTrue(waitFor(() -> rows(list) == 2, 10_000));
        Dialog before = ShadowDialog.getLatestDialog();
        list.getChildAt(row).performClick();
        Dialog options = nextDialog(before);
        ((ListView) options.findViewById(R.id.items_list)).performItemClick(null, option, option);
        return option == 2 ? options : nextDialog(options);
    }

    /** Types an amount on a calculator dialog and confirms it. */
    private void enterAmount(Dialog calc, String amount) {
        for (char c : amount.toCharArray()) {
            calc.findViewById(main.getResources().getIdentifier("calc_key_" + c, "id", main.getPackageName())).performClick();
            idleFor(500);
        }
        ((AlertDialog) calc).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The laid-out payment method showing the text. */
    private static View find(View v, String text) {
        if (v.getId() == R.id.action_payment_method && v.isShown() && texts(v).contains(text))
            return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Deposit: 10 on the first account; its order is opened on the payment screen. */
    private void deposit() {
        openFromDrawer(R.id.menu_app_customer_accounts, CustomerAccountsFragment.class);
        enterAmount(accountOption(0, 0), "10");
        assertTrue("payment screen", waitFor(() -> screen() instanceof PaymentFragment, 10_000));
        assertTrue(waitFor(() -> texts(main.findViewById(R.id.content_frame)).contains("10,00"), 10_000));
        // Back from the unpaid order leads to the accounts again.
        Dialog before = ShadowDialog.getLatestDialog();
        main.onBackPressed();
        assertTrue(waitFor(() -> screen() instanceof CustomerAccountsFragment || ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing(), 10_000));
        if (!(screen() instanceof CustomerAccountsFragment))
            confirm();
        assertTrue("accounts again", waitFor(() -> screen() instanceof CustomerAccountsFragment, 10_000));
    }

    // A deposit opens its order for payment; the account's details list no
    // transaction until it is paid, with or without the deposits filter.
    @Test
    public void depositAndAccountDetails() {
        deposit();
        accountOption(0, 2);
        assertTrue(waitFor(() -> screen() instanceof AccountDetailsFragment, 10_000));
        TextView info = main.findViewById(R.id.search_results_info);
        String none = main.getString(R.string.search_results_none_long);
        assertTrue(info.getText().toString(), waitFor(() -> none.contentEquals(info.getText()), 10_000));
        main.findViewById(R.id.deposits_button).performClick();
        main.findViewById(R.id.withdrawals_button).performClick();
        idleFor(1000);
        assertTrue(waitFor(() -> none.contentEquals(info.getText()), 10_000));
    }

    // The withdrawal's calculator refuses an amount above the balance (50,00).
    @Test
    public void withdrawalAboveBalanceRefused() {
        openFromDrawer(R.id.menu_app_customer_accounts, CustomerAccountsFragment.class);
        Dialog calc = accountOption(0, 1);
        enterAmount(calc, "60");
        idleFor(500);
        assertTrue(calc.isShowing());
        assertEquals(main.getString(R.string.calc_numinput_max),
                ((TextView) calc.findViewById(R.id.calc_dialog_message_text)).getText().toString());
    }

    // An open channel is closed after confirmation.
    @Test
    public void salesChannelCloses() {
        openFromDrawer(R.id.menu_app_sales_channels, SalesChannelsFragment.class);
        RecyclerView list = main.findViewById(R.id.active_salesChannels_list);
        assertTrue(waitFor(() -> rows(list) == 2, 10_000));
        list.getChildAt(0).performClick();
        confirm();
        assertTrue(waitFor(() -> rows(list) == 2 && texts(list.getChildAt(0)).contains("CLOSED"), 10_000));
    }

    // Ending the current shift starts the manager's next one, with the next Z number, on the
    // active shifts screen.
    @Test
    public void currentShiftEnds() {
        NavigationView drawer = main.findViewById(R.id.navigation_view);
        assertTrue(drawer.getMenu().performIdentifierAction(R.id.menu_end_current_shift, 0));
        confirm();
        idleFor(1000);
        openFromDrawer(R.id.menu_app_shift_management, ActiveShiftsFragment.class);
        ListView after = main.findViewById(R.id.active_shifts_list);
        String now = String.valueOf(after.getAdapter().getItem(0)) + after.getAdapter().getItem(1);
        assertTrue(now, now.contains("Z1 Bram Jansen") && now.contains("Z2 Manager"));
    }

    // The report list comes from the server; the Z report asks a manager code. A code without
    // the right is refused by the server (DENY) and asked again; the manager's code prints it on
    // the terminal's printer.
    @Test
    public void reportPrintedWithManagerCode() {
        NavigationView drawer = main.findViewById(R.id.navigation_view);
        assertTrue(drawer.getMenu().performIdentifierAction(R.id.menu_app_print_report, 0));
        ListView list = dialogOf("DlgSelReport").findViewById(R.id.items_list);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        enterAmount(dialogOf("DlgManagerPrintReport"), "2222");
        enterAmount(dialogOf("DlgPincode403"), "9999");
        assertTrue(printer.printedText(), waitFor(() -> printer.printedText().contains("Z report (day)\nManager"), 10_000));
    }

    /** The dialog of the dialog fragment with the tag, once shown. */
    private Dialog dialogOf(String tag) {
        FragmentActivity a = (FragmentActivity) main;
        DialogFragment[] f = new DialogFragment[1];
        assertTrue(tag, waitFor(() -> (f[0] = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)) != null
                && f[0].getDialog() != null, 10_000));
        return f[0].getDialog();
    }

    /** Taps the area cell with the title until the condition holds (a tap during a reload is dropped). */
    private boolean tapCell(String title, BooleanSupplier done) {
        for (int attempt = 0; attempt < 5; attempt++) {
            View cell = findText(main.findViewById(R.id.content_frame), title);
            if (cell != null) {
                while (!cell.isClickable()) cell = (View) cell.getParent();
                cell.performClick();
            }
            if (waitFor(done, 4_000)) return true;
        }
        return false;
    }

    /** Starts an order with a beer on table 21 and sends it: an open order, back on the tables. */
    private void sendOrderOn21() {
        assertTrue(tapCell("Terrace", () -> findText(main.findViewById(R.id.content_frame), "21") != null));
        assertTrue(tapCell("21", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        confirm();
        assertTrue(waitFor(() -> main.findViewById(R.id.menu_container) != null
                && findText(main.findViewById(R.id.menu_container), "Beer") != null, 15_000));
        View beer = findText(main.findViewById(R.id.menu_container), "Beer");
        while (!beer.isClickable()) beer = (View) beer.getParent();
        beer.performClick();
        RecyclerView lines = main.findViewById(R.id.menu_order_list);
        assertTrue(waitFor(() -> lines.getAdapter() != null && lines.getAdapter().getItemCount() > 0, 15_000));
        Toolbar toolbar = main.findViewById(R.id.app_toolbar);
        for (int i = 0; i < 4 && !(screen() instanceof AreaFragment); i++) {
            toolbar.getMenu().performIdentifierAction(R.id.menu_commit_order, 0);
            waitFor(() -> screen() instanceof AreaFragment, 5_000);
        }
        assertTrue("back on the tables", screen() instanceof AreaFragment);
    }

    // The search shows closed orders at first, so the open order isn't listed; with open
    // orders only, it is found, and opened from its report it shows on the menu screen.
    @Test
    public void openOrderFoundAndOpened() {
        sendOrderOn21();
        openFromDrawer(R.id.menu_app_order_search, SearchFragment.class);
        TextView info = main.findViewById(R.id.search_results_info);
        String none = main.getString(R.string.search_results_none_short);
        assertTrue(waitFor(() -> none.contentEquals(info.getText()), 10_000));
        // Open orders only. Each toggle builds on the criteria last searched (after a 200 ms
        // debounce), so the second waits for the first search.
        main.findViewById(R.id.open_orders_button).performClick();
        idleFor(1000);
        main.findViewById(R.id.closed_orders_button).performClick();
        String one = String.format(Locale.US, main.getString(R.string.search_results_info_phone),
                main.getString(R.string.search_results_number, 1));
        assertTrue("found: " + info.getText(), waitFor(() -> one.contentEquals(info.getText()), 10_000));

        RecyclerView results = main.findViewById(R.id.search_results_list);
        assertEquals(1, rows(results));
        results.getChildAt(0).performClick();
        String open = main.getString(R.string.search_open_order);
        assertTrue("report with its actions", waitFor(() -> button(main.findViewById(R.id.search_results_report), open) != null, 10_000));
        button(main.findViewById(R.id.search_results_report), open).performClick();
        assertTrue("order opened", waitFor(() -> screen() instanceof MenuFragment, 10_000));
        TextView total = main.findViewById(R.id.menu_total_text);
        assertTrue(total.getText().toString(), waitFor(() -> total.getText().toString().contains("3,50"), 10_000));
    }

    /** The button showing the text (a speed-dial action). */
    private static View button(View v, String text) {
        if (v instanceof android.widget.Button && text.contentEquals(((TextView) v).getText()))
            return v;
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            View found = button(((android.view.ViewGroup) v).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * A second terminal (the client's services, logged in as 1111) gives up a card payment while the
     * card terminal works: the 70,00 it approves comes as an unexpected payment.
     */
    private void unexpectedPaymentOnOtherTerminal() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        ServicesFactoryDelegate f = new ServicesFactoryDelegate(
                new OkHttpClient(), new ServicesModel() {
            public int getConnectTimeout() { return 5; }
            public int getDataReadTimeout() { return 15; }
            public File getCacheDir() { return cache; }
            public String getString(int id) { return RuntimeEnvironment.getApplication().getString(id); }
            public String getDeviceId() { return "tablet-2"; }
            public HttpUrl.Builder getServerUrl() {
                return new HttpUrl.Builder().scheme("http").host("127.0.0.1").port(server.port()).addPathSegments("booq");
            }
            public boolean isFileExists(String fileName) { return new File(cache, fileName).exists(); }
        });
        f.updateSessionInfo(f.get(LoginService.class).login("v1 3.3.45.0", "1111", null, false, false));
        PaymentService payments = f.get(PaymentService.class);
        Money amount = MoneyFactory.fromString("70");
        OrderData od = payments.addDeposit("7002", amount, "9999");
        PaymentMethod card = null;
        for (PaymentMethod m : payments.getPaymentMethods(null))
            if (m.rawText().equals("Card terminal")) card = m;
        payments.registerPayment(od.areaId(), od.id(), card, null, amount, amount, true, false, null, Money.ZERO, false);
        payments.cancelPayment(od.areaId());
        for (int i = 0; i < 100 && payments.getClientMessage(null).status() == EFTClientMessage.Status.DEFAULT; i++)
            Thread.sleep(50);
    }

    // An unexpected payment of the current shift is listed; an end date before it leaves it
    // out, and clearing the filter lists it again.
    @Test
    public void unexpectedPaymentsByPeriod() throws Exception {
        unexpectedPaymentOnOtherTerminal();
        openFromDrawer(R.id.menu_app_unexpected_payments, UnexpectedPaymentFragment.class);
        RecyclerView list = main.findViewById(R.id.search_results_list);
        assertTrue(waitFor(() -> rows(list) == 1, 10_000));
        String row = texts(list.getChildAt(0));
        assertTrue(row, row.contains("70,00") && row.contains("Card terminal"));

        Dialog before = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.end_date_button).performClick();
        DatePickerDialog picker = (DatePickerDialog) nextDialog(before);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH),
                yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView info = main.findViewById(R.id.search_results_info);
        String none = main.getString(R.string.unexpected_payments_results_none_short);
        assertTrue(waitFor(() -> none.contentEquals(info.getText()) && rows(list) == 0, 10_000));

        main.findViewById(R.id.clear_filter_button).performClick();
        assertTrue(waitFor(() -> rows(list) == 1, 10_000));
    }

    // "+" finds a relation without an account; confirmed, its account is added to the list.
    @Test
    public void accountAdded() {
        openFromDrawer(R.id.menu_app_customer_accounts, CustomerAccountsFragment.class);
        RecyclerView list = main.findViewById(R.id.active_customer_accounts_list);
        assertTrue(waitFor(() -> rows(list) == 2, 10_000));
        Dialog before = ShadowDialog.getLatestDialog();
        Toolbar toolbar = main.findViewById(R.id.app_toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_add_customer, 0));
        Dialog find = nextDialog(before);
        ((TextView) find.findViewById(R.id.etFindRelation)).setText("visser");
        ListView found = find.findViewById(R.id.lvFoundRelations);
        assertTrue(waitFor(() -> found.getCount() == 1, 10_000));
        found.performItemClick(found.getChildAt(0), 0, found.getItemIdAtPosition(0));
        nextDialog(find);
        confirm();
        assertTrue(waitFor(() -> rows(list) == 3, 10_000));
        assertTrue(texts(list.getChildAt(0)), texts(list.getChildAt(0)).contains("Bakkerij Visser"));
    }

    /** Pays the account's order shown on the payment screen in cash; returns the accounts list shown after. */
    private RecyclerView payCash(String amount, boolean confirmClose) {
        assertTrue("payment screen", waitFor(() -> screen() instanceof PaymentFragment
                && texts(main.findViewById(R.id.content_frame)).contains(amount), 10_000));
        idleFor(1000);
        Dialog before = ShadowDialog.getLatestDialog();
        find(main.findViewById(R.id.content_frame), "Cash").performClick();
        Dialog cash = nextDialog(before);
        ((AlertDialog) cash).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        if (confirmClose) {
            Dialog close = nextDialog(cash);
            assertTrue(texts(close.getWindow().getDecorView()).contains(main.getString(R.string.provisional_payment_confirm_message)));
            confirm();
        }
        assertTrue("accounts again", waitFor(() -> screen() instanceof CustomerAccountsFragment, 10_000));
        RecyclerView list = main.findViewById(R.id.active_customer_accounts_list);
        assertTrue(waitFor(() -> rows(list) == 2, 10_000));
        return list;
    }

    // A deposit of 10,00 paid in cash. The manager, who may keep an order open
    // after its payment, is asked whether to close it; closed, the balance of 50,00 is 60,00. A
    // withdrawal of 20,00 is paid out (a negative order asks nothing more): 40,00. The account's
    // details list both; without deposits, the withdrawal only.
    @Test
    public void depositAndWithdrawalPaid() {
        openFromDrawer(R.id.menu_app_customer_accounts, CustomerAccountsFragment.class);
        enterAmount(accountOption(0, 0), "10");
        RecyclerView accounts = payCash("10,00", true);
        assertTrue(texts(accounts.getChildAt(0)), texts(accounts.getChildAt(0)).contains("60,00"));
        enterAmount(accountOption(0, 1), "20");
        RecyclerView after = payCash("20,00", false);
        assertTrue(texts(after.getChildAt(0)), texts(after.getChildAt(0)).contains("40,00"));

        accountOption(0, 2);
        assertTrue(waitFor(() -> screen() instanceof AccountDetailsFragment, 10_000));
        RecyclerView transactions = main.findViewById(R.id.search_results_list);
        assertTrue(waitFor(() -> rows(transactions) == 2, 10_000));
        main.findViewById(R.id.deposits_button).performClick();
        assertTrue(waitFor(() -> rows(transactions) == 1, 10_000));
        assertTrue(texts(transactions.getChildAt(0)), texts(transactions.getChildAt(0)).contains("20,00"));
    }
}
