/*
 * Robolectric tests of the main screen reached by a log-in, each run against a fresh server
 * replacement started in setUp, with FuturePos as the default and one test switching to Winsale.
 * Every test logs in through loginToMain and waits for an AreaFragment in content_frame. It then
 * either inspects the drawer's NavigationView or drives it with a long press or notification
 * events. The server field is shared state: the Winsale test replaces it, so tearDown stops
 * whichever server is live.
 */
package nl.miribex.mpos.ui.main;

import nl.miribex.mpos.Start;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.zalteto.epos.services.data.ServerNotification;

import java.util.ArrayList;

import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ServerEventAction;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.eventbus.ActionEvent;
import nl.miribex.mpos.ui.HasPresenter;
import nl.miribex.mpos.ui.WorkspacePresenter;
import nl.miribex.mpos.ui.area.AreaFragment;
import server.PosServer;

import static nl.miribex.mpos.Start.enterPin;
import static nl.miribex.mpos.Start.startLogin;
import static nl.miribex.mpos.Start.idleFor;
import static nl.miribex.mpos.Start.touch;
import static nl.miribex.mpos.Start.launch;
import static nl.miribex.mpos.Start.settings;
import static nl.miribex.mpos.Start.startServer;
import static nl.miribex.mpos.Start.waitFor;
import static nl.miribex.mpos.Start.waitForNextActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The main screen: opened by a log-in, its drawer menu, a long press on a drawer item, the
 * messages count. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MainScreenTest {

    /**
     * Reassigned in the Winsale test; tearDown stops the current value, not the one from setUp.
     */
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

    /**
     * Starts the log-in, types the PIN and waits up to 15 s for the Intent the log-in fires. A PIN
     * that leads nowhere fails the assertion with a message rather than a null launch, and the
     * launched activity is cast for its fragment manager.
     */
    private AppCompatActivity loginToMain(String pin) throws Exception {
        Activity login = startLogin();
        enterPin(login, pin);
        Intent next = waitForNextActivity(login, 15_000);
        assertNotNull("the log-in starts the main screen", next);
        return (AppCompatActivity) launch(next);
    }

    /**
     * Null until a fragment is attached, so a waitFor on instanceof AreaFragment stays false until
     * the area screen is in place.
     */
    private static Fragment screen(AppCompatActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void loginOpensTheAreaScreenWithTheDrawerMenu() throws Exception {
        AppCompatActivity main = loginToMain("1111");
        assertTrue("the area screen is shown", waitFor(() -> screen(main) instanceof AreaFragment, 15_000));

        NavigationView nav = main.findViewById(R.id.navigation_view);
        TextView user = nav.getHeaderView(0).findViewById(R.id.user_name);
        assertTrue(user.getText().length() > 0);
        // FuturePos has no messages item; the user of 1111 has every right, so stock stays.
        assertNull(nav.getMenu().findItem(R.id.menu_app_messages));
        assertNotNull(nav.getMenu().findItem(R.id.menu_app_stock_editor));
    }

    @Test
    public void longPressOnSettingsOpensSettingsWithTheServerUpdate() throws Exception {
        AppCompatActivity main = loginToMain("1111");
        assertTrue(waitFor(() -> screen(main) instanceof AreaFragment, 15_000));
        // Set before the long press so the settings Intent carries ServerUpdate as true.
        settings().setBoolean(Settings.Meta.SERVER_UPDATE_AVAILABLE, true);

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(android.view.Gravity.START, false);
        NavigationView nav = main.findViewById(R.id.navigation_view);
        // The NavigationView's first child is the RecyclerView of menu rows. It binds only rows in
        // view, so it is scrolled to its last position and idled before findRow can see the
        // settings row.
        RecyclerView list = (RecyclerView) nav.getChildAt(0);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idleFor(500);
        View row = findRow(nav, R.id.menu_app_settings);
        assertNotNull("the settings row is laid out", row);

        // Held for 1000 ms, beyond Android's default long-press timeout, so it counts as a long
        // press rather than a tap.
        touch(main, row, 1000);

        Intent settings = waitForNextActivity(main, 5_000);
        assertNotNull("settings are opened", settings);
        assertEquals("nl.miribex.mpos.ui.settings.SettingsActivity", settings.getComponent().getClassName());
        assertTrue("a long press offers the server update", settings.getBooleanExtra("ServerUpdate", false));
    }

    // On Winsale the drawer's messages item counts the notifications and the toolbar toggle
    // carries the badge; the count comes back after the list has been cleared.
    @Test
    public void winsaleMessagesCountShowsOnTheDrawerItemAndTheBadge() throws Exception {
        // The FuturePos server from setUp is swapped for Winsale before the log-in, so the app
        // sees Winsale's drawer, which has the messages item.
        server.stop();
        server = startServer(PosServer.WINSALE);
        MainActivity main = (MainActivity) loginToMain("1111");
        assertTrue(waitFor(() -> screen(main) instanceof AreaFragment, 15_000));

        NavigationView nav = main.findViewById(R.id.navigation_view);
        // The count is the TextView inside the messages item's action view, and the same instance
        // is checked after the list is cleared.
        TextView count = nav.getMenu().findItem(R.id.menu_app_messages).getActionView().findViewById(R.id.tv_messages_count);
        notify(main, 2);
        assertEquals("2", count.getText().toString());
        Toolbar toolbar = main.findViewById(R.id.app_toolbar);
        assertTrue(toolbar.getNavigationIcon() instanceof BadgeDrawerArrowDrawable);

        // "Clear all" in the notifications dialog
        ((HasPresenter) screen(main)).getPresenter().onDialogResult(WorkspacePresenter.DIALOG_CLEAR_ALL_NOTIFICATIONS, DialogInterface.BUTTON_POSITIVE, null);
        // Cleared, the count is hidden; the next notify with one message makes it visible again
        // and shows "1".
        assertEquals(View.GONE, count.getVisibility());
        notify(main, 1);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("1", count.getText().toString());
    }

    /** The notification list as ServerEventAction hands it on. */
    private static void notify(MainActivity main, int n) {
        // Builds n notifications titled "Kitchen", for example "Message 0" and "Message 1" for n =
        // 2. They go into a Bundle under ServerEventAction's key and are posted as a "NOTIFY"
        // ActionEvent on the activity's bus. The 300 ms idle lets the subscriber update the count,
        // which then reads "2".
        ArrayList<ServerNotification> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            list.add(new ServerNotification.Builder().title("Kitchen").text("Message " + i).build());
        }
        Bundle extras = new Bundle();
        extras.putSerializable(ServerEventAction.EXTRA_ACTION_NOTIFICATIONS, list);
        main.mEventBus.post(new ActionEvent("NOTIFY", extras));
        idleFor(300);
    }

    /**
     * Searches depth-first and returns the first ItemView whose item id matches. Rows with no item
     * data are skipped, and a row that is not bound gives null.
     */
    private static View findRow(View v, int itemId) {
        if (v instanceof MenuView.ItemView && ((MenuView.ItemView) v).getItemData() != null
                && ((MenuView.ItemView) v).getItemData().getItemId() == itemId) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findRow(((ViewGroup) v).getChildAt(i), itemId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

