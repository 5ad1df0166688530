package nl.miribex.mpos.ui.area;

import nl.miribex.mpos.Start;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.qozix.tileview.widgets.ZoomPanLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.zalteto.epos.services.data.AreaItem;

import nl.miribex.mpos.R;
import nl.miribex.mpos.ui.area.map.AreaMapLayout;
import nl.miribex.mpos.ui.menu.MenuFragment;
import nl.miribex.mpos.ui.order.OrderFragment;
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
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The area screen's jobs: browse the areas, the table plan, pick a table or use
 * its action menu (new order, move, merge, search its orders) with the select-area dialog,
 * find a table by number, the server's start-order client action.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AreaJobsTest {

    private PosServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer(PosServer.FUTUREPOS);
    }

    @After
    public void tearDown() {
        Start.finishAll();
        server.stop();
    }

    /** Logs in as 1111 and returns the main screen once it shows the root areas. */
    public static AppCompatActivity logIn() throws Exception {
        Activity login = startLogin();
        enterPin(login, "1111");
        Intent next = waitForNextActivity(login, 15_000);
        assertNotNull("the main screen is started", next);
        AppCompatActivity main = (AppCompatActivity) launch(next);
        assertTrue("root areas shown: " + cells(main), waitFor(() -> cells(main).contains("Dining room")
                && cells(main).contains("Terrace"), 15_000));
        return main;
    }

    private static Fragment screen(AppCompatActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof AreaFragment || f instanceof MenuFragment || f instanceof OrderFragment) return f;
        }
        return null;
    }

    /** The titles of the cells of the area grid's page on screen. */
    private static List<String> cells(AppCompatActivity main) {
        List<String> titles = new ArrayList<>();
        RecyclerView grid = grid(main);
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.primary_text)).getText().toString());
        }
        return titles;
    }

    private static RecyclerView grid(AppCompatActivity main) {
        Fragment f = screen(main);
        List<View> grids = new ArrayList<>();
        if (f instanceof AreaFragment && f.getView() != null) collect(f.getView(), grids);
        for (View g : grids) if (g.isShown() && ((RecyclerView) g).getChildCount() > 0) return (RecyclerView) g;
        return null;
    }

    private static void collect(View v, List<View> out) {
        if (v.getId() == R.id.area_grid) out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * Taps a cell until the condition holds: a tap while an area reload still runs is dropped by
     * the presenter, as on a device, so the test taps again like a user would.
     */
    private static boolean tapCellUntil(AppCompatActivity main, String title, BooleanSupplier done) {
        return tapCellUntil(main, title, false, done);
    }

    private static boolean tapCellUntil(AppCompatActivity main, String title, boolean longPress, BooleanSupplier done) {
        for (int attempt = 0; attempt < 5; attempt++) {
            RecyclerView grid = grid(main);
            for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
                View cell = grid.getChildAt(i);
                if (((TextView) cell.findViewById(R.id.primary_text)).getText().toString().equals(title)) {
                    if (longPress) cell.performLongClick(); else cell.performClick();
                    break;
                }
            }
            if (waitFor(done, 4_000)) return true;
        }
        return false;
    }

    // The area screen shows the server's areas; an area without a table plan
    // opens its tables as a grid; a table, after the number of guests, opens a new order on the
    // menu screen with the menu's categories.
    @Test
    public void tableOpensMenuWithCategories() throws Exception {
        AppCompatActivity main = logIn();

        assertTrue("tables shown: " + cells(main), tapCellUntil(main, "Terrace",
                () -> cells(main).contains("21") && cells(main).contains("23")));

        assertTrue("guests asked", tapCellUntil(main, "21", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue("menu screen", waitFor(() -> screen(main) instanceof MenuFragment, 15_000));
        TabLayout tabs = main.findViewById(R.id.menu_bottom_tab_layout);
        assertTrue("categories shown: " + tabTitles(tabs), waitFor(() -> tabTitles(tabs).contains("Drinks")
                && tabTitles(tabs).contains("Food"), 15_000));
    }

    // An area with a table plan opens as a zoomable map (the default view), scaled to fit, its
    // tables drawn on its background image.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void areaWithPlanOpensTableMap() throws Exception {
        AppCompatActivity main = logIn();

        assertTrue("table map shown", tapCellUntil(main, "Dining room",
                () -> main.findViewById(R.id.area_zoom_pan_layout) != null
                        && ((ViewGroup) main.findViewById(R.id.area_zoom_pan_layout)).getChildCount() > 0));
        ZoomPanLayout zoom = main.findViewById(R.id.area_zoom_pan_layout);
        View map = zoom.getChildAt(0);
        // The map is scaled so that it fills the view's width or height and fits in the other.
        assertTrue(waitFor(() -> map.getWidth() > 0 && zoom.getWidth() > 0
                && zoom.getScaledWidth() <= zoom.getWidth() && zoom.getScaledHeight() <= zoom.getHeight()
                && (zoom.getScaledWidth() == zoom.getWidth() || zoom.getScaledHeight() == zoom.getHeight())
                && Math.round(map.getWidth() * map.getScaleX()) == zoom.getScaledWidth(), 10_000));
        Bitmap image = ((BitmapDrawable) map.getBackground()).getBitmap();
        for (int[] table : PLAN) assertNotEquals(image.getPixel(0, 0), image.getPixel(table[0], table[1]));
    }

    // A long press on a table without orders opens its action menu; "New order" starts an
    // order there, through the number of guests, onto the menu screen.
    @Test
    public void actionMenuStartsNewOrder() throws Exception {
        AppCompatActivity main = logIn();
        assertTrue(tapCellUntil(main, "Terrace", () -> cells(main).contains("22")));

        android.app.Dialog[] menu = new android.app.Dialog[1];
        assertTrue("action menu shown", tapCellUntil(main, "22", true, () -> {
            menu[0] = ShadowDialog.getLatestDialog();
            return menu[0] != null && menu[0].isShowing() && menu[0].findViewById(R.id.area_actions_list) != null;
        }));
        ListView actions = menu[0].findViewById(R.id.area_actions_list);
        assertEquals("22", ((TextView) menu[0].findViewById(R.id.dialog_title_text)).getText().toString());
        List<AreaMenuAction> listed = new ArrayList<>();
        for (int i = 0; i < actions.getAdapter().getCount(); i++) listed.add((AreaMenuAction) actions.getAdapter().getItem(i));
        assertTrue(listed.toString(), listed.contains(AreaMenuAction.NEW_ORDER) && !listed.contains(AreaMenuAction.MOVE_ORDER));

        int pos = listed.indexOf(AreaMenuAction.NEW_ORDER);
        actions.performItemClick(actions.getAdapter().getView(pos, null, actions), pos, pos);
        assertTrue("guests asked", waitFor(() -> ShadowDialog.getLatestDialog() != menu[0]
                && ShadowDialog.getLatestDialog().isShowing(), 10_000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("menu screen", waitFor(() -> screen(main) instanceof MenuFragment, 15_000));
    }

    // A product tapped on the menu is ordered; the order view sends the order and shows it
    // on the order screen.
    @Test
    public void orderedItemShownOnOrderScreen() throws Exception {
        AppCompatActivity main = logIn();
        assertTrue(tapCellUntil(main, "Terrace", () -> cells(main).contains("23")));
        assertTrue(tapCellUntil(main, "23", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("menu screen", waitFor(() -> screen(main) instanceof MenuFragment
                && findText(main.findViewById(R.id.menu_container), "Cola") != null, 15_000));

        View cola = findText(main.findViewById(R.id.menu_container), "Cola");
        while (!cola.isClickable()) cola = (View) cola.getParent();
        cola.performClick();
        RecyclerView orderList = main.findViewById(R.id.menu_order_list);
        assertTrue("item ordered", waitFor(() -> orderList.getAdapter() != null
                && orderList.getAdapter().getItemCount() > 0, 15_000));

        assertTrue("order screen", actionUntil(main, R.id.menu_menu_order_view, () -> screen(main) instanceof OrderFragment
                && main.findViewById(R.id.order_recycler_view) != null));
        RecyclerView orderItems = main.findViewById(R.id.order_recycler_view);
        TextView total = main.findViewById(R.id.order_total_value);
        assertTrue("order shown: " + total.getText(), waitFor(() -> orderItems.getAdapter() != null
                && orderItems.getAdapter().getItemCount() > 0 && total.getText().toString().contains("2,80"), 15_000));
    }

    // A sent order is moved through the table's action menu and the select-area
    // dialog to another table.
    @Test
    public void orderMovedToAnotherTable() throws Exception {
        AppCompatActivity main = logIn();
        assertTrue(tapCellUntil(main, "Terrace", () -> cells(main).contains("21")));
        sendOrder(main, "21", "Beer");

        android.app.Dialog select = chooseAction(main, "21", AreaMenuAction.MOVE_ORDER);
        ListView areas = select.findViewById(R.id.drawer_list);
        assertTrue("the other tables listed: " + rows(areas), clickRow(areas, "22") && !rows(areas).toString().contains("21"));
        ((AlertDialog) select).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue("order moved to 22", waitFor(() -> ordersOn(main, "22") == 1 && ordersOn(main, "21") == 0, 15_000));
    }

    // On the table plan an order is dragged from its table (long press) and dropped on another:
    // on a free table it moves there; on a table with an order the merge is asked, and yes leaves
    // one order there.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void orderDraggedOnTablePlan() throws Exception {
        AppCompatActivity main = logIn();
        assertTrue(tapCellUntil(main, "Dining room", () -> main.findViewById(R.id.area_zoom_pan_layout) != null));
        assertTrue("tables as a grid", actionUntil(main, R.id.menu_area_change_facilities, () -> cells(main).contains("1")));
        sendOrder(main, "1", "Beer");
        sendOrder(main, "2", "Cola");
        assertTrue("table plan", actionUntil(main, R.id.menu_area_change_tableplan, () -> ordersOnPlan(main, 1) == 1
                && ordersOnPlan(main, 2) == 1 && ordersOnPlan(main, 3) == 0));
        // A table with an order is drawn in its tint, a free one in the image's own colour (sampled
        // inside the top edge, away from the number at the centre).
        Bitmap image = ((BitmapDrawable) plan(main).getBackground()).getBitmap();
        int tint = itemOnPlan(main, 1).tintColor();
        assertNotEquals(0, tint);
        int kept = 0xfff8fcf8; // the plan is an RGB_565 bitmap: colours compare on the bits it keeps
        assertEquals("table 1 tinted", tint & kept, image.getPixel(PLAN[0][0], PLAN[0][1] - 25) & kept);
        assertEquals("table 3 not", 0xff5a7989 & kept, image.getPixel(PLAN[2][0], PLAN[2][1] - 25) & kept);

        android.app.Dialog before = ShadowDialog.getLatestDialog();
        drag(main, 1, 3);
        assertTrue("moved to 3", waitFor(() -> ordersOnPlan(main, 3) == 1 && ordersOnPlan(main, 1) == 0, 15_000));
        assertTrue("nothing asked", ShadowDialog.getLatestDialog() == before || !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, serverOrders(111));
        assertEquals(1, serverOrders(113));

        drag(main, 3, 2);
        android.app.Dialog[] confirm = new android.app.Dialog[1];
        assertTrue("merge asked", waitFor(() -> {
            confirm[0] = ShadowDialog.getLatestDialog();
            return confirm[0] != before && confirm[0].isShowing() && findText(confirm[0].getWindow().getDecorView(),
                    main.getString(R.string.msg_confirm_merge_orders)) != null;
        }, 15_000));
        ((AlertDialog) confirm[0]).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("one order on 2", waitFor(() -> ordersOnPlan(main, 2) == 1 && ordersOnPlan(main, 3) == 0, 15_000));
        assertEquals(1, serverOrders(112));
        assertEquals(0, serverOrders(113));
    }

    // Room payment: an order paid with the hotel-room method (no guest linked) is charged to the
    // room picked in the select-area dialog, which lists the method's hotel rooms; the paid order
    // closes.
    @Test
    public void orderChargedToHotelRoom() throws Exception {
        server.stop();
        com.google.gson.JsonObject data = com.google.gson.JsonParser.parseString(new String(java.nio.file.Files
                .readAllBytes(java.nio.file.Paths.get("stubs/server/data.json")), "UTF-8")).getAsJsonObject();
        data.getAsJsonArray("paymentMethods").add(com.google.gson.JsonParser.parseString(
                "{'id': 7, 'title': 'Room', 'icon': 'TENDER_ROOM', 'flags': 32, 'rootArea': 130}"));
        data.getAsJsonObject("area").getAsJsonArray("children").add(com.google.gson.JsonParser.parseString(
                "{'id': 130, 'title': 'Hotel', 'type': 32, 'children': [{'id': 131, 'title': '101', 'type': 148},"
                        + " {'id': 132, 'title': '102', 'type': 148}]}"));
        java.io.File file = java.io.File.createTempFile("data", ".json");
        file.deleteOnExit();
        java.nio.file.Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
        server = startServer(PosServer.FUTUREPOS, file);
        AppCompatActivity main = logIn();
        assertTrue(tapCellUntil(main, "Terrace", () -> cells(main).contains("21")));
        sendOrder(main, "21", "Beer");
        assertTrue(tapCellUntil(main, "21", () -> screen(main) instanceof MenuFragment
                && main.findViewById(R.id.menu_total_button) != null));

        main.findViewById(R.id.menu_total_button).performLongClick();
        assertTrue("payment screen", waitFor(() -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof nl.miribex.mpos.ui.payment.PaymentFragment && f.getView() != null
                        && findText(f.getView(), "More…") != null), 15_000));
        View more = findShown(main.findViewById(R.id.content_frame), "More…");
        while (!more.isClickable()) more = (View) more.getParent();
        more.performClick();
        idleFor(500);
        View popup = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView methods = (ListView) (popup instanceof ListView ? popup : ((ViewGroup) popup).getChildAt(0));
        for (int i = 0; i < methods.getCount(); i++) {
            TextView title = methods.getAdapter().getView(i, null, methods).findViewById(R.id.text2);
            if ("Room".equals(title.getText().toString().trim())) methods.performItemClick(null, i, i);
        }
        android.app.Dialog[] select = new android.app.Dialog[1];
        assertTrue("rooms listed", waitFor(() -> {
            select[0] = ShadowDialog.getLatestDialog();
            return select[0] != null && select[0].isShowing() && select[0].findViewById(R.id.drawer_list) != null
                    && ((ListView) select[0].findViewById(R.id.drawer_list)).getAdapter() != null
                    && rows(select[0].findViewById(R.id.drawer_list)).toString().contains("102");
        }, 15_000));
        assertTrue(clickRow(select[0].findViewById(R.id.drawer_list), "101"));
        ((AlertDialog) select[0]).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue("order paid and closed", waitFor(() -> screen(main) instanceof AreaFragment
                && ordersOn(main, "21") == 0, 15_000));
        assertEquals(0, serverOrders(121));
    }

    // Merge, and the tap rules: a table with one order opens it at once (no guests asked);
    // merging a second table into it leaves one order there, holding both tables' items.
    @Test
    public void ordersMergedOntoOneTable() throws Exception {
        AppCompatActivity main = logIn();
        assertTrue(tapCellUntil(main, "Terrace", () -> cells(main).contains("21")));
        sendOrder(main, "21", "Beer");
        sendOrder(main, "22", "Cola");

        android.app.Dialog select = chooseAction(main, "21", AreaMenuAction.MERGE_ORDERS);
        ListView areas = select.findViewById(R.id.drawer_list);
        assertTrue("the tables listed: " + rows(areas), clickRow(areas, "22"));
        ((AlertDialog) select).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("one order left", waitFor(() -> ordersOn(main, "21") == 1 && ordersOn(main, "22") == 0, 15_000));

        android.app.Dialog before = ShadowDialog.getLatestDialog();
        assertTrue("the order opens", tapCellUntil(main, "21", () -> screen(main) instanceof MenuFragment));
        assertTrue("no guests asked", ShadowDialog.getLatestDialog() == before || !ShadowDialog.getLatestDialog().isShowing());
        TextView total = main.findViewById(R.id.menu_total_text);
        assertTrue("both items in it: " + total.getText(), waitFor(() -> total.getText().toString().contains("6,30"), 15_000));
    }

    // A table number typed in the calculator drawer that no table has gives the message; a
    // free table's number starts an order there (the number of guests is asked).
    @Test
    public void tableFoundByNumber() throws Exception {
        AppCompatActivity main = logIn();
        View drawer = main.findViewById(R.id.navigation_view2);

        typeNumber(main, drawer, "99");
        assertTrue("message: " + ShadowToast.getTextOfLatestToast(), waitFor(() ->
                main.getString(R.string.msg_no_table_found, "99").equals(ShadowToast.getTextOfLatestToast()), 10_000));

        idleFor(400); // the same button pressed again within 350 ms is taken for a bounce
        typeNumber(main, drawer, "23");
        assertTrue("guests asked", waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 10_000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("menu screen", waitFor(() -> screen(main) instanceof MenuFragment, 15_000));
    }

    // "Search orders" of a table's action menu opens the order search on that table's orders.
    @Test
    public void ordersOfTableSearched() throws Exception {
        AppCompatActivity main = logIn();
        assertTrue(tapCellUntil(main, "Terrace", () -> cells(main).contains("21")));
        sendOrder(main, "21", "Beer");
        sendOrder(main, "22", "Cola");

        android.app.Dialog menu = actionMenu(main, "21");
        pick(menu, AreaMenuAction.SEARCH_ORDERS);
        assertTrue("search screen", waitFor(() -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof nl.miribex.mpos.ui.search.SearchFragment)
                && main.findViewById(R.id.search_results_info) != null, 15_000));
        TextView info = main.findViewById(R.id.search_results_info);
        String one = String.format(java.util.Locale.US, main.getString(R.string.search_results_info_phone),
                main.getString(R.string.search_results_number, 1));
        assertTrue("found: " + info.getText(), waitFor(() -> one.contentEquals(info.getText()), 15_000));
    }

    // With three open orders on a table, its order search starts one hour before the first.
    @Test
    public void tableSearchStartsAnHourBeforeFirstOrder() throws Exception {
        AppCompatActivity main = logIn();
        assertTrue(tapCellUntil(main, "Terrace", () -> cells(main).contains("21")));
        long before = System.currentTimeMillis();
        sendOrder(main, "21", "Beer");
        long after = System.currentTimeMillis();
        for (int n = 2; n <= 3; n++) {
            android.app.Dialog menu = actionMenu(main, "21");
            pick(menu, AreaMenuAction.NEW_ORDER);
            assertTrue("guests asked", waitFor(() -> ShadowDialog.getLatestDialog() != menu
                    && ShadowDialog.getLatestDialog().isShowing(), 10_000));
            orderForGuests(main, "21", "Cola", n);
        }

        pick(actionMenu(main, "21"), AreaMenuAction.SEARCH_ORDERS);
        Fragment[] search = new Fragment[1];
        assertTrue("search screen", waitFor(() -> (search[0] = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof nl.miribex.mpos.ui.search.SearchFragment).findFirst().orElse(null)) != null, 15_000));
        long from = search[0].getArguments().getLong("ShowOrdersFrom");
        assertTrue("from " + new java.util.Date(from) + ", first order at " + new java.util.Date(before),
                before - 3_600_000L <= from && from <= after - 3_600_000L);
    }

    // An order ticket scanned on the area screen (Winsale) comes back as the server's "start
    // order" client action, which opens that order on the menu screen, with the table's menu and title.
    @Test
    public void scannedTicketStartsItsOrder() throws Exception {
        server.stop();
        server = startServer(PosServer.WINSALE);
        AppCompatActivity main = logIn();
        assertTrue(tapCellUntil(main, "Terrace", () -> cells(main).contains("21")));
        sendOrder(main, "21", "Beer");

        for (char c : "5001\n".toCharArray()) {
            int code = c == '\n' ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_0 + (c - '0');
            main.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        }
        assertTrue("menu screen", waitFor(() -> screen(main) instanceof MenuFragment, 15_000));
        TextView total = main.findViewById(R.id.menu_total_text);
        assertTrue("the order shown: " + total.getText(), waitFor(() -> total.getText().toString().contains("3,50"), 15_000));
        TabLayout tabs = main.findViewById(R.id.menu_bottom_tab_layout);
        assertTrue("categories shown: " + tabTitles(tabs), waitFor(() -> tabTitles(tabs).contains("Drinks")
                && tabTitles(tabs).contains("Food"), 15_000));
        TextView title = main.findViewById(R.id.app_title);
        assertTrue("the table's title: " + title.getText(), waitFor(() -> "21".contentEquals(title.getText()), 10_000));
    }

    /** The centres of the Dining room's tables 1 to 4 on its plan (the data file's positions). */
    private static final int[][] PLAN = {{50, 50}, {140, 50}, {60, 140}, {155, 135}};

    private static AreaMapLayout plan(AppCompatActivity main) {
        ViewGroup zoom = main.findViewById(R.id.area_zoom_pan_layout);
        return zoom != null && zoom.getChildCount() > 0 ? (AreaMapLayout) zoom.getChildAt(0) : null;
    }

    /** The orders count of a table of the plan on screen, -1 when it is not shown. */
    private static int ordersOnPlan(AppCompatActivity main, int table) {
        AreaItem item = itemOnPlan(main, table);
        return item == null ? -1 : item.ordersCount();
    }

    /** The area item of a table of the plan on screen, null when it is not shown. */
    private static AreaItem itemOnPlan(AppCompatActivity main, int table) {
        AreaMapLayout map = plan(main);
        float density = main.getResources().getDisplayMetrics().scaledDensity;
        return map == null ? null : map.getAreaItemAtScreenPosition(Math.round(PLAN[table - 1][0] * density),
                Math.round(PLAN[table - 1][1] * density));
    }

    /**
     * Long-presses a table of the plan, then hands the window the events of a drag onto another
     * table as the system would (Robolectric runs no drag): started, location, drop, ended.
     */
    private static void drag(AppCompatActivity main, int from, int to) {
        AreaMapLayout map = plan(main);
        float density = main.getResources().getDisplayMetrics().scaledDensity;
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
                PLAN[from - 1][0] * density, PLAN[from - 1][1] * density, 0));
        idleFor(1000);
        int[] at = new int[2];
        map.getLocationInWindow(at);
        float x = at[0] + PLAN[to - 1][0] * density * map.getScaleX();
        float y = at[1] + PLAN[to - 1][1] * density * map.getScaleY();
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION,
                DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            map.getRootView().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).build());
        }
    }

    /** The open orders the server holds on a table. */
    private int serverOrders(long table) throws Exception {
        String uid = Start.settings().getString(nl.miribex.mpos.data.Settings.Meta.DEVICE_UUID);
        java.net.URL url = new java.net.URL("http://127.0.0.1:" + server.port() + PosServer.BASE + "pm?a=1&f=" + table + "&uid=" + uid);
        try (java.io.Reader in = new java.io.InputStreamReader(url.openStream(), "UTF-8")) {
            return com.google.gson.JsonParser.parseReader(in).getAsJsonObject()
                    .getAsJsonObject("fa").getAsJsonObject("f").get("oc").getAsInt();
        }
    }

    private static void typeNumber(AppCompatActivity main, View drawer, String number) {
        for (char c : number.toCharArray()) {
            drawer.findViewById(main.getResources().getIdentifier("calc_key_" + c, "id", main.getPackageName())).performClick();
        }
        drawer.findViewById(R.id.navigation_table_search_button).performClick();
    }

    /** Starts an order on a table shown in the grid with one product, and sends it, back onto the tables. */
    private static void sendOrder(AppCompatActivity main, String table, String product) {
        assertTrue(tapCellUntil(main, table, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()));
        orderForGuests(main, table, product, 1);
    }

    /** Confirms the number of guests asked, orders the product and sends the order: back on the tables, the table has that many orders. */
    private static void orderForGuests(AppCompatActivity main, String table, String product, int orders) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> screen(main) instanceof MenuFragment
                && findText(main.findViewById(R.id.menu_container), product) != null, 15_000));
        View item = findText(main.findViewById(R.id.menu_container), product);
        while (!item.isClickable()) item = (View) item.getParent();
        item.performClick();
        RecyclerView orderList = main.findViewById(R.id.menu_order_list);
        assertTrue(waitFor(() -> orderList.getAdapter() != null && orderList.getAdapter().getItemCount() > 0, 15_000));
        assertTrue("back on the tables with " + orders + " orders", actionUntil(main, R.id.menu_commit_order,
                () -> screen(main) instanceof AreaFragment && ordersOn(main, table) == orders));
    }

    /** Opens a table's action menu with a long press. */
    private static android.app.Dialog actionMenu(AppCompatActivity main, String table) {
        android.app.Dialog[] menu = new android.app.Dialog[1];
        assertTrue("action menu shown", tapCellUntil(main, table, true, () -> {
            menu[0] = ShadowDialog.getLatestDialog();
            return menu[0] != null && menu[0].isShowing() && menu[0].findViewById(R.id.area_actions_list) != null;
        }));
        return menu[0];
    }

    private static void pick(android.app.Dialog menu, AreaMenuAction action) {
        ListView actions = menu.findViewById(R.id.area_actions_list);
        int pos = -1;
        for (int i = 0; i < actions.getAdapter().getCount(); i++) {
            if (actions.getAdapter().getItem(i) == action) pos = i;
        }
        actions.performItemClick(actions.getAdapter().getView(pos, null, actions), pos, pos);
    }

    /** Runs a move or merge action of a table's action menu; returns the select-area dialog it opens. */
    private static android.app.Dialog chooseAction(AppCompatActivity main, String table, AreaMenuAction action) {
        android.app.Dialog menu = actionMenu(main, table);
        pick(menu, action);
        android.app.Dialog[] select = new android.app.Dialog[1];
        assertTrue("select-area dialog", waitFor(() -> {
            select[0] = ShadowDialog.getLatestDialog();
            return select[0] != menu && select[0].isShowing() && select[0].findViewById(R.id.drawer_list) != null
                    && ((ListView) select[0].findViewById(R.id.drawer_list)).getAdapter() != null
                    && ((ListView) select[0].findViewById(R.id.drawer_list)).getAdapter().getCount() > 0;
        }, 15_000));
        return select[0];
    }

    /** The orders count a table's cell shows, 0 when none is shown. */
    private static int ordersOn(AppCompatActivity main, String title) {
        RecyclerView grid = grid(main);
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (((TextView) cell.findViewById(R.id.primary_text)).getText().toString().equals(title)) {
                TextView count = cell.findViewById(R.id.orders_count);
                return count.getVisibility() == View.VISIBLE ? Integer.parseInt(count.getText().toString()) : 0;
            }
        }
        return -1;
    }

    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return out;
    }

    private static boolean clickRow(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if ((" " + ((TextView) row).getText() + " ").contains(" " + name + " ")) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return true;
            }
        }
        return false;
    }

    /** Runs a toolbar action until the condition holds (an action is refused while the order is busy). */
    private static boolean actionUntil(AppCompatActivity main, int action, BooleanSupplier done) {
        for (int attempt = 0; attempt < 4; attempt++) {
            android.support.v7.widget.Toolbar toolbar = main.findViewById(R.id.app_toolbar);
            toolbar.getMenu().performIdentifierAction(action, 0);
            if (waitFor(done, 5_000)) return true;
        }
        return false;
    }

    private static View findShown(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findShown(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    public static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static List<String> tabTitles(TabLayout tabs) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        return titles;
    }
}
