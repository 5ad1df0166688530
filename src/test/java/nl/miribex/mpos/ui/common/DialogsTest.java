/*
 * Drives the shared dialogs under Robolectric by clicking their real views, then checks what each
 * hands back. setUp resets the shared session and starts a DialogHost, whose results list collects
 * onDialogResult calls in the order they arrive. show adds a fragment dialog and idles the main
 * looper so the dialog exists before its views are touched. The Rx dialog reports through its
 * subscription instead of the host. The notifications dialog is given a target fragment that lends
 * the host's graph.
 */
package nl.miribex.mpos.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.LinearLayout;
import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.zalteto.epos.services.data.NotificationAction;
import com.zalteto.epos.services.data.ServerNotification;
import com.zalteto.epos.services.data.Session;

import info.javaperformance.money.MoneyFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dagger.ObjectGraph;
import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;
import nl.miribex.mpos.data.GenericDialogChoice;
import nl.miribex.mpos.controller.SessionHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rules the shared dialogs hold themselves, through the real dialog classes in a host whose
 * graph is the application's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DialogsTest {

    /**
     * Replaced before each test, so results starts empty in every test.
     */
    private DialogHost host;

    @Before
    public void setUp() {
        // Runs before the activity starts, so each test begins with a freshly built Session rather
        // than whatever an earlier test left in the shared INSTANCE.
        SessionHelper.INSTANCE.setValue(new Session.Builder().build());
        // setupActivity runs the activity through create, start and resume, so onCreate has built
        // the graph before any dialog is shown.
        host = Robolectric.setupActivity(DialogHost.class);
    }

    /**
     * show() only commits a fragment transaction. Idling the main looper runs it, so getDialog
     * returns the created dialog instead of null.
     */
    private Dialog show(DialogFragment dlg, String tag) {
        dlg.show(host.getSupportFragmentManager(), tag);
        shadowOf(Looper.getMainLooper()).idle();
        return dlg.getDialog();
    }

    /**
     * Clicks each view id in the given order, like pressing keys. An id that is not in the dialog
     * makes findViewById return null, and the click then throws NullPointerException.
     */
    private static void tap(Dialog dialog, int... keys) {
        for (int key : keys) {
            dialog.findViewById(key).performClick();
        }
    }

    /**
     * With a maximum of 50 and two fraction digits, 72 is refused: the max message is shown and
     * nothing is handed back. After back and ".5" the value 7.5 is accepted and returned under the
     * tag the dialog was shown with.
     */
    @Test
    public void calculatorReturnsTheTypedAmountWithinItsRange() {
        Dialog dialog = show(new CalculatorDialog.Builder("Price", "Enter the price")
                .setMaxValue(MoneyFactory.fromString("50"))
                .setFractionDigits(2)
                .buildDialog(), "DlgOpenPrice");
        // The default (1) is selected, so the first key replaces it: 7, 2 -> 72, above the maximum
        tap(dialog, R.id.calc_key_7, R.id.calc_key_2);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // No result is recorded for the value over the maximum.
        assertTrue(host.results.isEmpty());
        assertEquals(host.getString(R.string.calc_numinput_max),
                ((TextView) dialog.findViewById(R.id.calc_dialog_message_text)).getText().toString());

        // back, then ".5" -> 7.5
        tap(dialog, R.id.calc_key_back, R.id.calc_key_dot, R.id.calc_key_5);
        // Back removes the 2, leaving 7; the dot and the 5 then make 7.5.
        assertEquals("7.5", ((TextView) dialog.findViewById(R.id.calc_edit_text)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work the click posted to the main looper before the results and isShowing are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, host.results.size());
        DialogHost.Result result = host.results.get(0);
        assertEquals("DlgOpenPrice", result.tag);
        assertEquals(DialogInterface.BUTTON_POSITIVE, result.which);
        // The amounts are compared with compareTo, so the check does not depend on how many
        // decimals the returned string carries.
        assertEquals(0, MoneyFactory.fromString("7.50").compareTo(
                MoneyFactory.fromString(result.data.getString(CalculatorDialog.TAG_MONEY_VALUE))));
        assertFalse(result.data.getBoolean(CalculatorDialog.TAG_VALUE_IS_PERCENT));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void calculatorCancelReturnsZero() {
        // No maximum and no fraction digits are set, and the message is empty.
        Dialog dialog = show(new CalculatorDialog.Builder("Guests", "").buildDialog(), "DlgNumberOfGuests");
        tap(dialog, R.id.calc_key_4);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        DialogHost.Result result = host.results.get(0);
        assertEquals(DialogInterface.BUTTON_NEGATIVE, result.which);
        // Cancel hands back zero rather than the typed 4, still as BUTTON_NEGATIVE under the
        // dialog's tag.
        assertEquals(0, MoneyFactory.fromString(result.data.getString(CalculatorDialog.TAG_MONEY_VALUE)).compareTo(MoneyFactory.fromString("0")));
    }

    @Test
    public void genericSelectReturnsThePickedItem() {
        Dialog dialog = show(new GenericSelectDialog.Builder<>(new ArrayList<>(Arrays.asList("Table 1", "Table 2"))).build(),
                "DlgSelAreaFromList");
        ListView list = (ListView) dialog.findViewById(R.id.items_list);
        // Position 1 is "Table 2". A single item click hands the choice back as BUTTON_POSITIVE
        // with the item under TAG_SELECTED_ITEM.
        list.performItemClick(null, 1, 1);

        DialogHost.Result result = host.results.get(0);
        assertEquals("DlgSelAreaFromList", result.tag);
        assertEquals(DialogInterface.BUTTON_POSITIVE, result.which);
        assertEquals("Table 2", result.data.getSerializable(GenericSelectDialog.TAG_SELECTED_ITEM));
    }

    @Test
    public void genericSelectWithoutItemsShowsTheEmptyText() {
        Dialog dialog = show(new GenericSelectDialog.Builder<>(new ArrayList<String>()).build(), "DlgWebLinks");
        assertEquals(host.getString(R.string.dialog_select_generic_empty),
                ((TextView) dialog.findViewById(R.id.empty_view)).getText().toString());
        // With no items the list gets no adapter; only the empty text is shown.
        assertNull(((ListView) dialog.findViewById(R.id.items_list)).getAdapter());
    }

    @Test
    public void genericSelectRxEmitsAnEnabledChoiceOnly() {
        // The first choice passes false as its third argument and is expected to be ignored when
        // clicked. The second uses the two-argument constructor and is expected to be selectable.
        List<GenericDialogChoice<String>> choices = Arrays.asList(
                new GenericDialogChoice<>("Printer 1", "P1", false), new GenericDialogChoice<>("Printer 2", "P2"));
        List<GenericDialogChoice<String>> picked = new ArrayList<>();
        // The subscriber collects each emitted choice into picked. Nothing goes into host.results.
        new GenericSelectRxDialog<>(host, choices).show().subscribe(picked::add);
        shadowOf(Looper.getMainLooper()).idle();
        // This dialog is not shown through the fragment manager, so it is fetched from
        // Robolectric's latest-dialog record.
        AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.items_list);

        // Clicking the first entry emits nothing and leaves the dialog open.
        list.performItemClick(null, 0, 0);
        assertTrue(picked.isEmpty());
        assertTrue(dialog.isShowing());

        // The enabled entry emits once, and the dialog is dismissed.
        list.performItemClick(null, 1, 1);
        assertEquals("P2", picked.get(0).option);
        assertFalse(dialog.isShowing());
    }

    /** A screen fragment with the host's graph, as FragmentView.showDialog sets the target. */
    public static class Screen extends Fragment implements HasObjectGraph {
        @Override
        public ObjectGraph getObjectGraph() {
            // Returns the host activity's graph. getActivity is null until the fragment is added,
            // so this works only after the commit in the test.
            return ((HasObjectGraph) getActivity()).getObjectGraph();
        }
    }

    @Test
    public void notificationsHandBackRemovalsAndActionsUnderTheirTags() {
        Screen screen = new Screen();
        // commitNow attaches the fragment at once, so it is in place before it is set as the
        // dialog's target.
        host.getSupportFragmentManager().beginTransaction().add(screen, "screen").commitNow();
        ServerNotification message = new ServerNotification.Builder().title("Table 4").text("Bill asked")
                .action(new NotificationAction.Builder().title("Open").action("open-4").build()).build();
        NotificationsDialog dlg = NotificationsDialog.newInstance(Arrays.asList(message), null);
        dlg.setTargetFragment(screen, 0);
        Dialog dialog = show(dlg, "NotificationsDialog");
        ListView list = (ListView) dialog.findViewById(R.id.items_list);
        // A ListView creates its rows only during layout. Measuring and laying it out at 400 by
        // 800 makes row 0 exist for getChildAt.
        list.measure(0, 0);
        list.layout(0, 0, 400, 800);
        android.view.View row = list.getChildAt(0);
        assertEquals("Table 4", ((TextView) row.findViewById(R.id.notification_title)).getText().toString());

        ((LinearLayout) row.findViewById(R.id.notification_actions)).getChildAt(0).performClick();
        // The action is clicked before remove, so the action result is at index 0 and the removal
        // at index 1.
        row.findViewById(R.id.notification_remove).performClick();

        // Both go through the host, each under its own tag rather than the "NotificationsDialog"
        // tag the dialog was shown with. The removal carries the notification itself as a
        // Serializable.
        assertEquals(2, host.results.size());
        assertEquals("DlgNotificationAction", host.results.get(0).tag);
        assertEquals("open-4", host.results.get(0).data.getString(NotificationsDialog.EXTRA_MESSAGE_ACTION_ID));
        assertEquals("DlgRemoveNotification", host.results.get(1).tag);
        assertEquals(DialogInterface.BUTTON_POSITIVE, host.results.get(1).which);
        assertEquals(message, host.results.get(1).data.getSerializable(NotificationsDialog.EXTRA_MESSAGE));
    }
}
