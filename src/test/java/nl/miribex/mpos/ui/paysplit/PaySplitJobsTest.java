package nl.miribex.mpos.ui.paysplit;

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
import org.robolectric.annotation.Config;

import nl.miribex.mpos.R;
import nl.miribex.mpos.Start;
import server.PosServer;

import static nl.miribex.mpos.Start.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The pay-split screen's jobs on a tablet held landscape, from the start against the server
 * replacement: log in, open a terrace table, order, and split the order from the menu's order view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "sw800dp-w1280dp-h800dp-land")
public class PaySplitJobsTest {
    private PosServer server;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        server = startServer(PosServer.FUTUREPOS);
        Activity login = startLogin();
        enterPin(login, "1111");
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

    void tap(String text) {
        View v = find(screen().getView(), text);
        while (v != null && !v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idleFor(1000);
    }

    /** Opens a new order for two on a terrace table, orders the products and opens the pay-split screen. */
    void toPaySplit(String table, String... products) throws Exception {
        tap("Terrace");
        tap(table);
        assertTrue(waitFor(() -> dialog() != null, 5_000));
        ((android.app.AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> screen().getClass().getSimpleName().equals("MenuFragment") && find(screen().getView(), products[0]) != null, 10_000));
        for (String p : products) {
            tap(p);
        }
        assertTrue(((android.support.v7.widget.Toolbar) main.findViewById(R.id.app_toolbar)).getMenu()
                .performIdentifierAction(R.id.menu_menu_order_view, 0));
        assertTrue(waitFor(() -> screen() instanceof PaySplitFragment && screen().getView() != null, 10_000));
        idleFor(1500);
    }

    /** Taps a row of the order list. */
    void select(int row) {
        ViewGroup rows = main.findViewById(R.id.paysplit_order_list);
        rows.getChildAt(row).findViewById(R.id.action_order_item_zone1).performClick();
        idleFor(1000);
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static void ok() {
        ((android.app.AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idleFor(1000);
    }

    boolean on(String screen) {
        return waitFor(() -> screen().getClass().getSimpleName().equals(screen) && screen().getView() != null, 10_000);
    }

    // A tapped row goes to the selection with its total; paying the selection splits it off
    // and pays it, and the rest of the order comes back open on the menu screen.
    @Test
    public void paySelection() throws Exception {
        toPaySplit("21", "Cola", "Beer");
        assertEquals("6,30", text(R.id.paysplit_order_total));
        select(0);
        assertTrue(waitFor(() -> text(R.id.paysplit_selection_total).equals("2,80"), 5_000));
        tap("Debit card");
        assertTrue(waitFor(() -> dialog() != null, 5_000));
        ok();
        assertTrue(on("MenuFragment"));
        assertTrue(waitFor(() -> text(R.id.menu_total_text).equals("3,50"), 10_000));
    }

    /** Picks the table in the select-area dialog shown and confirms. */
    static void chooseTable(String table) {
        android.widget.ListView[] list = new android.widget.ListView[1];
        assertTrue(waitFor(() -> dialog() != null && (list[0] = dialog().findViewById(R.id.drawer_list)) != null
                && list[0].getAdapter() != null && list[0].getAdapter().getCount() > 0, 10_000));
        for (int i = 0; i < list[0].getAdapter().getCount(); i++) {
            View row = list[0].getAdapter().getView(i, null, list[0]);
            if ((" " + ((TextView) row).getText() + " ").contains(" " + table + " ")) {
                list[0].performItemClick(row, i, list[0].getAdapter().getItemId(i));
                ok();
                return;
            }
        }
        throw new AssertionError(table + " not offered");
    }

    void action(int id) {
        main.findViewById(id).performClick();
        idleFor(1000);
    }

    // Printing the order; the selected row split off into an order of its own; that order
    // moved to another table; then merged back into the first table's order.
    @Test
    public void printSplitMoveMerge() throws Exception {
        toPaySplit("21", "Cola", "Beer");
        action(R.id.action_print_order);
        assertTrue(waitFor(() -> "Order reprinted".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 5_000));

        select(0);
        action(R.id.action_paysplit_split);
        assertTrue(on("MenuFragment"));
        assertTrue(waitFor(() -> text(R.id.menu_total_text).equals("2,80"), 10_000));

        assertTrue(((android.support.v7.widget.Toolbar) main.findViewById(R.id.app_toolbar)).getMenu()
                .performIdentifierAction(R.id.menu_menu_order_view, 0));
        assertTrue(waitFor(() -> screen() instanceof PaySplitFragment && screen().getView() != null, 10_000));
        idleFor(1000);
        assertEquals("2,80", text(R.id.paysplit_order_total));
        action(R.id.action_paysplit_move);
        chooseTable("22");
        assertTrue(on("AreaFragment"));

        tap("21");
        assertTrue(on("MenuFragment"));
        assertTrue(waitFor(() -> text(R.id.menu_total_text).equals("3,50"), 10_000));
        assertTrue(((android.support.v7.widget.Toolbar) main.findViewById(R.id.app_toolbar)).getMenu()
                .performIdentifierAction(R.id.menu_menu_order_view, 0));
        assertTrue(waitFor(() -> screen() instanceof PaySplitFragment && screen().getView() != null, 10_000));
        idleFor(1000);
        action(R.id.action_paysplit_merge);
        chooseTable("22");
        assertTrue(on("MenuFragment"));
        assertTrue(waitFor(() -> text(R.id.menu_total_text).equals("6,30"), 10_000));
    }
}
