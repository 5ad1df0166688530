package nl.miribex.mpos;

import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import nl.miribex.mpos.controller.SSEController;
import nl.miribex.mpos.data.Settings;
import server.PosServer;
import woyou.aidlservice.jiuiv5.SunmiPrinter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host. Starts the server replacement on a loopback port, points the
 * app's settings at it, launches the launcher activity (Robolectric creates POSApp from the
 * manifest) and saves a screenshot of each screen reached under target/screens/. With -Dpin=NNNN
 * it logs in. -Dserver=winsale starts the Winsale flavour of the server.
 *
 * mvn -o -B test -Dtest=Start -Dpin=1111
 *
 * The static helpers are shared by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private PosServer server;

    @Before
    public void startServer() throws IOException {
        server = startServer(System.getProperty("server", PosServer.FUTUREPOS));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity login = launch(launch);
        waitFor(() -> isShown(login, R.id.login_pin_calculator), 10_000);
        idleFor(1500);
        System.out.println("Screen: " + screenshot(login, "01-login"));

        String pin = System.getProperty("pin", "");
        if (pin.isEmpty()) {
            return;
        }
        enterPin(login, pin);
        Intent next = waitForNextActivity(login, 15_000);
        if (next == null) {
            System.out.println("No next screen. Toast: " + ShadowToast.getTextOfLatestToast());
            System.out.println("Screen: " + screenshot(login, "02-login-result"));
            return;
        }
        Activity main = launch(next);
        idleFor(3000);
        System.out.println("Screen: " + screenshot(main, "02-" + main.getClass().getSimpleName()));
    }

    // ---- helpers shared by the tests -----------------------------------------------------------

    /** Starts the server replacement on a free loopback port and points the app's settings at it. */
    public static PosServer startServer(String type) throws IOException {
        return startServer(type, new File("stubs/server/data.json"));
    }

    public static PosServer startServer(String type, File data) throws IOException {
        PosServer server = new PosServer(0, type, data).start();
        Settings settings = settings();
        settings.setString(Settings.Meta.SERVER_PROTOCOL, "http");
        settings.setString(Settings.Meta.SERVER_HOST, "127.0.0.1");
        settings.setString(Settings.Meta.SERVER_PORT, String.valueOf(server.port()));
        settings.setString(Settings.Meta.SERVER_PATH, PosServer.BASE.replace("/", ""));
        return server;
    }

    /** The app's settings (the Settings keys in the default SharedPreferences). */
    public static Settings settings() {
        return ((POSApp) RuntimeEnvironment.getApplication()).mSettings;
    }

    private static final List<ActivityController<?>> running = new ArrayList<>();

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return track(Robolectric.buildActivity(cls, intent)).setup().get();
    }

    /** Lets the looper steps take the activity through pause, stop and destroy once it finishes. */
    public static <T extends ActivityController<?>> T track(T controller) {
        running.removeIf(c -> c.get().getApplication() != RuntimeEnvironment.getApplication());
        running.add(controller);
        return controller;
    }

    /**
     * Takes the activities still running through pause, stop and destroy, and stops the app's event
     * stream, so that none outlives its test (a stream left open would reconnect to the next test's
     * server on a reused port).
     */
    public static void finishAll() {
        for (ActivityController<?> c : running) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        running.clear();
        POSApp app = (POSApp) RuntimeEnvironment.getApplication();
        ((SSEController) ReflectionHelpers.getField(app.mEventsController, "sseController")).stop();
    }

    /** Runs the main looper for the given time while background threads work. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        for (ActivityController<?> c : new ArrayList<>(running)) {
            if (c.get().isFinishing()) {
                running.remove(c);
                c.pause().stop().destroy();
            }
        }
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Launches the launcher activity (the log-in screen) and waits for its numpad. */
    public static Activity startLogin() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Activity login = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertTrue("numpad shown", waitFor(() -> isShown(login, R.id.login_pin_calculator), 10_000));
        return login;
    }

    /** The first shown text view under v whose text, trimmed, is the given one. */
    public static View find(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString().trim())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = find(((ViewGroup) v).getChildAt(i), text); if (f != null) return f; }
        return null;
    }

    /** The dialog shown last, while it shows. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    public static Intent waitForNextActivity(Activity from, long timeoutMillis) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMillis);
        return next[0];
    }

    public static boolean isShown(Activity a, int id) {
        View v = a.findViewById(id);
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    /** Types the PIN on the numpad (a repeated key is taken after 350 ms) and presses log in. */
    public static void enterPin(Activity login, String pin) {
        for (char c : pin.toCharArray()) {
            int id = login.getResources().getIdentifier("calc_key_" + c, "id", login.getPackageName());
            login.findViewById(R.id.login_pin_calculator).findViewById(id).performClick();
            idleFor(400);
        }
        login.findViewById(R.id.login_button).performClick();
    }

    /** The terminal's own Sunmi printer: its service binds, and the printer is switched on in the settings. */
    public static SunmiPrinter sunmiPrinter() {
        SunmiPrinter printer = new SunmiPrinter();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage("woyou.aidlservice.jiuiv5"),
                new ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.IWoyouService"), printer);
        settings().setBoolean(Settings.Meta.SUNMI_PRINTER_ENABLED, true);
        return printer;
    }

    /** Touches the middle of the view on the activity's window, holding it for the given time (a tap, a long press). */
    public static void touch(Activity activity, View v, long holdMillis) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        View root = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idleFor(holdMillis);
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Draws the activity's window, and the dialog shown over it, into target/screens/NAME.png. */
    public static File screenshot(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = draw(decor, decor.getWidth(), decor.getHeight());
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
            View d = dialog.getWindow().getDecorView();
            Bitmap top = draw(d, Math.min(d.getWidth(), bitmap.getWidth()), Math.min(d.getHeight(), bitmap.getHeight()));
            new Canvas(bitmap).drawBitmap(top, (bitmap.getWidth() - top.getWidth()) / 2f,
                    (bitmap.getHeight() - top.getHeight()) / 2f, null);
        }
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static Bitmap draw(View view, int width, int height) {
        if (width <= 0 || height <= 0) {
            android.util.DisplayMetrics dm = view.getResources().getDisplayMetrics();
            width = dm.widthPixels;
            height = dm.heightPixels;
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, width, view.getMeasuredHeight());
            height = Math.max(1, view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
