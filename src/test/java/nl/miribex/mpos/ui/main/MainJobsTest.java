package nl.miribex.mpos.ui.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.zalteto.epos.services.utils.ServicesUtils;

import java.io.InputStream;
import java.net.URL;

import nl.miribex.mpos.CustomReportSender;
import nl.miribex.mpos.R;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.ui.area.AreaFragment;
import nl.miribex.mpos.ui.customers.CustomerAccountsFragment;
import nl.miribex.mpos.ui.login.LoginActivity;
import nl.miribex.mpos.ui.menu.MenuFragment;
import nl.miribex.mpos.ui.settings.SettingsActivity;
import nl.miribex.mpos.ui.shift.ActiveShiftsFragment;
import nl.miribex.mpos.ui.unexpectedPayments.UnexpectedPaymentFragment;
import server.PosServer;

import static nl.miribex.mpos.Start.enterPin;
import static nl.miribex.mpos.Start.startLogin;
import static nl.miribex.mpos.Start.idleFor;
import static nl.miribex.mpos.Start.touch;
import static nl.miribex.mpos.Start.launch;
import static nl.miribex.mpos.Start.settings;
import static nl.miribex.mpos.Start.finishAll;
import static nl.miribex.mpos.Start.startServer;
import static nl.miribex.mpos.Start.track;
import static nl.miribex.mpos.Start.waitFor;
import static nl.miribex.mpos.Start.waitForNextActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's own jobs, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MainJobsTest {

    private PosServer server;
    private Settings settings;

    @Before
    public void setUp() throws Exception {
        server = startServer(PosServer.FUTUREPOS);
        settings = settings();
    }

    @After
    public void tearDown() {
        finishAll();
        server.stop();
    }

    /** Logs in through the launcher's log-in screen and opens the main screen on its first screen. */
    static MainActivity loginToMain(String pin) throws Exception {
        Activity login = startLogin();
        enterPin(login, pin);
        Intent next = waitForNextActivity(login, 10_000);
        assertNotNull("main screen started", next);
        MainActivity main = (MainActivity) launch(next);
        assertTrue("first screen shown", waitFor(() -> screen(main) != null, 10_000));
        return main;
    }

    static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static void navClick(MainActivity main, int itemId) {
        NavigationView nav = main.findViewById(R.id.navigation_view);
        assertNotNull("menu item shown", nav.getMenu().findItem(itemId));
        nav.getMenu().performIdentifierAction(itemId, 0);
    }

    /** The texts of the snackbars shown (one may still be leaving as the next comes). */
    static String snackbarText(Activity a) {
        StringBuilder texts = new StringBuilder();
        collectSnackbars(a.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collectSnackbars(View v, StringBuilder texts) {
        if (v.getId() == android.support.design.R.id.snackbar_text) {
            texts.append(((TextView) v).getText()).append('\n');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectSnackbars(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }

    static boolean loginStarted(Activity from, String message) {
        Intent next = waitForNextActivity(from, 10_000);
        return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName())
                && (message == null || message.equals(next.getStringExtra("Msg")));
    }

    /** Types a manager PIN into the calculator dialog shown under the tag and confirms it. */
    static void enterManagerPin(MainActivity main, String tag, String pin) {
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null, 5_000));
        DialogFragment dlg = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        View numpad = dlg.getDialog().findViewById(R.id.calc_dialog_numpad);
        for (char c : pin.toCharArray()) {
            numpad.findViewById(main.getResources().getIdentifier("calc_key_" + c, "id", main.getPackageName())).performClick();
            idleFor(400);
        }
        ((AlertDialog) dlg.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Opens a table from the area screen: the menu screen of its order. */
    static void openTable(MainActivity main, String number) {
        // The table search drawer on the right (the area screen unlocks it).
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.END);
        View calc = main.findViewById(R.id.navigation_view2);
        for (char c : number.toCharArray()) {
            calc.findViewById(main.getResources().getIdentifier("calc_key_" + c, "id", main.getPackageName())).performClick();
            idleFor(400);
        }
        assertEquals(number, ((TextView) calc.findViewById(R.id.calc_edit_text)).getText().toString());
        calc.findViewById(R.id.navigation_table_search_button).performClick();
        // a free table: a new order, for the number of guests asked
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("DlgNewOrderGuests") != null, 10_000));
        DialogFragment guests = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DlgNewOrderGuests");
        ((AlertDialog) guests.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("menu screen of the table", waitFor(() -> screen(main) instanceof MenuFragment, 10_000));
        assertFalse(drawer.isDrawerOpen(Gravity.END));
    }

    // The hamburger opens the drawer (header with the user); its items lead to their screens.
    @Test
    public void navigateByDrawer() throws Exception {
        MainActivity main = loginToMain("1111");
        assertTrue(screen(main) instanceof AreaFragment);
        Toolbar toolbar = main.findViewById(R.id.app_toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // the drawer slides while the window draws
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        assertTrue(waitFor(() -> {
            main.getWindow().getDecorView().draw(canvas);
            return ((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START);
        }, 3_000));
        NavigationView nav = main.findViewById(R.id.navigation_view);
        assertEquals("Anna de Vries", ((TextView) nav.getHeaderView(0).findViewById(R.id.user_name)).getText().toString());

        navClick(main, R.id.menu_app_customer_accounts);
        assertTrue(waitFor(() -> screen(main) instanceof CustomerAccountsFragment, 10_000));
        navClick(main, R.id.menu_app_goto_area);
        assertTrue(waitFor(() -> screen(main) instanceof AreaFragment, 10_000));
    }

    // Screens behind a manager PIN open with a PIN that has the right, not with one without.
    @Test
    public void managerPinScreens() throws Exception {
        MainActivity main = loginToMain("2222");
        navClick(main, R.id.menu_app_unexpected_payments);
        enterManagerPin(main, MainPresenter.DIALOG_MANAGER_UNEXPECTED_PAYMENTS, "1111");
        assertTrue(waitFor(() -> snackbarText(main).contains(main.getString(R.string.msg_insufficient_rights)), 10_000));
        assertTrue(screen(main) instanceof AreaFragment);

        navClick(main, R.id.menu_app_unexpected_payments);
        enterManagerPin(main, MainPresenter.DIALOG_MANAGER_UNEXPECTED_PAYMENTS, "9999");
        assertTrue(waitFor(() -> screen(main) instanceof UnexpectedPaymentFragment, 10_000));

        navClick(main, R.id.menu_app_shift_management);
        enterManagerPin(main, "MainDlgManagerShiftManagement", "9999");
        assertTrue(waitFor(() -> screen(main) instanceof ActiveShiftsFragment, 10_000));
    }

    // The EFT terminal chosen for a payment method is kept for the session.
    @Test
    public void chooseEftTerminal() throws Exception {
        MainActivity main = loginToMain("1111");
        navClick(main, R.id.menu_app_eft_devices);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10_000));
        android.support.v7.app.AlertDialog dlg = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = dlg.findViewById(R.id.items_list);
        idleFor(300);
        // rows: the default, the interface header, then the terminals
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(2);
        assertEquals("Bar terminal", ((TextView) row.itemView).getText().toString());
        row.itemView.performClick();
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> snackbarText(main).contains("Bar terminal selected for Card terminal"), 5_000));
        assertFalse(settings.getKeyValueString(Settings.Meta.EFT_DEVICE, ServicesUtils.toUuid(5L).toString()).isEmpty());
    }

    // Ticket printing is switched off and on again for the session, by a tap on the item's box.
    @Test
    public void ticketPrintingOffAndOn() throws Exception {
        MainActivity main = loginToMain("1111");
        NavigationView nav = main.findViewById(R.id.navigation_view);
        CheckBox box = (CheckBox) nav.getMenu().findItem(R.id.menu_app_disable_print_ticket).getActionView();
        assertFalse(box.isChecked());
        tapInDrawer(main, box);
        assertTrue(waitFor(box::isChecked, 10_000));
        assertTrue(waitFor(() -> main.getString(R.string.msg_printing_disabled).equals(ShadowToast.getTextOfLatestToast()), 10_000));
        idleFor(400); // a second tap within 350 ms is taken as a repeat
        tapInDrawer(main, box);
        assertTrue(waitFor(() -> !box.isChecked(), 10_000));
        assertTrue(waitFor(() -> main.getString(R.string.msg_printing_enabled).equals(ShadowToast.getTextOfLatestToast()), 10_000));
    }

    /** Opens the drawer at its last items and taps the view there (a touch, down and up). */
    private static void tapInDrawer(MainActivity main, View v) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START);
        // the drawer slides while the window draws
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        assertTrue(waitFor(() -> {
            main.getWindow().getDecorView().draw(canvas);
            return drawer.isDrawerOpen(Gravity.START);
        }, 3_000));
        RecyclerView list = (RecyclerView) ((NavigationView) main.findViewById(R.id.navigation_view)).getChildAt(0);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idleFor(500);
        touch(main, v, 0);
        idleFor(500);
    }

    // A table number typed in the right-hand drawer opens that table.
    @Test
    public void findTableFromDrawer() throws Exception {
        MainActivity main = loginToMain("1111");
        openTable(main, "22");
        assertEquals("22", ((MenuFragment) screen(main)).getWorkspace().area().title());
    }

    // With inactivity log-off on, an idle main screen logs off after the delay, also after
    // it was paused and resumed in between.
    @Test
    public void inactivityLogoff() throws Exception {
        settings.setBoolean(Settings.Meta.INACTIVITY_LOGOFF_ENABLED, true);
        settings.setInt(Settings.Meta.INACTIVITY_LOGOFF_DELAY, 3);
        MainActivity main = loginToMain("1111");
        main.mPresenter.onPause();
        main.mPresenter.onResume();
        assertTrue(loginStarted(main, main.getString(R.string.msg_inactivity_logoff)));
    }

    // The session taken over on another terminal makes the server log this one off (SSE LOGOUT).
    @Test
    public void serverForcedLogoff() throws Exception {
        MainActivity main = loginToMain("1111");
        idleFor(1000);
        try (InputStream in = new URL("http://127.0.0.1:" + server.port() + PosServer.BASE
                + "pa?a=3&p=1111&hs=1&uid=other-terminal").openStream()) {
            while (in.read() >= 0) { }
        }
        assertTrue(loginStarted(main, null));
    }

    // The working screen comes back after the settings screen and after recreation.
    @Test
    public void keepScreenAcrossSettingsAndRecreation() throws Exception {
        MainActivity main = loginToMain("1111");
        openTable(main, "2");
        navClick(main, R.id.menu_app_settings);
        Intent toSettings = waitForNextActivity(main, 5_000);
        assertEquals(SettingsActivity.class.getName(), toSettings.getComponent().getClassName());
        Activity prefs = launch(toSettings);
        prefs.onBackPressed();
        Intent back = waitForNextActivity(prefs, 5_000);
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());

        ActivityController<MainActivity> c = track(Robolectric.buildActivity(MainActivity.class, back)).setup();
        assertTrue(waitFor(() -> screen(c.get()) instanceof MenuFragment, 10_000));
        assertEquals("2", ((MenuFragment) screen(c.get())).getWorkspace().area().title());

        c.recreate();
        assertTrue(waitFor(() -> screen(c.get()) instanceof MenuFragment, 10_000));
        assertEquals("2", ((MenuFragment) screen(c.get())).getWorkspace().area().title());
    }

    // After an order the log-off waits the set delay; a touch in between cancels it.
    @Test
    public void delayedLogoffAfterSetDelay() throws Exception {
        settings.setInt(Settings.Meta.AUTO_LOGOFF_DELAY, 2);
        MainActivity main = loginToMain("1111");
        main.mPresenter.startDelayedLogout(null);
        idleFor(1000);
        main.onUserInteraction();
        assertNull(waitForNextActivity(main, 3_000));
        main.mPresenter.startDelayedLogout(null);
        assertTrue(loginStarted(main, null));
    }

    // A slow request shows the progress bar until its answer comes; a request that fails
    // shows its error. A crash report goes by mail to the reseller's support address the
    // server gave.
    @Test
    public void progressErrorFeedbackAndCrashReport() throws Exception {
        MainActivity main = loginToMain("1111");
        idleFor(2000); // the first screen's own requests are answered
        server.delayAnswers(2000);
        navClick(main, R.id.menu_app_print_report);
        assertTrue(waitFor(() -> main.findViewById(R.id.fragment_progress_bar) != null, 2_000));
        assertTrue(waitFor(() -> main.findViewById(R.id.fragment_progress_bar) == null, 5_000));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("DlgSelReport"));
        server.delayAnswers(0);

        server.stop();
        navClick(main, R.id.menu_app_goto_area);
        assertTrue(waitFor(() -> !snackbarText(main).isEmpty(), 20_000));

        CrashReportData report = new CrashReportData();
        report.putString(ReportField.STACK_TRACE, "java.lang.IllegalStateException: boom");
        new CustomReportSender(ACRA.getConfig()).send(main.getApplicationContext(), report);
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@lindeboom.invalid", mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("STACK_TRACE=java.lang.IllegalStateException: boom"));
    }
}
