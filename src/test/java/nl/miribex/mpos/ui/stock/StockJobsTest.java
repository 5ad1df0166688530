package nl.miribex.mpos.ui.stock;

import nl.miribex.mpos.Start;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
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

import nl.miribex.mpos.R;
import nl.miribex.mpos.ui.area.AreaFragment;
import nl.miribex.mpos.ui.area.AreaJobsTest;
import server.PosServer;
import woyou.aidlservice.jiuiv5.SunmiPrinter;

import static nl.miribex.mpos.Start.startServer;
import static nl.miribex.mpos.Start.waitFor;
import static nl.miribex.mpos.ui.area.AreaJobsTest.findText;
import static org.junit.Assert.assertTrue;

/**
 * The stock editor's jobs: set a product's amount, clear it, print, find a product by a
 * scanned code, and back to the tables.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StockJobsTest {

    private PosServer server;
    private AppCompatActivity main;
    private SunmiPrinter printer;

    @Before
    public void setUp() throws Exception {
        server = startServer(PosServer.FUTUREPOS);
        // The terminal's own Sunmi printer, which prints the stock list the server sends back.
        printer = Start.sunmiPrinter();
        main = AreaJobsTest.logIn();
        NavigationView drawer = main.findViewById(R.id.navigation_view);
        assertTrue(drawer.getMenu().performIdentifierAction(R.id.menu_app_stock_editor, 0));
        assertTrue("the products' stock shown", waitFor(() -> "48".equals(stock("Cola")), 15_000));
    }

    @After
    public void tearDown() {
        Start.finishAll();
        server.stop();
    }

    /** The stock amount on a product's button, "" when it shows none; null while the product isn't shown. */
    private String stock(String product) {
        View title = main.findViewById(R.id.menu_container) == null ? null : findText(main.findViewById(R.id.menu_container), product);
        if (title == null) return null;
        ViewGroup button = (ViewGroup) title.getParent();
        return button.getChildCount() > 1 ? ((TextView) button.getChildAt(1)).getText().toString() : "";
    }

    private View button(String product) {
        View v = findText(main.findViewById(R.id.menu_container), product);
        while (!v.isClickable()) v = (View) v.getParent();
        return v;
    }

    private Dialog dialog(Dialog before) {
        Dialog[] d = new Dialog[1];
        assertTrue("dialog shown", waitFor(() -> {
            d[0] = ShadowDialog.getLatestDialog();
            return d[0] != null && d[0] != before && d[0].isShowing();
        }, 10_000));
        return d[0];
    }

    /** Types an amount on the stock dialog and confirms it. */
    private void enterAmount(Dialog dialog, String amount) {
        for (char c : amount.toCharArray()) {
            dialog.findViewById(main.getResources().getIdentifier("calc_key_" + c, "id", main.getPackageName())).performClick();
        }
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    // A product tapped asks its amount; the new amount is shown on its button.
    @Test
    public void amountEdited() {
        button("Cola").performClick();
        enterAmount(dialog(null), "12");
        assertTrue("new amount: " + stock("Cola"), waitFor(() -> "12".equals(stock("Cola")), 15_000));
    }

    // A long press, confirmed, clears a product's stock: its button shows no amount.
    @Test
    public void stockCleared() {
        button("Cola").performLongClick();
        ((AlertDialog) dialog(null)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("cleared: " + stock("Cola"), waitFor(() -> "".equals(stock("Cola")), 15_000));
    }

    // A code scanned on the hardware scanner (keys ending with Enter) opens the stock dialog of
    // the product with that code.
    @Test
    public void productFoundByScan() {
        for (char c : "8710000000011\n".toCharArray()) {
            int code = c == '\n' ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_0 + (c - '0');
            main.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        }
        Dialog dialog = dialog(null);
        enterAmount(dialog, "7");
        assertTrue("new amount: " + stock("Cola"), waitFor(() -> "7".equals(stock("Cola")), 15_000));
    }

    // Printing the stock is sent without a manager code for a waiter who may print it,
    // and the products' stock comes out of the terminal's printer; back leaves the editor for the tables.
    @Test
    public void stockPrintedThenBack() {
        Toolbar toolbar = main.findViewById(R.id.app_toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_print_stock_data, 0));
        assertTrue(!waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 3_000));
        assertTrue(printer.printedText(), waitFor(() -> printer.printedText().contains("Stock\nCola 48\nIce cream 10"), 10_000));

        main.onBackPressed();
        assertTrue("tables shown", waitFor(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof AreaFragment) return true;
            return false;
        }, 15_000));
    }
}
