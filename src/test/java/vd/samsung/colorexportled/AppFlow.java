/*
 * Static helpers shared by the Robolectric tests: resetting the app's singletons, building
 * BoxStandIn settings, connecting through the manual-input screen, opening activities, tapping
 * views and reading text. The app talks to the box on its own threads, so await is the central
 * wait: it pumps the main looper and sleeps until a condition holds or time runs out. Helpers that
 * lead to another screen return its Intent, and the caller opens it with open.
 */
package vd.samsung.colorexportled;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.AppStart;
import vd.samsung.colorexportled.control.CalibrationProcess;
import vd.samsung.colorexportled.control.CoreDataManager;
import vd.samsung.colorexportled.control.DataManager;
import vd.samsung.colorexportled.control.MCCamera;
import vd.samsung.colorexportled.control.SocketConnectManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Test helper: the app's singletons outlive a test in Robolectric's sandbox, so each test starts clean. */
public final class AppFlow {
    /**
     * Only static helpers; no instances.
     */
    private AppFlow() { }

    /** Drops the app's singletons (field "instance") so the next getInstance builds a new one. */
    public static void resetSingletons() throws Exception {
        // Each listed class must declare a static field named "instance"; otherwise
        // getDeclaredField throws and setUp fails.
        for (Class<?> c : new Class<?>[] {DataManager.class, SocketConnectManager.class, CalibrationProcess.class,
                CoreDataManager.class, MCCamera.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            // A static field, so null is passed as the object.
            f.set(null, null);
        }
    }

    /**
     * Box stand-in settings in a test class's own loopback block 127.0.N.x: the box at .1, the masters
     * of channels 0 and 1 at .11 and .12; then the given key, value pairs.
     */
    public static Properties box(int block, String... settings) {
        Properties p = new Properties();
        p.setProperty("box.address", "127.0." + block + ".1");
        p.setProperty("master.0", "127.0." + block + ".11");
        p.setProperty("master.1", "127.0." + block + ".12");
        // Settings are read in pairs, key then value; for example box(5, "channels.used", "0",
        // "cabinets", "2x1") adds two keys. An odd count throws at the last key.
        for (int i = 0; i < settings.length; i += 2) p.setProperty(settings[i], settings[i + 1]);
        return p;
    }

    /** Types ip on manual input, presses Add and waits for connection setup to be started. */
    public static Intent connect(String ip) throws Exception {
        // setup() takes the screen through create, start and resume, so its views and click
        // handlers are live.
        ManualInputActivity manual = Robolectric.buildActivity(ManualInputActivity.class).setup().get();
        ((EditText) manual.findViewById(R.id.manual_input_ip)).setText(ip);
        manual.findViewById(R.id.manual_input_btn_add).performClick();
        // The app starts connection setup on its own threads after checking the address, hence the
        // wait of up to 15 s.
        Intent next = AppStart.waitForNextActivity(manual, 15000);
        assertNotNull("connection setup did not open", next);
        assertEquals(ConnectionActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        // The activity is returned already resumed.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Runs the main looper while the app's threads work, its clock running on for the app's delayed
     * messages, until done (at most ms).
     */
    public static void await(String what, BooleanSupplier done, long ms) throws InterruptedException {
        // The deadline uses the wall clock, while each round also moves the looper's clock 50 ms,
        // so delayed messages fall due.
        long end = System.currentTimeMillis() + ms;
        boolean ok;   // done is asked once a round: it may take what it looks for (a started activity)
        while (!(ok = done.getAsBoolean()) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // One more idle after the loop runs whatever the last round posted, before the caller goes
        // on.
        ShadowLooper.idleMainLooper();
        assertTrue(what, ok);
    }

    /** Robolectric draws no frames, so the wizard's slide is run to its end as the display would. */
    public static void slideEnds(CalibrationActivity a) {
        Animation in = ((ViewFlipper) a.findViewById(R.id.flipper_container)).getInAnimation();
        // The first call fixes the animation's start at 0, and the call at its duration finishes
        // it, so its end listener runs.
        in.getTransformation(0, new Transformation());
        in.getTransformation(in.getDuration(), new Transformation());
        // Runs what the slide's end posted, such as enabling the page's buttons.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** A tap: touch down and up on the view, then the main looper runs. */
    public static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        // Down and up share the same time and point (1, 1) inside the view, so they read as a tap,
        // not a long press.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The view at (row, col) of a TableLayout. */
    public static View cell(Activity a, int table, int row, int col) {
        // Expects rows of the table to be TableRows; another child type throws ClassCastException.
        return ((TableRow) ((TableLayout) a.findViewById(table)).getChildAt(row)).getChildAt(col);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
