package nl.miribex.mpos.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalteto.epos.services.data.PaymentMethod;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import nl.miribex.mpos.R;
import nl.miribex.mpos.data.SelectableOrderData;
import nl.miribex.mpos.ui.area.AreaFragment;
import nl.miribex.mpos.ui.menu.MenuFragment;
import nl.miribex.mpos.ui.payment.PaymentFragment;
import server.PosServer;

import static nl.miribex.mpos.Start.enterPin;
import static nl.miribex.mpos.Start.idleFor;
import static nl.miribex.mpos.Start.isShown;
import static nl.miribex.mpos.Start.launch;
import static nl.miribex.mpos.Start.startServer;
import static nl.miribex.mpos.Start.waitFor;
import static nl.miribex.mpos.Start.waitForNextActivity;
import static org.junit.Assert.assertTrue;

/** The payment screen's jobs, from a table's new order, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PaymentJobsTest {

    private PosServer server;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        server = startServer(PosServer.FUTUREPOS);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity login = launch(launcher);
        assertTrue(waitFor(() -> isShown(login, R.id.login_pin_calculator), 10_000));
        enterPin(login, "9999");
        main = launch(waitForNextActivity(login, 10_000));
        assertTrue("area screen", waitFor(() -> screen() instanceof AreaFragment, 10_000));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Fragment screen() {
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private View layOut() {
        View decor = main.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        return decor;
    }

    private static void collect(View v, int id, List<View> out) {
        if (v.getId() == id && v.isShown())
            out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), id, out);
    }

    private static String texts(View v) {
        if (v instanceof TextView)
            return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(texts(((ViewGroup) v).getChildAt(i))).append(' ');
        return sb.toString();
    }

    private View shown(int id, String text) {
        View[] found = new View[1];
        waitFor(() -> {
            List<View> views = new ArrayList<>();
            collect(layOut(), id, views);
            for (View v : views)
                if (text == null || texts(v).contains(text)) {
                    found[0] = v;
                    return true;
                }
            return false;
        }, 10_000);
        assertTrue("view " + main.getResources().getResourceEntryName(id) + " " + text, found[0] != null);
        return found[0];
    }

    // P1 (after M3 and M29): a new order on a table, one product, paid in cash; the paid order is
    // closed and the area screen comes back.
    @Test
    public void payInCash() {
        shown(R.id.action_area_item_selected, "Terrace").performClick();
        View table = shown(R.id.action_area_item_selected, "21 ");
        idleFor(1000); // taps within 350 ms of the last one are not taken
        table.performClick();
        // The table has seats, so the number of guests is asked first.
        assertTrue("guests asked", waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 10_000));
        AlertDialog guests = (AlertDialog) ShadowDialog.getLatestDialog();
        View two = guests.findViewById(R.id.calc_key_2);
        two.performClick();
        idleFor(500);
        guests.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("menu screen", waitFor(() -> screen() instanceof MenuFragment, 10_000));
        shown(R.id.action_menu_item, null).performClick();
        assertTrue("ordered", waitFor(() -> {
            SelectableOrderData order = ((WorkspaceFragment) screen()).getWorkspace().order();
            return order != null && !order.data().items().isEmpty();
        }, 10_000));
        ((WorkspaceFragment) screen()).getPresenter().onActionClick(R.id.menu_menu_pay, -1, 1, null);
        assertTrue("payment screen", waitFor(() -> screen() instanceof PaymentFragment, 10_000));
        View cash = shown(R.id.action_payment_method, "Cash");
        assertTrue(cash.getTag() instanceof PaymentMethod);
        cash.performClick();
        // Cash asks for the amount handed over, the amount due by default.
        assertTrue("amount asked", waitFor(() -> ShadowDialog.getLatestDialog() != guests
                && ShadowDialog.getLatestDialog().isShowing(), 10_000));
        android.app.Dialog amount = ShadowDialog.getLatestDialog();
        ((AlertDialog) amount).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The rounded cash amount (2,80) pays more than is due: it is confirmed as a final payment.
        assertTrue("payment confirmed", waitFor(() -> ShadowDialog.getLatestDialog() != amount
                && ShadowDialog.getLatestDialog().isShowing(), 10_000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("back on the area screen", waitFor(() -> screen() instanceof AreaFragment, 10_000));
    }
}
