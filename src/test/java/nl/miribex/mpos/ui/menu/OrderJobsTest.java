package nl.miribex.mpos.ui.menu;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import nl.miribex.mpos.R;

import static nl.miribex.mpos.Start.idleFor;
import static nl.miribex.mpos.Start.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The menu screen's order jobs M13-M20, M24-M28, M32-M36, through MenuJobsTest's helpers. */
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

    // M13 + C6: a cheaper price level lowers the order's prices; M15: the number of guests;
    // M16: the order's description.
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

    // M10 course action + M14: a row given another course has it, and it becomes a choice for the order's service level; removing the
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

    // M17 + C7: a delivery time, then a take-away time; C16: the web shop's offset moves on.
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
        m.menu(R.id.menu_webshop_delivery_time);
        assertTrue(dialog());
        android.widget.ListView offsets = latest().findViewById(R.id.lvTimeModifications);
        offsets.getChildAt(2).findViewById(R.id.btDeliveryTimePlus).performClick(); // +30
        assertTrue(waitFor(() -> MenuJobsTest.findText(latest().getWindow().getDecorView(),
                "Current delivery time: 30 min") != null, 5_000));
    }

    // M18 + C8: a customer found by name is linked to the order.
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

    // C8 rule: a search that matches no one finds nothing.
    @Test
    public void customerSearchWithoutMatch() throws Exception {
        m.openTable();
        m.menu(R.id.menu_link_customer);
        assertTrue(dialog());
        ((TextView) latest().findViewById(R.id.etFindRelation)).setText("nobody");
        idleFor(3000);
        assertEquals(0, ((android.widget.ListView) latest().findViewById(R.id.lvFoundRelations)).getCount());
    }

    // M19 + C9: the receipt's fiscal codes; M20 + C10: returned packages.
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

    // M24 + C11: a cash action on an empty order.
    @Test
    public void cashAction() throws Exception {
        m.openTable();
        m.menu(R.id.menu_cash_actions);
        assertTrue(dialog());
        m.tap("Float in");
        for (int i = 0; i < 3 && m.dialogShowing(); i++) {
            latest().findViewById(R.id.next_button).performClick();
            idleFor(1000);
        }
        assertTrue(waitFor(() -> m.main.findViewById(R.id.payment_methods_grid) != null, 10_000));
        assertTrue(m.rows(), m.rows().startsWith("Float in 1"));
    }

    // M25 + C13: the balance of a card; M26: the cash drawer; M28: the amount divided.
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

    // M27 + C14: the payment QR code.
    @Test
    public void paymentQrCode() throws Exception {
        m.openTable();
        m.tap("Cola");
        assertTrue(m.totalIs("2,80"));
        m.menu(R.id.menu_show_QR_code);
        assertTrue(dialog());
        MenuJobsTest.press(Dialog.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> m.dialogShowing() && latest().findViewById(R.id.qr_view) != null, 5_000));
    }

    // M36: a price level that needs a manager's code: a wrong code is refused, the manager's passes.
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

    // M33: the drawer's "no ticket printing" toggles the session's setting; M32: a drawer item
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

    // M35 + C15 (Winsale): a swiped loyalty card brings the server's client action: the client's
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

    // M34: a phone turned upside down shows the receipt (the sensor's reading handed to the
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
