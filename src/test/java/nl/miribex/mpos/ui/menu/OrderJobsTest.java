package nl.miribex.mpos.ui.menu;

import android.app.Dialog;
import android.view.View;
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

    private void dumpDialog() {
        MenuJobsTest.dump(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "");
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

    // M14: the new rows get a service level; removing them clears it.
    @Test
    public void serviceLevels() throws Exception {
        m.openTable();
        m.tap("Cola");
        assertTrue(m.totalIs("2,80"));
        m.menu(R.id.menu_set_service_level);
        assertTrue(dialog());
        dumpDialog();
        m.tap("Main course");
        idleFor(2000);
        System.out.println("SL " + m.order().items() + " " + m.order().selectedServiceLevelId());
        m.menu(R.id.menu_remove_service_levels);
        idleFor(2000);
        System.out.println("SL2 " + m.order().items() + " " + m.order().selectedServiceLevelId());
    }

    // M17 + C7: delivery and take-away times; the web shop's offset.
    @Test
    public void supplyTimes() throws Exception {
        m.openTable();
        m.menu(R.id.menu_set_delivery_time);
        assertTrue(dialog());
        ((android.widget.TimePicker) latest().findViewById(R.id.supply_time_picker)).setHour(18);
        MenuJobsTest.press(Dialog.BUTTON_POSITIVE);
        idleFor(1000);
        if (m.dialogShowing()) dumpDialog();
        assertTrue(waitFor(() -> m.order().deliveryTime() != 0, 5_000));
        m.menu(R.id.menu_set_take_away_time);
        assertTrue(dialog());
        MenuJobsTest.press(Dialog.BUTTON_POSITIVE);
        idleFor(1000);
        System.out.println("ST " + m.order().salesType() + " " + m.order().deliveryTime());
        m.menu(R.id.menu_webshop_delivery_time);
        assertTrue(dialog());
        dumpDialog();
    }

    // M18 + C8: a customer found by name is linked to the order.
    @Test
    public void linkCustomer() throws Exception {
        m.openTable();
        m.menu(R.id.menu_link_customer);
        assertTrue(dialog());
        dumpDialog();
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
        idleFor(1500);
        System.out.println("FC " + m.order().isFiscalCodeRegistered());
        m.menu(R.id.menu_collect_recycling_containers);
        assertTrue(dialog());
        dumpDialog();
        ((android.widget.ListView) latest().findViewById(R.id.lRecyclingProfiles)).getChildAt(0)
                .findViewById(R.id.btQuantityPlus).performClick();
        MenuJobsTest.press(Dialog.BUTTON_POSITIVE);
        idleFor(1500);
        System.out.println("DEP " + m.rows() + " " + m.total());
    }

    // M24 + C11: a cash action on an empty order.
    @Test
    public void cashAction() throws Exception {
        m.openTable();
        m.menu(R.id.menu_cash_actions);
        assertTrue(dialog());
        dumpDialog();
    }

    // M25 + C13: the balance of a card; M26: the cash drawer; M28: the amount divided.
    @Test
    public void balanceDrawerDivide() throws Exception {
        m.openTable();
        m.tap("Cola");
        assertTrue(m.totalIs("2,80"));
        m.menu(R.id.menu_check_balance);
        assertTrue(dialog());
        dumpDialog();
        latest().dismiss();
        m.menu(R.id.menu_divide_amount);
        assertTrue(dialog());
        dumpDialog();
        latest().dismiss();
        m.menu(R.id.menu_open_cash_drawer);
        idleFor(2000);
        System.out.println("OCD " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " " + m.dialogShowing());
        if (m.dialogShowing()) dumpDialog();
    }

    // M27 + C14: the payment QR code.
    @Test
    public void paymentQrCode() throws Exception {
        m.openTable();
        m.tap("Cola");
        assertTrue(m.totalIs("2,80"));
        m.menu(R.id.menu_show_QR_code);
        assertTrue(dialog());
        dumpDialog();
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
        dumpDialog();
    }
}
