package nl.miribex.mpos.ui.menu;

import nl.miribex.mpos.Start;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.OrderItem;

import nl.miribex.mpos.R;
import nl.miribex.mpos.eventbus.BarcodeScanEvent;
import nl.miribex.mpos.ui.WorkspaceFragment;
import server.PosServer;

import static nl.miribex.mpos.Start.enterPin;
import static nl.miribex.mpos.Start.startLogin;
import static nl.miribex.mpos.Start.idleFor;
import static nl.miribex.mpos.Start.isShown;
import static nl.miribex.mpos.Start.launch;
import static nl.miribex.mpos.Start.startServer;
import static nl.miribex.mpos.Start.waitFor;
import static nl.miribex.mpos.Start.waitForNextActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The menu screen's jobs, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MenuJobsTest {

    private PosServer server;
    Activity main;

    @Before
    public void setUp() throws Exception {
        server = startServer(PosServer.FUTUREPOS);
    }

    @After
    public void tearDown() {
        Start.finishAll();
        server.stop();
    }

    /** Logs in with the PIN and returns the main screen. */
    Activity login(String pin) throws Exception {
        Activity login = startLogin();
        enterPin(login, pin);
        return main = launch(waitForNextActivity(login, 10_000));
    }

    /** The first shown view under the root whose text is the given one. */
    static TextView findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = findText(g.getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Clicks the clickable view holding the text (in the latest dialog if one shows). */
    void tap(String text) {
        tap(dialogShowing() ? ShadowDialog.getLatestDialog().getWindow().getDecorView()
                : main.getWindow().getDecorView(), text);
    }

    /** Taps the control holding the text under the given root. */
    void tap(View root, String text) {
        assertTrue("shown: " + text, waitFor(() -> findText(root, text) != null, 10_000));
        View v = findText(root, text);
        while (!v.isClickable() && !(v.getParent() instanceof android.widget.AdapterView)) {
            v = (View) v.getParent();
        }
        if (v.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
        idleFor(400); // a repeat on the same control within 350 ms is refused
    }

    boolean dialogShowing() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && (d.getOwnerActivity() == main || d.getOwnerActivity() == null);
    }

    /** Types the number on the shown calculator dialog and confirms it. */
    void enterNumber(String number) {
        Dialog d = ShadowDialog.getLatestDialog();
        for (char c : number.toCharArray()) {
            int id = main.getResources().getIdentifier("calc_key_" + c, "id", main.getPackageName());
            d.findViewById(R.id.calc_dialog_numpad).findViewById(id).performClick();
        }
        press(Dialog.BUTTON_POSITIVE);
    }

    /** Presses a button of the shown dialog. */
    static void press(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((android.app.AlertDialog) d).getButton(which)).performClick();
        idleFor(300);
    }

    /** Logs in (1111), opens table 21 of the terrace for two guests: the menu screen. */
    void openTable() throws Exception {
        login("1111");
        tap("Terrace");
        tap("21");
        assertTrue(waitFor(this::dialogShowing, 10_000));
        enterNumber("2");
        assertTrue(waitFor(() -> findText(main.getWindow().getDecorView(), "Cola") != null, 10_000));
    }

    String total() {
        return ((TextView) main.findViewById(R.id.menu_total_text)).getText().toString();
    }

    boolean totalIs(String amount) {
        return waitFor(() -> amount.equals(total()), 10_000);
    }

    /** The order's rows: "title quantity|". */
    String rows() {
        StringBuilder b = new StringBuilder();
        for (OrderItem item : order().items()) {
            b.append(item.column1()).append(' ').append(item.quantity()).append(' ').append(item.extraNotesText()).append('|');
        }
        return b.toString();
    }

    OrderData order() {
        Fragment f = ((AppCompatActivity) main).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return ((WorkspaceFragment) f).getWorkspace().order().data();
    }

    /** Chooses an item of the screen's toolbars (shown or in the overflow). */
    void menu(int id) {
        for (int bar : new int[]{R.id.app_toolbar, R.id.menu_bottom_toolbar}) {
            android.support.v7.widget.Toolbar t = main.findViewById(bar);
            if (t != null && t.getMenu().findItem(id) != null) {
                t.getMenu().performIdentifierAction(id, 0);
                idleFor(400);
                return;
            }
        }
        throw new AssertionError("no menu item " + main.getResources().getResourceEntryName(id));
    }

    // A table opens on the menu screen with an empty order and the menu's first category.
    @Test
    public void openTableShowsMenu() throws Exception {
        openTable();
        assertEquals("21", ((TextView) main.findViewById(R.id.app_title)).getText().toString());
        assertEquals("0,00", total());
    }

    // Another category's page shows its products; a tap orders one, each tap adds a row.
    @Test
    public void browseAndAddByTap() throws Exception {
        openTable();
        tap("Cola");
        tap("Desserts");
        tap("Apple pie");
        assertTrue(totalIs("7,05"));
        assertTrue(rows(), rows().contains("Cola") && rows().contains("Apple pie"));
    }

    // In the accordion layout: a category header opens its row of products.
    @Test
    public void browseAccordion() throws Exception {
        nl.miribex.mpos.Start.settings().setString(nl.miribex.mpos.data.Settings.Meta.MENU_LAYOUT, "3");
        login("1111");
        tap("Terrace");
        tap("21");
        assertTrue(waitFor(this::dialogShowing, 10_000));
        enterNumber("2");
        tap("Desserts");
        tap("Ice cream");
        assertTrue(totalIs("5,00"));
    }

    // A long press asks for the quantity.
    @Test
    public void addWithQuantity() throws Exception {
        openTable();
        View beer = findText(main.getWindow().getDecorView(), "Beer");
        while (!beer.isLongClickable()) {
            beer = (View) beer.getParent();
        }
        beer.performLongClick();
        assertTrue(waitFor(this::dialogShowing, 5_000));
        enterNumber("3");
        assertTrue(totalIs("10,50"));
    }

    /** Taps the item of the order row's inline menu (zone 1 left, zone 2 right). */
    void rowAction(int row, int zone, int action) {
        ViewGroup list = main.findViewById(R.id.menu_order_list);
        list.getChildAt(row).findViewById(zone).performClick();
        assertTrue(waitFor(() -> list.findViewById(action) != null, 5_000));
        list.findViewById(action).performClick();
        idleFor(400);
    }

    /** Chooses the French menu's courses (null: none) and confirms the wizard. */
    private void chooseCourses(String... choices) {
        assertTrue(waitFor(this::dialogShowing, 5_000));
        Dialog wizard = ShadowDialog.getLatestDialog();
        for (String choice : choices) {
            if (choice != null) {
                tap(choice);
            }
            wizard.findViewById(R.id.next_button).performClick();
            idleFor(400);
        }
    }

    private boolean fullyOrdered() {
        return ((com.zalteto.epos.services.data.FrenchOrderItem) order().items().get(0)).isFullyOrdered();
    }

    // A French menu asks for each course in turn; one left out leaves the menu not fully
    // ordered until it is chosen by changing the menu from its row.
    @Test
    public void frenchMenu() throws Exception {
        openTable();
        tap("Food");
        tap("Three-course menu");
        chooseCourses("Tomato soup", "Fish of the day", null);
        assertTrue(totalIs("34,50"));
        assertTrue(!fullyOrdered());
        rowAction(0, R.id.action_order_item_zone1, R.id.action_modify_french_menu);
        chooseCourses(null, null, "Apple pie");
        assertTrue(waitFor(this::fullyOrdered, 5_000));
        assertEquals("34,50", total());
    }

    /** Long-presses the product and gives the quantity. */
    private void orderQuantity(String product, String quantity) {
        View v = findText(main.getWindow().getDecorView(), product);
        while (!v.isLongClickable()) {
            v = (View) v.getParent();
        }
        v.performLongClick();
        assertTrue(waitFor(this::dialogShowing, 5_000));
        enterNumber(quantity);
    }

    // Two French menus ordered on one row split into a row of one each, both with the
    // courses chosen.
    @Test
    public void splitFrenchMenu() throws Exception {
        openTable();
        tap("Food");
        orderQuantity("Three-course menu", "2");
        chooseCourses("Tomato soup", "Fish of the day", "Apple pie");
        assertTrue(total(), totalIs("69,00"));
        rowAction(0, R.id.action_order_item_zone1, R.id.action_split_french_menu);
        assertTrue(waitFor(this::dialogShowing, 5_000));
        press(Dialog.BUTTON_POSITIVE);
        assertTrue(rows(), waitFor(() -> order().items().size() == 2, 5_000));
        for (OrderItem item : order().items()) {
            assertEquals(1, item.quantity().toBigDecimal().intValue());
            assertEquals(3, ((com.zalteto.epos.services.data.FrenchOrderItem) item).menuItems().size());
        }
        assertEquals("69,00", total());
    }

    // A note given to a course in the wizard goes with the French menu, quotes and all.
    @Test
    public void frenchMenuCourseNote() throws Exception {
        openTable();
        tap("Food");
        tap("Three-course menu");
        assertTrue(waitFor(this::dialogShowing, 5_000));
        Dialog wizard = ShadowDialog.getLatestDialog();
        tap("Tomato soup");
        View row = findText(wizard.getWindow().getDecorView(), "Tomato soup");
        while (row.findViewById(R.id.item_extra_note) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.item_extra_note).performClick();
        idleFor(400);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != wizard, 5_000));
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.etTakeNoteEdit)).setText("no \"croutons\"");
        press(Dialog.BUTTON_POSITIVE);
        for (String choice : new String[]{null, "Fish of the day", "Apple pie"}) {
            if (choice != null) {
                tap(wizard.getWindow().getDecorView(), choice);
            }
            wizard.findViewById(R.id.next_button).performClick();
            idleFor(400);
        }
        assertTrue(total(), totalIs("34,50"));
        assertTrue(rows(), ((com.zalteto.epos.services.data.FrenchOrderItem) order().items().get(0)).menuItems()
                .stream().anyMatch(course -> "no \"croutons\"".equals(course.remark())));
    }

    // A row chosen for mixing (inline action) takes the next product tapped into it, at
    // its price; the toolbar's mix action picks the last new row and mixes once more.
    @Test
    public void mixItems() throws Exception {
        openTable();
        tap("Beer");
        assertTrue(totalIs("3,50"));
        rowAction(0, R.id.action_order_item_zone1, R.id.action_mix_items);
        tap("Cola");
        assertTrue(totalIs("6,30"));
        assertEquals(rows(), 1, order().items().size());
        assertTrue(rows(), order().items().get(0).extraOptions().toString().contains("Cola"));
        menu(R.id.menu_mix_items);
        tap("Cola");
        assertTrue(total(), totalIs("9,10"));
        assertEquals(rows(), 1, order().items().size());
    }

    // Promotion action: soup and pie make a deal (one row at the deal's price); a note given
    // to the soup through the deal's own actions goes on the soup.
    @Test
    public void promotionActions() throws Exception {
        openTable();
        tap("Food");
        tap("Tomato soup");
        tap("Desserts");
        tap("Apple pie");
        assertTrue(total(), totalIs("9,50"));
        assertEquals(1, order().items().size());
        rowAction(0, R.id.action_order_item_zone1, R.id.action_promotion_actions);
        assertTrue(waitFor(this::dialogShowing, 5_000));
        Dialog items = ShadowDialog.getLatestDialog();
        ViewGroup list = items.findViewById(R.id.items_list);
        assertTrue(waitFor(() -> list.getChildCount() == 2, 5_000));
        list.getChildAt(0).performClick();
        assertTrue(waitFor(() -> items.findViewById(R.id.action_add_note) != null, 5_000));
        items.findViewById(R.id.action_add_note).performClick();
        idleFor(400);
        assertTrue(waitFor(() -> dialogShowing() && ShadowDialog.getLatestDialog() != items, 5_000));
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.etTakeNoteEdit)).setText("very hot");
        press(Dialog.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> ((com.zalteto.epos.services.data.PromotionsOrderItem) order().items().get(0))
                .promotions().get(0).extraNotesText().contains("very hot"), 5_000));
        assertEquals("9,50", total());
    }

    // On a tablet (landscape): the quantity typed on the menu screen's numpad orders that many.
    @Test
    @Config(qualifiers = "sw720dp-land")
    public void tabletNumpadQuantity() throws Exception {
        openTable();
        numpad(R.id.calc_key_3);
        tap("Beer");
        assertTrue(total(), totalIs("10,50"));
        assertEquals(rows(), 1, order().items().size());
    }

    // On a tablet (landscape): the menu screen's numpad lies on the screen, its bottom at most
    // at the bottom of the menu area, so its keys can be reached.
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletNumpadOnScreen() throws Exception {
        openTable();
        View numpad = main.findViewById(R.id.menu_payment_calculator);
        View area = (View) numpad.getParent();
        idleFor(500);
        assertTrue(numpad.getTop() + " of " + area.getHeight(), numpad.getHeight() > 0
                && numpad.getTop() >= 0 && numpad.getBottom() <= area.getHeight());
    }

    // Payment receipt on a tablet: an amount typed and a payment method of the numpad
    // pay an empty order in advance; the payment's row prints its receipt.
    @Test
    @Config(qualifiers = "sw720dp-land")
    public void tabletPrepaymentReceipt() throws Exception {
        openTable();
        numpad(R.id.calc_key_1);
        numpad(R.id.calc_key_0);
        ViewGroup numpad = main.findViewById(R.id.menu_payment_calculator);
        assertTrue(waitFor(() -> paymentButton(numpad, "Cash") != null, 5_000));
        paymentButton(numpad, "Cash").performClick();
        assertTrue(waitFor(this::dialogShowing, 5_000)); // cash: the amount received
        press(Dialog.BUTTON_POSITIVE);
        assertTrue(rows(), waitFor(() -> order().items().size() == 1
                && order().items().get(0).hasType(com.zalteto.epos.services.data.OrderType.PAYMENT), 10_000));
        rowAction(0, R.id.action_order_item_zone1, R.id.action_print_payment_receipt);
        if (dialogShowing()) {
            tap("Bar printer");
        }
        assertTrue(waitFor(() -> main.getString(R.string.msg_order_reprint_ok)
                .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 10_000));
    }

    private static View paymentButton(ViewGroup numpad, String method) {
        for (int i = 0; i < numpad.getChildCount(); i++) {
            Object tag = numpad.getChildAt(i).getTag();
            if (tag instanceof com.zalteto.epos.services.data.PaymentMethod
                    && method.equals(((com.zalteto.epos.services.data.PaymentMethod) tag).rawText())) {
                return numpad.getChildAt(i);
            }
        }
        return null;
    }

    private void numpad(int key) {
        main.findViewById(R.id.menu_payment_calculator).findViewById(key).performClick();
        idleFor(400);
    }

    // An item with options asks for them first; the row carries the choice.
    @Test
    public void addWithOptions() throws Exception {
        openTable();
        tap("House wine");
        assertTrue(waitFor(this::dialogShowing, 5_000));
        tap("White");
        if (dialogShowing()) {
            ShadowDialog.getLatestDialog().findViewById(R.id.next_button).performClick();
        }
        assertTrue(totalIs("4,75"));
        assertTrue(rows(), order().items().get(0).extraOptions().toString().contains("White"));
    }

    // One more, remove, a new quantity, a note and an order-wide extra option
    // through the rows' inline menus.
    @Test
    public void changeRows() throws Exception {
        openTable();
        tap("Cola");
        tap("Beer");
        assertTrue(totalIs("6,30"));
        rowAction(0, R.id.action_order_item_zone2, R.id.action_one_more);
        assertTrue(totalIs("9,10"));
        rowAction(1, R.id.action_order_item_zone2, R.id.action_remove);
        assertTrue(totalIs("5,60"));
        rowAction(0, R.id.action_order_item_zone2, R.id.action_change_number);
        assertTrue(waitFor(this::dialogShowing, 5_000));
        enterNumber("5");
        assertTrue(totalIs("14,00"));
        rowAction(0, R.id.action_order_item_zone1, R.id.action_add_note);
        assertTrue(waitFor(this::dialogShowing, 5_000));
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.etTakeNoteEdit)).setText("no ice");
        press(Dialog.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> rows().contains("no ice"), 5_000));
        assertEquals("14,00", total());
        rowAction(0, R.id.action_order_item_zone1, R.id.action_extra_option);
        assertTrue(waitFor(this::dialogShowing, 5_000));
        tap("Birthday candle");
        press(Dialog.BUTTON_POSITIVE);
        assertTrue(total(), totalIs("16,50"));
        assertTrue(rows(), order().items().get(0).extraOptions().toString().contains("Birthday candle"));
    }

    // A discount chosen from the list lowers the total.
    @Test
    public void discount() throws Exception {
        openTable();
        tap("Cola");
        tap("Beer");
        assertTrue(totalIs("6,30"));
        menu(R.id.menu_menu_discount);
        assertTrue(waitFor(this::dialogShowing, 5_000));
        tap("Loyalty 2.50");
        assertTrue(totalIs("3,80"));
    }

    // A free discount is at most the order's amount: more is refused, less is taken (typed on a
    // keyboard, "." is the decimal separator).
    @Test
    public void discountOverAmountRefused() throws Exception {
        openTable();
        tap("Cola");
        assertTrue(totalIs("2,80"));
        menu(R.id.menu_menu_discount);
        assertTrue(waitFor(this::dialogShowing, 5_000));
        tap("Free discount");
        assertTrue(waitFor(() -> dialogShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.calc_dialog_numpad) != null, 5_000));
        enterNumber("5");
        assertTrue(waitFor(() -> shows(main.getString(R.string.calc_numinput_max)), 5_000));
        ShadowDialog.getLatestDialog().findViewById(R.id.calc_key_clear).performClick();
        for (int key : new int[]{KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_5}) {
            ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        press(Dialog.BUTTON_POSITIVE);
        assertTrue(total(), totalIs("1,30"));
    }

    /** True when the screen or the shown dialog has a text holding the given one. */
    private boolean shows(String part) {
        return holds(main.getWindow().getDecorView(), part)
                || dialogShowing() && holds(ShadowDialog.getLatestDialog().getWindow().getDecorView(), part);
    }

    private static boolean holds(View v, String part) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(part)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (holds(((ViewGroup) v).getChildAt(i), part)) {
                    return true;
                }
            }
        }
        return false;
    }

    // A free-text search shows the matching products; a search without result shows none.
    @Test
    public void searchByText() throws Exception {
        openTable();
        menu(R.id.menu_panel_search);
        android.widget.EditText input = findEdit(main.findViewById(R.id.search_bar));
        input.setText("pie");
        assertTrue(waitFor(() -> findText(main.findViewById(R.id.menu_container), "Apple pie") != null
                && findText(main.findViewById(R.id.menu_container), "Cola") == null, 5_000));
        tap("Apple pie");
        assertTrue(totalIs("4,25"));
        input.setText("xyz");
        assertTrue(waitFor(() -> findText(main.findViewById(R.id.menu_container), "Apple pie") == null, 5_000));
        assertEquals(null, findText(main.findViewById(R.id.menu_container), "Cola"));
    }

    private static android.widget.EditText findEdit(View v) {
        if (v instanceof android.widget.EditText) {
            return (android.widget.EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.widget.EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    // T9 search: the keys of a name's letters find it; a tap on the result orders it. On the
    // start's phone the whole keypad and the result row show.
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void searchByT9() throws Exception {
        nl.miribex.mpos.Start.settings().setString(nl.miribex.mpos.data.Settings.Meta.INPUT_MODE, "T9");
        openTable();
        menu(R.id.menu_panel_search);
        ViewGroup keyboard = main.findViewById(R.id.search_keyboard);
        for (int key : new int[]{R.id.calc_key_2, R.id.calc_key_6, R.id.calc_key_5}) {
            keyboard.findViewById(key).performClick();
            idleFor(1000);
        }
        android.widget.ListView results = main.findViewById(R.id.search_list);
        assertTrue(waitFor(() -> results.getCount() == 1, 5_000));
        assertTrue("result row laid out", results.getChildCount() == 1);
        for (int i = 0; i < keyboard.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) keyboard.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                assertWhole(row.getChildAt(j));
            }
        }
        assertWhole(results.getChildAt(0));
        results.performItemClick(results.getChildAt(0), 0, results.getItemIdAtPosition(0));
        assertTrue(totalIs("2,80"));
        assertTrue(rows(), rows().contains("Cola"));
    }

    /** The view shows whole on the screen, not cut off by its parents. */
    private static void assertWhole(View v) {
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue(v + " shown whole", v.getHeight() > 0 && v.getGlobalVisibleRect(shown)
                && shown.height() == v.getHeight() && shown.width() == v.getWidth());
    }

    // A scanned EAN orders its product; another code is evaluated by the server.
    @Test
    public void scanCodes() throws Exception {
        openTable();
        bus().post(new BarcodeScanEvent(0, "KEYDOWN", "8710000000028"));
        assertTrue(totalIs("3,50"));
        bus().post(new BarcodeScanEvent(0, "QR", "8710000000011"));
        assertTrue(totalIs("6,30"));
        assertTrue(rows(), rows().contains("Cola"));
    }

    com.squareup.otto.Bus bus() throws Exception {
        Fragment f = ((AppCompatActivity) main).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        java.lang.reflect.Field bus = nl.miribex.mpos.ui.WorkspacePresenter.class.getDeclaredField("mEventBus");
        bus.setAccessible(true);
        return (com.squareup.otto.Bus) bus.get(((WorkspaceFragment) f).getPresenter());
    }

    // Sending the order goes back to the tables; the table shows its order.
    @Test
    public void commitOrder() throws Exception {
        openTable();
        tap("Cola");
        assertTrue(totalIs("2,80"));
        menu(R.id.menu_commit_order);
        assertTrue(waitFor(() -> main.findViewById(R.id.area_grid) != null, 10_000));
    }

    // The last item ordered goes.
    @Test
    public void deleteLastItem() throws Exception {
        openTable();
        tap("Cola");
        tap("Beer");
        assertTrue(totalIs("6,30"));
        menu(R.id.menu_menu_delete);
        assertTrue(totalIs("2,80"));
    }

    // In POS mode a parked order makes room for a new one, and opens again from the list.
    // (3333 works in POS mode with a drawer.)
    @Test
    public void parkAndReopen() throws Exception {
        Activity login = startLogin();
        enterPin(login, "3333");
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10_000));
        android.widget.ListView drawers = ShadowDialog.getLatestDialog().findViewById(R.id.drawer_list);
        assertTrue(waitFor(() -> drawers.getCount() > 0, 10_000));
        drawers.performItemClick(null, 0, drawers.getItemIdAtPosition(0));
        press(Dialog.BUTTON_POSITIVE);
        main = launch(waitForNextActivity(login, 10_000));
        assertTrue(waitFor(this::dialogShowing, 10_000));
        enterNumber("1"); // the guests of the POS area's new order
        assertTrue(waitFor(() -> findText(main.getWindow().getDecorView(), "Cola") != null, 10_000));
        tap("Cola");
        assertTrue(totalIs("2,80"));
        menu(R.id.menu_park_order);
        assertTrue(waitFor(this::dialogShowing, 5_000));
        press(Dialog.BUTTON_POSITIVE);
        assertTrue(totalIs("0,00"));
        Dialog confirm = ShadowDialog.getLatestDialog();
        menu(R.id.menu_parked_list);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog().isShowing(), 5_000));
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(waitFor(() -> findText(root, "Total: 2,80") != null, 5_000));
        View parked = findText(root, "Total: 2,80");
        while (!parked.isClickable()) {
            parked = (View) parked.getParent();
        }
        parked.performClick();
        assertTrue(totalIs("2,80"));
    }

    // Pay goes to the payment screen.
    @Test
    public void goToPay() throws Exception {
        openTable();
        tap("Cola");
        assertTrue(totalIs("2,80"));
        menu(R.id.menu_menu_pay);
        assertTrue(waitFor(() -> main.findViewById(R.id.payment_methods_grid) != null, 10_000));
    }

    // Print the order.
    @Test
    public void printOrder() throws Exception {
        openTable();
        tap("Cola");
        assertTrue(totalIs("2,80"));
        menu(R.id.action_print_order);
        assertTrue(waitFor(this::dialogShowing, 5_000));
        press(Dialog.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> main.getString(R.string.msg_order_reprint_ok)
                .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 10_000));
    }

    // Back cancels what wasn't sent and returns to the tables.
    @Test
    public void leaveOrder() throws Exception {
        openTable();
        tap("Cola");
        assertTrue(totalIs("2,80"));
        menu(R.id.action_go_back);
        assertTrue(waitFor(this::dialogShowing, 5_000));
        press(Dialog.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> main.findViewById(R.id.area_grid) != null, 10_000));
    }
}
