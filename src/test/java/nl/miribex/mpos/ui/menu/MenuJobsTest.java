package nl.miribex.mpos.ui.menu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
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
import org.robolectric.shadows.ShadowDialog;

import nl.miribex.mpos.R;
import server.PosServer;

import static nl.miribex.mpos.Start.enterPin;
import static nl.miribex.mpos.Start.idleFor;
import static nl.miribex.mpos.Start.isShown;
import static nl.miribex.mpos.Start.launch;
import static nl.miribex.mpos.Start.screenshot;
import static nl.miribex.mpos.Start.startServer;
import static nl.miribex.mpos.Start.waitFor;
import static nl.miribex.mpos.Start.waitForNextActivity;
import static org.junit.Assert.assertTrue;

/** The menu screen's jobs (M1-M12, M21-M23, M29-M31), against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MenuJobsTest {

    private PosServer server;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        server = startServer(PosServer.FUTUREPOS);
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Logs in with the PIN and returns the main screen. */
    private Activity login(String pin) throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity login = launch(launch);
        assertTrue(waitFor(() -> isShown(login, R.id.login_pin_calculator), 10_000));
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
        View root = dialogShowing() ? ShadowDialog.getLatestDialog().getWindow().getDecorView()
                : main.getWindow().getDecorView();
        assertTrue("shown: " + text, waitFor(() -> findText(root, text) != null, 10_000));
        View v = findText(root, text);
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        idleFor(400); // a repeat on the same control within 350 ms is refused
    }

    static void dump(View v, String ind) {
        System.out.println(ind + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "") + " " + v.isShown() + " " + (v instanceof TextView ? ((TextView) v).getText() : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    boolean dialogShowing() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.getOwnerActivity() == main;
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

    @Test
    public void openTable() throws Exception {
        login("1111");
        idleFor(3000);
        tap("Terrace");
        tap("21");
        assertTrue(waitFor(this::dialogShowing, 10_000));
        enterNumber("2");
        idleFor(3000);
        System.out.println("Screen: " + screenshot(main, "menu-01"));
        dump(main.getWindow().getDecorView(), "");
    }
}
