package vd.samsung.colorexportled;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import standin.AppStart;
import vd.samsung.colorexportled.control.CalibrationProcess;
import vd.samsung.colorexportled.control.CoreDataManager;
import vd.samsung.colorexportled.control.DataManager;
import vd.samsung.colorexportled.control.MCCamera;
import vd.samsung.colorexportled.control.SocketConnectManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Test helper: the app's singletons outlive a test in Robolectric's sandbox, so each test starts clean. */
public final class AppFlow {
    private AppFlow() { }

    /** Drops the app's singletons (field "instance") so the next getInstance builds a new one. */
    public static void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[] {DataManager.class, SocketConnectManager.class, CalibrationProcess.class,
                CoreDataManager.class, MCCamera.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Types ip on manual input, presses Add and waits for connection setup to be started. */
    public static Intent connect(String ip) throws Exception {
        ManualInputActivity manual = Robolectric.buildActivity(ManualInputActivity.class).setup().get();
        ((EditText) manual.findViewById(R.id.manual_input_ip)).setText(ip);
        manual.findViewById(R.id.manual_input_btn_add).performClick();
        Intent next = AppStart.waitForNextActivity(manual, 15000);
        assertNotNull("connection setup did not open", next);
        assertEquals(ConnectionActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
