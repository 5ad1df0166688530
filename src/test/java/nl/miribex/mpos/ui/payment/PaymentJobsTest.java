package nl.miribex.mpos.ui.payment;

import nl.miribex.mpos.Start;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import nl.miribex.mpos.R;
import server.PosServer;

import static nl.miribex.mpos.Start.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The order and payment screens' jobs on a phone, from the
 * start against the server replacement: log in, open a terrace table, order, then work on the order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp")
public class PaymentJobsTest {
    private PosServer server;
    private Activity main;
    @org.junit.Rule
    public org.junit.rules.TestName test = new org.junit.rules.TestName();

    @Before
    public void setUp() throws Exception {
        // The card terminal declines amounts above 5,00 here.
        com.google.gson.JsonObject data = new com.google.gson.JsonParser().parse(new String(
                java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/server/data.json")), "UTF-8")).getAsJsonObject();
        data.getAsJsonObject("settings").addProperty("cardLimit", "5.00");
        data.getAsJsonObject("settings").addProperty("terminalDelay", 2500);
        // A cash action without a fixed amount: the wizard asks for it.
        data.getAsJsonArray("cashActions").add(new com.google.gson.JsonParser().parse("{\"id\": 4, \"title\": \"Tips in\"}"));
        java.io.File file = java.io.File.createTempFile("data", ".json");
        file.deleteOnExit();
        java.nio.file.Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
        server = startServer(test.getMethodName().startsWith("winsale") ? PosServer.WINSALE : PosServer.FUTUREPOS, file);
        // The phone's accelerometer, which tells the screens how the device is held.
        shadowOf((android.hardware.SensorManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE))
                .addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
        Activity login = startLogin();
        // The manager (9999) may keep an order open after an excess payment.
        enterPin(login, test.getMethodName().startsWith("manager") ? "9999" : "1111");
        main = launch(waitForNextActivity(login, 10_000));
        assertTrue(waitFor(() -> find(screen().getView(), "Terrace") != null, 10_000));
    }

    @After
    public void tearDown() {
        Start.finishAll();
        server.stop();
    }

    Fragment screen() {
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps the clickable view around the text on the screen, and lets the app work. */
    void tap(String text) {
        View v = find(screen().getView(), text);
        while (v != null && !v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idleFor(1000);
    }

    /** Opens a new order for two on a terrace table and orders the products. */
    void newOrder(String table, String... products) {
        tap("Terrace");
        tap(table);
        assertTrue(waitFor(() -> dialog() != null, 5_000));
        ((android.app.AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> screen().getClass().getSimpleName().equals("MenuFragment") && find(screen().getView(), products[0]) != null, 10_000));
        for (String p : products) {
            tap(p);
        }
    }

    /** Picks a row of the list dialog shown. */
    static void pick(int row) {
        android.widget.ListView list = dialog().findViewById(R.id.items_list);
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        idleFor(1000);
    }

    void toPayment() {
        main.findViewById(R.id.menu_total_button).performLongClick();
        assertTrue(waitFor(() -> screen() instanceof PaymentFragment && screen().getView() != null, 10_000));
        idleFor(1500);
    }

    /** Waits until the app's tasks (the requests behind the screen) have ended. */
    void settle() throws Exception {
        java.lang.reflect.Field f = nl.miribex.mpos.ui.WorkspacePresenter.class.getDeclaredField("mActionFactory");
        f.setAccessible(true);
        nl.miribex.mpos.action.ActionFactory tasks = (nl.miribex.mpos.action.ActionFactory) f.get(((PaymentFragment) screen()).getPresenter());
        assertTrue(waitFor(() -> !tasks.hasAnyRunningTask(), 10_000));
    }

    void type(String amount) {
        View pad = main.findViewById(R.id.payment_calculator);
        for (char c : amount.toCharArray()) {
            int id = c == ',' ? R.id.calc_key_dot : main.getResources().getIdentifier("calc_key_" + c, "id", main.getPackageName());
            pad.findViewById(id).performClick();
            idleFor(400);
        }
    }

    /** Taps the method; a method off the grid is picked from the "More…" list. */
    void pay(String method) {
        if (find(screen().getView(), method) != null) {
            tap(method);
            return;
        }
        tap("More…");
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        android.widget.ListView list = findList(popup.getContentView());
        for (int i = 0; i < list.getCount(); i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.text2);
            if (method.equals(title.getText().toString().trim())) {
                list.performItemClick(null, i, i);
                idleFor(1000);
                return;
            }
        }
        throw new AssertionError(method + " not offered");
    }

    static android.widget.ListView findList(View v) {
        if (v instanceof android.widget.ListView) return (android.widget.ListView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { android.widget.ListView f = findList(((ViewGroup) v).getChildAt(i)); if (f != null) return f; }
        return null;
    }

    static void ok() {
        ((android.app.AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idleFor(1000);
    }

    static String eftMessage() {
        return dialog() != null && dialog().findViewById(R.id.eft_message_text) != null ? text(dialog(), R.id.eft_message_text) : "";
    }

    String payable() {
        return ((TextView) main.findViewById(R.id.payment_amount_payable_value)).getText().toString();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    // An order paid in two parts by two methods (the debit card offline, then cash with
    // the change chosen over a tip) closes with the right change and returns to the tables.
    @Test
    public void payInTwoPartsClosesWithChange() throws Exception {
        newOrder("21", "Cola", "Beer");
        toPayment();
        assertEquals("6,30", payable());
        type("2,00");
        pay("Debit card");
        assertEquals("Offline", text(dialog(), R.id.dialog_title_text));
        ok();
        assertTrue(waitFor(() -> payable().equals("4,30"), 5_000));

        type("10");
        pay("Cash");
        assertEquals("10,00", text(dialog(), R.id.calc_edit_coins));
        ok();
        assertTrue(waitFor(() -> dialog() != null && dialog().findViewById(R.id.items_list) != null, 5_000));
        pick(0);
        assertTrue(waitFor(() -> dialog() != null && dialog().findViewById(R.id.message_text) != null, 5_000));
        assertEquals("Change: 5,70", text(dialog(), R.id.message_text));
        assertTrue(waitFor(() -> screen().getClass().getSimpleName().equals("AreaFragment"), 5_000));
    }

    // The cash amount typed in the cash calculator is paid even when the screen is
    // recreated (turned) before OK.
    @Test
    public void cashAmountKeptAcrossRecreation() throws Exception {
        newOrder("21", "Cola", "Beer");
        toPayment();
        type("10");
        pay("Cash");
        View pad = dialog().findViewById(R.id.calc_dialog_numpad);
        pad.findViewById(R.id.calc_key_2).performClick();
        pad.findViewById(R.id.calc_key_0).performClick();
        assertEquals("20", text(dialog(), R.id.calc_edit_coins));
        main.recreate();
        idleFor(1000);
        main = ((org.robolectric.android.controller.ActivityController<?>) org.robolectric.util.ReflectionHelpers
                .getField(shadowOf(main), "controller")).get();
        assertTrue(waitFor(() -> dialog() != null && dialog().findViewById(R.id.calc_edit_coins) != null, 5_000));
        ok();
        assertTrue(waitFor(() -> dialog() != null && dialog().findViewById(R.id.items_list) != null, 5_000));
        pick(0);
        assertTrue(waitFor(() -> dialog() != null && dialog().findViewById(R.id.message_text) != null, 5_000));
        assertEquals("Change: 13,70", text(dialog(), R.id.message_text));
    }

    // An order part paid (2,00 of 2,80, the debit card offline) and its terminal logged off:
    // logged in again, the app cancels the payment it had open and resumes that order's payment
    // screen with the rest to pay.
    @Test
    public void resumeUnfinishedPayment() throws Exception {
        newOrder("21", "Cola");
        toPayment();
        type("2,00");
        pay("Debit card");
        ok();
        assertTrue(waitFor(() -> payable().equals("0,80"), 5_000));
        idleFor(1000);
        ((android.support.design.widget.NavigationView) main.findViewById(R.id.navigation_view)).getMenu()
                .performIdentifierAction(R.id.menu_app_logoff, 0);
        assertTrue(waitForNextActivity(main, 10_000) != null);

        Activity login = startLogin();
        enterPin(login, "1111");
        main = launch(waitForNextActivity(login, 10_000));
        assertTrue(waitFor(() -> screen() instanceof PaymentFragment && screen().getView() != null && payable().equals("0,80"), 10_000));
        assertEquals("21", ((PaymentFragment) screen()).getWorkspace().area().title());
    }

    // The card terminal declines 6,30 (above its limit of 5,00): the order stays open with
    // everything to pay, and the next payments (5,00 on the terminal, the rest offline) close it.
    @Test
    public void cardTerminalDeclineLeavesOrderOpen() throws Exception {
        newOrder("21", "Cola", "Beer");
        toPayment();
        pay("Card terminal");
        assertTrue(waitFor(() -> eftMessage().equals("Amount 6,30: present the card"), 2_000));
        assertTrue(waitFor(() -> dialog() == null, 10_000));
        assertTrue(screen() instanceof PaymentFragment);
        assertEquals("6,30", payable());
        // The next payment goes through once the order is re-read (a tap meanwhile only gets "Please
        // wait, a task is in progress"): 5,00 on the terminal, the rest offline on the debit card.
        settle();
        type("5");
        pay("Card terminal");
        assertTrue(waitFor(() -> payable().equals("1,30"), 10_000));
        settle();
        pay("Debit card");
        ok();
        assertTrue(waitFor(() -> screen().getClass().getSimpleName().equals("AreaFragment"), 10_000));
    }

    /** Finds the customer in the relation search shown and picks it. */
    static void findCustomer(String key) {
        assertTrue(waitFor(() -> dialog() != null && dialog().findViewById(R.id.etFindRelation) != null, 5_000));
        Dialog search = dialog();
        ((TextView) search.findViewById(R.id.etFindRelation)).setText(key);
        android.widget.ListView found = search.findViewById(R.id.lvFoundRelations);
        assertTrue(waitFor(() -> found.getCount() == 1 && found.getChildCount() == 1, 5_000));
        found.performItemClick(found.getChildAt(0), 0, found.getItemIdAtPosition(0));
        idleFor(1000);
    }

    // Invoice: the customer is asked, linked to the order, and the order is paid on invoice.
    @Test
    public void invoicePaymentAsksTheCustomer() throws Exception {
        newOrder("22", "Cola");
        toPayment();
        pay("Invoice");
        findCustomer("jansen");
        assertTrue(waitFor(() -> screen().getClass().getSimpleName().equals("AreaFragment"), 10_000));
    }

    // Customer account: the customer is asked and confirmed, and the order is charged to the
    // account (its balance drops).
    @Test
    public void customerAccountPayment() throws Exception {
        newOrder("22", "Cola");
        toPayment();
        pay("Customer account");
        findCustomer("lob");
        assertTrue(waitFor(() -> dialog() != null && dialog().findViewById(android.R.id.message) != null, 5_000));
        assertTrue(text(dialog(), android.R.id.message).contains("Tennisclub De Lob"));
        ok();
        assertTrue(waitFor(() -> screen().getClass().getSimpleName().equals("AreaFragment"), 15_000));
    }

    // 10,00 cash for 6,30 with a tip of the guest's own amount (2,00): the rest is the change.
    @Test
    public void tipOfTheGuestsOwnAmount() throws Exception {
        newOrder("21", "Cola", "Beer");
        toPayment();
        type("10");
        pay("Cash");
        ok();
        assertTrue(waitFor(() -> dialog() != null && dialog().findViewById(R.id.items_list) != null, 5_000));
        pick(2);
        assertTrue(waitFor(() -> dialog() != null && dialog().findViewById(R.id.tip_value) != null, 5_000));
        Dialog tip = dialog();
        tip.findViewById(R.id.tip_container).performClick();
        tip.findViewById(R.id.calc_dialog_numpad).findViewById(R.id.calc_key_2).performClick();
        assertTrue(text(tip, R.id.change_value).endsWith("1,70"));
        ok();
        assertTrue(waitFor(() -> dialog() != null && dialog().findViewById(R.id.message_text) != null, 5_000));
        assertEquals("Change: 1,70", text(dialog(), R.id.message_text));
    }

    // Provisional: a manager, who may keep an order open after an excess payment, picks
    // "Provisional" over change and tip: the 10,00 paid for 6,30 stays on the open order.
    @Test
    public void managerKeepsTheOrderOpenWithAProvisionalPayment() throws Exception {
        newOrder("21", "Cola", "Beer");
        toPayment();
        type("10");
        pay("Cash");
        ok();
        assertTrue(waitFor(() -> dialog() != null && dialog().findViewById(R.id.items_list) != null, 5_000));
        pick(3);
        assertTrue(waitFor(() -> payable().equals("0,00"), 5_000));
        settle();
        assertTrue(screen() instanceof PaymentFragment);
        android.support.v7.widget.RecyclerView rows = main.findViewById(R.id.payment_order_list);
        assertEquals("two items and the payment", 3, rows.getAdapter().getItemCount());
    }

    void menu(int id) {
        assertTrue(((android.support.v7.widget.Toolbar) main.findViewById(R.id.app_toolbar)).getMenu().performIdentifierAction(id, 0));
        idleFor(1000);
    }

    /** The message shown: a toast, a snackbar, or a dialog's text. */
    boolean shown(String message) {
        return waitFor(() -> message.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
                || find(main.getWindow().getDecorView(), message) != null
                || dialog() != null && find(dialog().getWindow().getDecorView(), message) != null, 5_000);
    }

    // On a part-paid order the menu prints the order; the expand button hides and
    // shows the calculator; closing is refused with what is left to pay. The rest paid with the
    // loyalty card of the customer linked to the order (a payment the app doesn't commit itself),
    // the menu offers Confirm, which closes the order.
    @Test
    public void paymentScreenActions() throws Exception {
        newOrder("21", "Cola", "Beer");
        menu(R.id.menu_link_customer);
        findCustomer("jansen");
        toPayment();
        type("2");
        pay("Debit card");
        ok();
        assertTrue(waitFor(() -> payable().equals("4,30"), 5_000));
        settle();
        menu(R.id.menu_tender_print);
        assertTrue(shown("Order reprinted"));
        main.findViewById(R.id.payment_expand_btn).performClick();
        idleFor(500);
        assertEquals(View.GONE, main.findViewById(R.id.payment_calculator).getVisibility());
        main.findViewById(R.id.payment_expand_btn).performClick();
        idleFor(500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.payment_calculator).getVisibility());
        menu(R.id.menu_tender_close_order);
        assertTrue(shown("There is still 4,30 to pay"));
        assertTrue(screen() instanceof PaymentFragment);
        pay("Loyalty card");
        assertTrue(waitFor(() -> payable().equals("0,00"), 5_000));
        settle();
        android.view.MenuItem confirm = ((android.support.v7.widget.Toolbar) main.findViewById(R.id.app_toolbar)).getMenu()
                .findItem(R.id.menu_tender_confirm_order);
        assertTrue(confirm.isVisible());
        menu(R.id.menu_tender_confirm_order);
        assertTrue(waitFor(() -> screen().getClass().getSimpleName().equals("AreaFragment"), 10_000));
    }

    /** Clicks the text's list row, or its clickable view. */
    static void click(View root, String text) {
        View v = find(root, text);
        while (!v.isClickable() && !(v.getParent() instanceof android.widget.AdapterView)) v = (View) v.getParent();
        if (v.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
            list.performItemClick(v, list.getPositionForView(v), 0);
        } else {
            v.performClick();
        }
        idleFor(1000);
    }

    // On a Winsale server: the card terminal's payment cancelled with its button (sent as
    // the Winsale client action) leaves the order open; paid again, it closes.
    @Test
    public void winsaleCardTerminalCancelledThenPaid() throws Exception {
        newOrder("21", "Cola");
        toPayment();
        pay("Card terminal");
        assertTrue(waitFor(() -> eftMessage().equals("Amount 2,80: present the card"), 2_000));
        click(dialog().getWindow().getDecorView(), "Cancel");
        assertTrue(waitFor(() -> dialog() == null, 2_000));
        assertEquals("2,80", payable());
        settle();
        pay("Card terminal");
        assertTrue(waitFor(() -> screen().getClass().getSimpleName().equals("AreaFragment"), 10_000));
    }

    // Leaving the payment screen of a cash action (back) asks to cancel it; yes drops it and
    // returns to the tables.
    @Test
    public void backCancelsACashAction() throws Exception {
        newOrder("21", "Cola");
        for (int bar : new int[]{R.id.app_toolbar, R.id.menu_bottom_toolbar}) {
            android.support.v7.widget.Toolbar t = main.findViewById(bar);
            if (t != null && t.getMenu().findItem(R.id.menu_cash_actions) != null) {
                t.getMenu().performIdentifierAction(R.id.menu_cash_actions, 0);
            }
        }
        assertTrue(waitFor(() -> dialog() != null && find(dialog().getWindow().getDecorView(), "Float in") != null, 5_000));
        click(dialog().getWindow().getDecorView(), "Float in");
        for (int i = 0; i < 3 && dialog() != null && dialog().findViewById(R.id.next_button) != null; i++) {
            dialog().findViewById(R.id.next_button).performClick();
            idleFor(1000);
        }
        assertTrue(waitFor(() -> screen() instanceof PaymentFragment && screen().getView() != null, 10_000));
        settle();
        main.onBackPressed();
        assertTrue(waitFor(() -> dialog() != null && dialog().findViewById(android.R.id.message) != null, 5_000));
        ok();
        assertTrue(waitFor(() -> screen().getClass().getSimpleName().equals("AreaFragment"), 10_000));
    }

    // A cash action without a fixed amount asks for it; the amount typed is to be paid.
    @Test
    public void cashActionAsksAmount() throws Exception {
        newOrder("21", "Cola");
        menu(R.id.menu_cash_actions);
        assertTrue(waitFor(() -> dialog() != null && find(dialog().getWindow().getDecorView(), "Tips in") != null, 5_000));
        click(dialog().getWindow().getDecorView(), "Tips in");
        idleFor(1000);
        dialog().findViewById(R.id.wizard_calc_numpad).findViewById(R.id.calc_key_5).performClick();
        idleFor(400);
        dialog().findViewById(R.id.next_button).performClick();
        assertTrue(waitFor(() -> screen() instanceof PaymentFragment && screen().getView() != null, 10_000));
        settle();
        assertEquals("5,00", payable());
    }

    /** The accelerometer reports the device held upright (y up) or upside down. */
    void hold(float y) {
        android.hardware.SensorManager sm = (android.hardware.SensorManager) main.getSystemService(android.content.Context.SENSOR_SERVICE);
        android.hardware.SensorEvent e = org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{0, y, 0}).setTimestamp(System.nanoTime()).build();
        shadowOf(sm).sendSensorEventToListeners(e);
        idleFor(1000);
    }

    // Turning the phone upside down shows the customer the order on the receipt screen; a
    // tap on the total prints it; turning it back returns to the payment screen.
    @Test
    public void receiptFlip() throws Exception {
        newOrder("21", "Cola", "Beer");
        toPayment();
        hold(-9.81f);
        assertTrue(waitFor(() -> screen() instanceof nl.miribex.mpos.ui.receipt.ReceiptFragment && screen().getView() != null, 5_000));
        idleFor(1000);
        assertEquals("6,30", ((TextView) main.findViewById(R.id.order_total_value)).getText().toString());
        main.findViewById(R.id.order_total_button).performClick();
        idleFor(1500);
        assertEquals("Order reprinted", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        hold(9.81f);
        assertTrue(waitFor(() -> screen() instanceof PaymentFragment, 5_000));
    }

    // The order screen shows the order sent; a tapped row is selected and the selection's
    // "+" adds one.
    @Test
    public void orderScreen() throws Exception {
        newOrder("21", "Cola", "Beer");
        assertTrue(((android.support.v7.widget.Toolbar) main.findViewById(R.id.app_toolbar)).getMenu()
                .performIdentifierAction(R.id.menu_menu_order_view, 0));
        assertTrue(waitFor(() -> screen() instanceof nl.miribex.mpos.ui.order.OrderFragment && screen().getView() != null, 10_000));
        idleFor(1000);
        ViewGroup rows = main.findViewById(R.id.order_recycler_view);
        assertEquals(2, rows.getChildCount());
        assertEquals("6,30", ((TextView) main.findViewById(R.id.order_total_value)).getText().toString());
        rows.getChildAt(0).findViewById(R.id.action_order_item_zone1).performClick();
        idleFor(1000);
        View plus = main.getWindow().getDecorView().findViewById(R.id.menu_order_cab_plus);
        assertTrue("the selection's actions are shown", plus != null && plus.isShown());
        plus.performClick();
        assertTrue(waitFor(() -> ((TextView) main.findViewById(R.id.order_total_value)).getText().toString().equals("9,10"), 5_000));
    }
}
