package nl.miribex.mpos.ui.menu;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.Collections;

import nl.miribex.mpos.R;

import static nl.miribex.mpos.Start.idleFor;
import static nl.miribex.mpos.Start.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The menu screen's order jobs, through MenuJobsTest's helpers. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class OrderJobsTest {

    private final MenuJobsTest m = new MenuJobsTest();

    @Before
    public void setUp() throws Exception {
        m.setUp();
    }

    @After
    public void tearDown() {
        m.tearDown();
    }

    private boolean dialog() {
        return waitFor(m::dialogShowing, 5_000);
    }

    private Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    // A cheaper price level lowers the order's prices; the number of guests;
    // the order's description.
    @Test
    public void priceLevelGuestsDescription() throws Exception {
        m.openTable();
        m.tap("Cola");
        assertTrue(m.totalIs("2,80"));
        m.menu(R.id.menu_set_price_level);
        assertTrue(dialog());
        m.tap("Happy hour");
        assertTrue(m.total(), m.totalIs("2,24"));
        m.menu(R.id.menu_number_of_guests);
        assertTrue(dialog());
        m.enterNumber("4");
        assertTrue(waitFor(() -> m.order().numberOfPersons() == 4, 5_000));
        m.menu(R.id.menu_menu_description);
        assertTrue(dialog());
        ((TextView) latest().findViewById(R.id.etTakeNoteEdit)).setText("birthday");
        MenuJobsTest.press(Dialog.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> "birthday".equals(m.order().description()), 5_000));
    }

    // Course action: a row given another course has it, and it becomes a choice for the order's service level; removing the
    // service levels clears it.
    @Test
    public void serviceLevels() throws Exception {
        m.openTable();
        m.tap("Food");
        m.tap("Tomato soup"); // a starter
        assertTrue(m.totalIs("6,50"));
        m.rowAction(0, R.id.action_order_item_zone1, R.id.action_change_course);
        assertTrue(dialog());
        m.tap("Main course");
        MenuJobsTest.press(Dialog.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> m.order().items().get(0).serviceLevel().id()
                .equals(com.zalteto.epos.services.utils.ServicesUtils.toUuid(2L)), 5_000));
        m.menu(R.id.menu_set_service_level);
        assertTrue(dialog());
        m.tap("Main course");
        assertTrue(waitFor(() -> m.order().selectedServiceLevelId() != null, 5_000));
        m.menu(R.id.menu_remove_service_levels);
        assertTrue(waitFor(() -> m.order().selectedServiceLevelId() == null, 5_000));
    }

    // A delivery time, then a take-away time, and a pager number shown with it;
    // the web shop's offset moves on.
    @Test
    public void supplyTimes() throws Exception {
        m.openTable();
        m.menu(R.id.menu_set_delivery_time);
        assertTrue(dialog());
        ((android.widget.TimePicker) latest().findViewById(R.id.supply_time_picker)).setHour(18);
        MenuJobsTest.press(Dialog.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> m.order().deliveryTime() != 0 && m.order().salesType() == 3, 5_000));
        if (m.dialogShowing()) {
            MenuJobsTest.press(Dialog.BUTTON_NEGATIVE); // the description asked after a delivery time
        }
        m.menu(R.id.menu_set_take_away_time);
        assertTrue(dialog());
        MenuJobsTest.press(Dialog.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> m.order().salesType() == 4, 5_000));
        m.menu(R.id.appbar_take_away_id); // no number typed: asked for
        assertTrue(dialog());
        m.enterNumber("12");
        TextView takeAway = m.main.findViewById(R.id.appbar_take_away_id);
        assertTrue(waitFor(() -> m.order().takeAwayId() == 12, 5_000));
        assertTrue(takeAway.getText().toString(), takeAway.getText().toString().startsWith("Take-away #12\nTake away "));
        m.menu(R.id.menu_webshop_delivery_time);
        assertTrue(dialog());
        android.widget.ListView offsets = latest().findViewById(R.id.lvTimeModifications);
        offsets.getChildAt(2).findViewById(R.id.btDeliveryTimePlus).performClick(); // +30
        assertTrue(waitFor(() -> MenuJobsTest.findText(latest().getWindow().getDecorView(),
                "Current delivery time: 30 min") != null, 5_000));
    }

    // A customer found by name is linked to the order.
    @Test
    public void linkCustomer() throws Exception {
        m.openTable();
        m.menu(R.id.menu_link_customer);
        assertTrue(dialog());
        ((TextView) latest().findViewById(R.id.etFindRelation)).setText("jansen");
        android.widget.ListView found = latest().findViewById(R.id.lvFoundRelations);
        assertTrue(waitFor(() -> found.getCount() == 1, 5_000));
        found.performItemClick(found.getChildAt(0), 0, found.getItemIdAtPosition(0));
        idleFor(400);
        assertTrue(waitFor(() -> "Jansen Bouw BV".equals(m.order().relation()), 5_000));
    }

    // Rule: a search that matches no one finds nothing.
    @Test
    public void customerSearchWithoutMatch() throws Exception {
        m.openTable();
        m.menu(R.id.menu_link_customer);
        assertTrue(dialog());
        ((TextView) latest().findViewById(R.id.etFindRelation)).setText("nobody");
        idleFor(3000);
        assertEquals(0, ((android.widget.ListView) latest().findViewById(R.id.lvFoundRelations)).getCount());
    }

    // The receipt's fiscal codes; returned packages.
    @Test
    public void fiscalCodesAndDeposits() throws Exception {
        m.openTable();
        m.tap("Cola");
        assertTrue(m.totalIs("2,80"));
        m.menu(R.id.menu_set_fiscal_code);
        assertTrue(dialog());
        ((TextView) latest().findViewById(R.id.private_code_edit_text)).setText("ABC123");
        MenuJobsTest.press(Dialog.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> m.order().isFiscalCodeRegistered(), 5_000));
        m.menu(R.id.menu_collect_recycling_containers);
        assertTrue(dialog());
        ((android.widget.ListView) latest().findViewById(R.id.lRecyclingProfiles)).getChildAt(0)
                .findViewById(R.id.btQuantityPlus).performClick();
        MenuJobsTest.press(Dialog.BUTTON_POSITIVE);
        assertTrue(m.totalIs("-1,10"));
        assertTrue(m.rows(), m.rows().contains("Crate 1"));
    }

    /** Chooses the cash action on the empty order and goes through the wizard's pages (with the reason, if asked). */
    private void cashAction(String action) {
        m.menu(R.id.menu_cash_actions);
        assertTrue(dialog());
        m.tap(action);
        for (int i = 0; i < 3 && m.dialogShowing() && latest().findViewById(R.id.next_button) != null; i++) {
            TextView reason = latest().findViewById(R.id.editTextInput);
            if (reason != null && reason.isShown()) {
                reason.setText("Window cleaner");
            }
            latest().findViewById(R.id.next_button).performClick();
            idleFor(1000);
        }
    }

    private boolean onPaymentScreen(String row) {
        return waitFor(() -> m.main.findViewById(R.id.payment_methods_grid) != null
                && m.order() != null && m.rows().startsWith(row), 10_000);
    }

    private boolean onTables() {
        return waitFor(() -> m.main.findViewById(R.id.area_grid) != null, 10_000);
    }

    // A cash action on an empty order goes to the payment screen (back cancels it:
    // PaymentJobsTest): the pay-out, with its reason, for 20,00 out; paid in cash, 20,00 leaves
    // the drawer and the order closes.
    @Test
    public void cashAction() throws Exception {
        m.openTable();
        cashAction("Petty cash out");
        assertTrue(m.rows(), onPaymentScreen("Window cleaner 1"));
        assertEquals("-20,00", payable());
        m.tap("Cash "); // the grid's button
        assertTrue(dialog());
        assertEquals("-20,00", ((TextView) latest().findViewById(R.id.calc_edit_coins)).getText().toString());
        MenuJobsTest.press(Dialog.BUTTON_POSITIVE);
        assertTrue(onTables());
    }

    private String eftMessage() {
        return m.dialogShowing() && latest().findViewById(R.id.eft_message_text) != null
                ? ((TextView) latest().findViewById(R.id.eft_message_text)).getText().toString() : "";
    }

    // A top-up runs on the card terminal: cancelled there, it goes back to the tables;
    // with a gift card's number, to the payment screen.
    @Test
    public void cashTopUp() throws Exception {
        m.openTable();
        cashAction("Gift card top-up");
        assertTrue(waitFor(() -> eftMessage().startsWith("Top-up 25,00"), 10_000));
        android.widget.ListView actions = latest().findViewById(R.id.eft_action_list);
        actions.performItemClick(actions.getChildAt(0), 0, 0); // "Cancel"
        assertTrue(onTables()); // the terrace's
        m.tap("21"); // its empty order opens again
        assertTrue(waitFor(() -> screen() instanceof MenuFragment && m.order() != null, 10_000));
        cashAction("Gift card top-up");
        assertTrue(waitFor(() -> eftMessage().startsWith("Top-up 25,00"), 10_000));
        TextView card = latest().findViewById(R.id.eft_edit_text);
        card.setText("GC1001");
        card.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertTrue(m.rows(), onPaymentScreen("Gift card top-up 1"));
    }

    /** Logs in as 2222, who needs a manager's code for cash actions, and asks for one on table 21. */
    private void cashActionAskingCode() throws Exception {
        m.login("2222");
        m.tap("Terrace");
        m.tap("21");
        assertTrue(dialog());
        m.enterNumber("2");
        cashAction("Float in");
        assertTrue(dialog()); // the manager's code
        m.enterNumber("2222"); // not a manager's: the server refuses, the code is asked again
        assertTrue(waitFor(() -> m.dialogShowing() && latest().findViewById(R.id.calc_dialog_numpad) != null, 5_000));
    }

    // A code that the server refuses is asked again; the manager's code passes.
    @Test
    public void cashActionWithManagerCode() throws Exception {
        cashActionAskingCode();
        m.enterNumber("9999");
        assertTrue(m.rows(), onPaymentScreen("Float in 1"));
    }

    // Rule: a second refused code ends the retry with "insufficient rights".
    @Test
    public void cashActionRefusedTwice() throws Exception {
        cashActionAskingCode();
        m.enterNumber("2222");
        assertTrue(waitFor(() -> MenuJobsTest.findText(m.main.getWindow().getDecorView(), "Insufficient rights") != null, 5_000));
        assertTrue(m.main.findViewById(R.id.payment_methods_grid) == null);
    }

    // The balance of a card; the cash drawer; the amount divided.
    @Test
    public void balanceDrawerDivide() throws Exception {
        m.openTable();
        m.tap("Cola");
        assertTrue(m.totalIs("2,80"));
        m.menu(R.id.menu_check_balance);
        assertTrue(dialog());
        m.tap("Gift card");
        assertTrue(dialog());
        TextView card = latest().findViewById(R.id.ed_card_code);
        card.setText("GC1001");
        card.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        TextView balance = latest().findViewById(R.id.tv_balance_text);
        assertTrue(waitFor(() -> balance.getText().toString().contains("25,00"), 5_000));
        latest().findViewById(R.id.bt_close).performClick();
        idleFor(400);
        m.menu(R.id.menu_divide_amount);
        assertTrue(dialog());
        latest().findViewById(R.id.calc_key_clear).performClick();
        latest().findViewById(R.id.calc_key_4).performClick();
        idleFor(300);
        assertEquals("0,70", ((TextView) latest().findViewById(R.id.calc_results)).getText().toString());
        latest().dismiss();
        m.menu(R.id.menu_open_cash_drawer);
        assertTrue(waitFor(() -> "Cash drawer opened".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 5_000));
    }

    // The payment QR code; the guest scans it and pays, the dialog shows the image it
    // downloads then, and OK closes the order, back on the tables.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void paymentQrCode() throws Exception {
        m.openTable();
        m.tap("Cola");
        assertTrue(m.totalIs("2,80"));
        m.menu(R.id.menu_show_QR_code);
        assertTrue(dialog());
        MenuJobsTest.press(Dialog.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> m.dialogShowing() && latest().findViewById(R.id.qr_view) != null, 5_000));
        ImageView view = latest().findViewById(R.id.qr_view);
        Bitmap qr = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String url = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText(); // the image as served, not a photo
        assertFalse(latest().findViewById(R.id.success_message).isShown());
        new URL(url).openStream().close();
        assertTrue("paid", waitFor(() -> latest().findViewById(R.id.success_message).isShown(), 15_000));
        assertNotSame(qr, ((BitmapDrawable) view.getDrawable()).getBitmap());
        MenuJobsTest.press(Dialog.BUTTON_POSITIVE);
        assertTrue("order closed", waitFor(() -> m.main.findViewById(R.id.area_grid) != null, 10_000));
    }

    // A price level that needs a manager's code: a wrong code is refused, the manager's passes.
    @Test
    public void managerCode() throws Exception {
        m.login("2222");
        m.tap("Terrace");
        m.tap("21");
        assertTrue(dialog());
        m.enterNumber("2");
        m.tap("Cola");
        assertTrue(m.totalIs("2,80"));
        m.menu(R.id.menu_set_price_level);
        assertTrue(dialog());
        m.tap("Happy hour");
        assertTrue(dialog());
        m.enterNumber("2222"); // not a manager's code: refused, asked again
        idleFor(1000);
        assertTrue(dialog());
        assertEquals("2,80", m.total());
        m.enterNumber("9999");
        assertTrue(m.total(), m.totalIs("2,24"));
    }

    private void drawerItem(int id) {
        android.support.design.widget.NavigationView nav = m.main.findViewById(R.id.navigation_view);
        nav.getMenu().performIdentifierAction(id, 0);
        idleFor(400);
    }

    private android.support.v4.app.Fragment screen() {
        return ((android.support.v7.app.AppCompatActivity) m.main).getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
    }

    // The drawer's "no ticket printing" toggles the session's setting; a drawer item
    // to another screen sends the order first, and the table keeps it.
    @Test
    public void drawerItems() throws Exception {
        m.openTable();
        m.tap("Cola");
        assertTrue(m.totalIs("2,80"));
        boolean before = ((nl.miribex.mpos.ui.WorkspaceFragment) screen()).getWorkspace().session().isDisablePrintTicket();
        drawerItem(R.id.menu_app_disable_print_ticket);
        assertTrue(waitFor(() -> ((nl.miribex.mpos.ui.WorkspaceFragment) screen()).getWorkspace().session()
                .isDisablePrintTicket() != before, 5_000));
        drawerItem(R.id.menu_app_customer_accounts);
        assertTrue(dialog()); // send the order first?
        MenuJobsTest.press(Dialog.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> screen() instanceof nl.miribex.mpos.ui.customers.CustomerAccountsFragment, 10_000));
        drawerItem(R.id.menu_app_goto_area);
        m.tap("Terrace");
        m.tap("21");
        assertTrue(waitFor(() -> screen() instanceof MenuFragment && m.order() != null && m.rows().contains("Cola"), 10_000));
        assertTrue(m.order().orderRoundsCount() == 1);
    }

    // A web link of the server's list (none in the default data), and the tutorials, open in
    // the web view.
    @Test
    public void drawerWebLinksAndTutorials() throws Exception {
        com.google.gson.JsonObject data = com.google.gson.JsonParser.parseString(new String(java.nio.file.Files
                .readAllBytes(java.nio.file.Paths.get("stubs/server/data.json")), "UTF-8")).getAsJsonObject();
        data.add("webLinks", com.google.gson.JsonParser.parseString(
                "[{'id': 1, 'title': 'Opening hours', 'url': 'resources?name=opening-hours.html'}]"));
        java.io.File file = java.io.File.createTempFile("data", ".json");
        file.deleteOnExit();
        java.nio.file.Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
        server.PosServer links = nl.miribex.mpos.Start.startServer(server.PosServer.FUTUREPOS, file);
        try {
            webLinksAndTutorials();
        } finally {
            links.stop();
        }
    }

    private void webLinksAndTutorials() throws Exception {
        m.openTable();
        drawerItem(R.id.menu_app_external_weblinks);
        assertTrue(dialog());
        m.tap("Opening hours");
        android.content.Intent web = nl.miribex.mpos.Start.waitForNextActivity(m.main, 5_000);
        assertEquals("Opening hours", web.getStringExtra("WebViewTitle"));
        assertTrue(web.getStringExtra("WebViewUrl"), web.getStringExtra("WebViewUrl")
                .matches("http://127\\.0\\.0\\.1:\\d+/booq/resources\\?name=opening-hours\\.html"));
        drawerItem(R.id.menu_app_tutorials_link);
        assertTrue(dialog());
        m.tap(m.main.getString(R.string.tutorials_dialog_link));
        web = nl.miribex.mpos.Start.waitForNextActivity(m.main, 5_000);
        assertEquals("Tutorials", web.getStringExtra("WebViewTitle"));
        assertTrue(web.getStringExtra("WebViewUrl"), web.getStringExtra("WebViewUrl").startsWith("https://tutorials.example/"));
    }

    // Winsale: the drawer's messages show the user's notifications on the menu screen too,
    // and leave the order being taken as it is.
    @Test
    public void drawerMessages() throws Exception {
        server.PosServer winsale = nl.miribex.mpos.Start.startServer(server.PosServer.WINSALE);
        try {
            m.login("2222");
            TextView count = m.main.findViewById(R.id.tv_messages_count);
            assertTrue(waitFor(() -> "1".equals(count.getText().toString()), 20_000));
            m.tap("Terrace");
            m.tap("21");
            assertTrue(dialog());
            m.enterNumber("2");
            m.tap("Cola");
            assertTrue(m.totalIs("2,80"));
            drawerItem(R.id.menu_app_messages);
            android.support.v4.app.FragmentManager fm = ((android.support.v7.app.AppCompatActivity) m.main).getSupportFragmentManager();
            assertTrue(waitFor(() -> fm.findFragmentByTag("NotificationsDialog") instanceof nl.miribex.mpos.ui.common.NotificationsDialog, 5_000));
            assertTrue(MenuJobsTest.findText(latest().getWindow().getDecorView(), "The fish of the day is sold out") != null);
            idleFor(1000);
            assertTrue(fm.findFragmentByTag("DlgConfirmCommit") == null); // not asked to send the order
            assertTrue(m.order().orderRoundsCount() == 0 && m.rows().contains("Cola"));
        } finally {
            winsale.stop();
        }
    }

    // Winsale: a swiped loyalty card brings the server's client action: the client's
    // info, whose "link" button links the client to the order.
    @Test
    public void clientActionOfSwipedCard() throws Exception {
        server.PosServer winsale = nl.miribex.mpos.Start.startServer(server.PosServer.WINSALE);
        try {
            m.openTable();
            m.bus().post(new nl.miribex.mpos.eventbus.CardSwipeEvent(null, "7001"));
            assertTrue(waitFor(() -> m.dialogShowing()
                    && latest().findViewById(R.id.client_fields_list) != null, 10_000));
            MenuJobsTest.press(Dialog.BUTTON_NEGATIVE); // "Link to the order"
            assertTrue(waitFor(() -> "Jansen Bouw BV".equals(m.order().relation()), 10_000));
        } finally {
            winsale.stop();
        }
    }

    /** Long-presses the total (pays, whatever the mode) and types the amount on the payment screen's numpad. */
    private void toPayment(String amount) {
        m.main.findViewById(R.id.menu_total_button).performLongClick();
        assertTrue(waitFor(() -> m.main.findViewById(R.id.payment_calculator) != null, 10_000));
        idleFor(1500);
        for (char c : amount.toCharArray()) {
            int id = m.main.getResources().getIdentifier("calc_key_" + c, "id", m.main.getPackageName());
            m.main.findViewById(R.id.payment_calculator).findViewById(id).performClick();
            idleFor(400);
        }
    }

    /** Taps the payment method, on the grid or in its "More…" list. */
    private void payWith(String method) {
        if (MenuJobsTest.findText(m.main.getWindow().getDecorView(), method) != null) {
            m.tap(method);
            return;
        }
        m.tap("More…");
        android.view.View popup = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView();
        while (!(popup instanceof android.widget.ListView)) {
            popup = ((android.view.ViewGroup) popup).getChildAt(0);
        }
        android.widget.ListView list = (android.widget.ListView) popup;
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

    private String payable() {
        return ((TextView) m.main.findViewById(R.id.payment_amount_payable_value)).getText().toString();
    }

    // FuturePos: a loyalty card swiped on the order's screen is linked to the order; its points
    // pay part of it, and the server's client action has the order read again.
    @Test
    public void loyaltyPointsOnFuturePos() throws Exception {
        m.openTable();
        m.tap("Cola");
        assertTrue(m.totalIs("2,80"));
        m.bus().post(new nl.miribex.mpos.eventbus.CardSwipeEvent(null, "7001"));
        assertTrue(waitFor(() -> "Jansen Bouw BV".equals(m.order().relation()), 5_000));
        toPayment("1");
        payWith("Loyalty card");
        assertTrue(waitFor(() -> "1,80".equals(payable()), 5_000));
        assertTrue(m.rows(), m.rows().contains("Loyalty card"));
    }

    // Rule (FuturePos): without a linked card the server asks for one in the card-swipe
    // dialog; its cancel closes it and pays nothing.
    @Test
    public void loyaltyPointsWithoutCard() throws Exception {
        m.openTable();
        m.tap("Cola");
        assertTrue(m.totalIs("2,80"));
        toPayment("1");
        payWith("Loyalty card");
        assertTrue(waitFor(() -> m.dialogShowing() && MenuJobsTest.findText(latest().getWindow().getDecorView(),
                "No loyalty card is linked to the order: swipe it on the order's screen") != null, 5_000));
        MenuJobsTest.press(Dialog.BUTTON_NEGATIVE);
        assertTrue(waitFor(() -> !m.dialogShowing(), 5_000));
        assertEquals("2,80", payable());
    }

    // A phone turned upside down shows the receipt (the sensor's reading handed to the
    // presenter's orientation listener).
    @Test
    public void turnPhoneShowsReceipt() throws Exception {
        m.openTable();
        m.tap("Cola");
        assertTrue(m.totalIs("2,80"));
        java.lang.reflect.Field f = nl.miribex.mpos.ui.WorkspacePresenter.class.getDeclaredField("mOrientationListener");
        f.setAccessible(true);
        ((android.view.OrientationEventListener) f.get(((nl.miribex.mpos.ui.WorkspaceFragment) screen()).getPresenter()))
                .onOrientationChanged(185);
        assertTrue(waitFor(() -> screen() instanceof nl.miribex.mpos.ui.receipt.ReceiptFragment, 10_000));
    }
}
