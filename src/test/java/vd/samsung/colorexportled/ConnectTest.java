/*
 * Exercises connecting to a box, PIN entry and connection setup through the real activities under
 * Robolectric, with a BoxStandIn started per test and stopped afterwards. Tests either tap
 * ManualInputActivity and wait for the outcome, or let AppFlow.connect make the connection and
 * open ConnectionActivity from its intent. The connection work answers over sockets in real time,
 * so outcomes are awaited with alert and AppStart.waitForNextActivity rather than one idle.
 * Connection state lives in singletons, which the test resets first so that one test's connection
 * or saved settings cannot leak into the next.
 */
package vd.samsung.colorexportled;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


import standin.AppStart;
import standin.BoxStandIn;
import vd.samsung.colorexportled.control.DataManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Connecting to a box, PIN entry and connection setup, with back and rotation on these screens, through the real screens and the box stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private BoxStandIn box;


    @Before
    public void setUp() throws Exception {
        AppFlow.resetSingletons();
    }

    @After
    public void tearDown() {
        if (box != null) box.stop();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The alert the screen shows (error popup or back confirm), waited for up to ms. */
    private static AlertDialog alert(long ms) throws InterruptedException {
        // Polls in real time: it sleeps 100 ms per pass and idles the main looper each pass,
        // because the popup depends on socket replies that idling alone does not wait for. Returns
        // null when ms runs out, which callers turn into a failed assertNotNull.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(100)) {
            ShadowLooper.idleMainLooper();
            Dialog d = ShadowDialog.getLatestDialog();
            // Only a showing alert counts, so an earlier popup that was cancelled is never
            // returned again.
            if (d instanceof AlertDialog && d.isShowing()) return (AlertDialog) d;
        }
        return null;
    }

    private static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Types the PIN into EnterNumberDialog, digit by digit, and presses OK. */
    private static void enterPin(ManualInputActivity manual, String pin) {
        manual.findViewById(R.id.manual_input_btn_pin).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        int[] boxes = {R.id.device_pin_1, R.id.device_pin_2, R.id.device_pin_3, R.id.device_pin_4};
        // One character per box, so the pin needs at least four characters or substring throws.
        for (int i = 0; i < 4; i++) ((EditText) d.findViewById(boxes[i])).setText(pin.substring(i, i + 1));
        d.findViewById(R.id.pin_popup_btn_ok).performClick();
    }

    /**
     * Add disabled while empty; Add connects, connection setup opens and the address is filled in next start;
     * an address typed over it survives rotation.
     */
    @Test
    public void connectsAndSavesTheAddress() throws Exception {
        // Built before any connection has saved an address, so the field is empty and Add is
        // disabled.
        ManualInputActivity empty = Robolectric.buildActivity(ManualInputActivity.class).setup().get();
        assertFalse(empty.findViewById(R.id.manual_input_btn_add).isEnabled());

        box = BoxStandIn.start(AppFlow.box(3));
        // The connection reads four groups of master cabinets, and frames must reach channel 1 as
        // well as channel 0.
        AppFlow.connect("127.0.3.1");
        assertEquals(4, DataManager.getInstance().getSBOX().getMasterCabinetArray().size());
        assertTrue(box.frames().stream().anyMatch(f -> f.device().equals("ch1")));

        ActivityController<ManualInputActivity> controller = Robolectric.buildActivity(ManualInputActivity.class).setup();
        ManualInputActivity next = controller.get();
        // The address saved by the successful connection is filled in on the next start, which
        // also enables Add.
        assertEquals("127.0.3.1", text(next.findViewById(android.R.id.content), R.id.manual_input_ip));
        assertTrue(next.findViewById(R.id.manual_input_btn_add).isEnabled());

        ((EditText) next.findViewById(R.id.manual_input_ip)).setText("127.0.3.2");
        // The typed address, not the saved one, must survive the configuration change.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals("127.0.3.2", text(next.findViewById(android.R.id.content), R.id.manual_input_ip));
    }

    /** A secure box over the IPv6 path connects with the right PIN. */
    @Test
    public void secureBoxOverIPv6() throws Exception {
        box = BoxStandIn.start(AppFlow.box(3, "secure", "true", "pin", "4821"));
        ManualInputActivity manual = Robolectric.buildActivity(ManualInputActivity.class).setup().get();
        ((CheckBox) manual.findViewById(R.id.manual_inpu_chk_IPv6)).setChecked(true);
        ((EditText) manual.findViewById(R.id.manual_input_ip)).setText("::ffff:127.0.3.1");
        enterPin(manual, "4821");
        manual.findViewById(R.id.manual_input_btn_add).performClick();

        Intent next = AppStart.waitForNextActivity(manual, 15000);
        assertNotNull("connection setup did not open", next);
        ConnectionActivity setup = AppFlow.open(ConnectionActivity.class, next);
        View root = setup.findViewById(android.R.id.content);
        assertEquals("4821", text(root, R.id.text_device_pin));
        ListView groups = setup.findViewById(R.id.sbox_group_list);
        assertEquals(2, groups.getCount());
        assertEquals("0000:0000:0000:0000:0000:FFFF:7F00:030C",
                text(groups.getAdapter().getView(1, null, groups), R.id.group_list_ip_address));
    }

    /**
     * Connect error paths: a refused PIN, an address where nothing listens, a master cabinet that does not answer
     * and one that never answers its auto-ID query all end in the error popup; Add again after the third (popup
     * closed by back, box still connected) connects afresh.
     */
    @Test
    public void connectErrorPopups() throws Exception {
        box = BoxStandIn.start(AppFlow.box(3, "secure", "true", "pin", "4821"));
        ManualInputActivity manual = Robolectric.buildActivity(ManualInputActivity.class).setup().get();
        ((EditText) manual.findViewById(R.id.manual_input_ip)).setText("127.0.3.1");
        enterPin(manual, "1111");
        manual.findViewById(R.id.manual_input_btn_add).performClick();
        AlertDialog refused = alert(15000);
        assertNotNull("no error popup for a refused PIN", refused);
        assertTrue(message(refused).contains("Connection Fail"));
        // The positive button restarts ManualInputActivity instead of only closing the popup.
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent back = shadowOf(manual).getNextStartedActivity();
        assertEquals(ManualInputActivity.class.getName(), back.getComponent().getClassName());

        ManualInputActivity again = AppFlow.open(ManualInputActivity.class, back);
        ((EditText) again.findViewById(R.id.manual_input_ip)).setText("127.0.3.99");
        again.findViewById(R.id.manual_input_btn_add).performClick();
        AlertDialog none = alert(15000);
        assertNotNull("no error popup where nothing listens", none);
        assertTrue(message(none).contains("Connection Fail"));

        box.stop();
        box = BoxStandIn.start(AppFlow.box(3, "masters.off", "1"));
        none.cancel();
        ((EditText) again.findViewById(R.id.manual_input_ip)).setText("127.0.3.1");
        again.findViewById(R.id.manual_input_btn_add).performClick();
        AlertDialog master = alert(15000);
        assertNotNull("no error popup where a master does not answer", master);
        master.cancel();
        // A second Add with the box still connected must send afresh. The spinner taken right
        // after the press has to close when the new failure popup shows.
        again.findViewById(R.id.manual_input_btn_add).performClick();
        Dialog spinner = ShadowDialog.getLatestDialog();
        AlertDialog retried = alert(15000);
        assertNotNull("Add again sent nothing", retried);
        assertTrue(message(retried).contains("Connection Fail"));
        assertFalse(spinner.isShowing());

        box.stop();
        box = BoxStandIn.start(AppFlow.box(3, "silent", "D0/C3"));
        ManualInputActivity third = Robolectric.buildActivity(ManualInputActivity.class).setup().get();
        ((EditText) third.findViewById(R.id.manual_input_ip)).setText("127.0.3.1");
        third.findViewById(R.id.manual_input_btn_add).performClick();
        AlertDialog unanswered = alert(20000);
        assertNotNull("no error popup for a master that does not answer", unanswered);
        assertTrue(message(unanswered).contains("MDC CMD Nak"));
    }

    /** PIN entry on manual input: the PIN goes back to the button, Delete puts the label back; rotation keeps it all. */
    @Test
    public void pinDialogAndRotation() throws Exception {
        ActivityController<ManualInputActivity> controller = Robolectric.buildActivity(ManualInputActivity.class).setup();
        ManualInputActivity manual = controller.get();
        manual.findViewById(R.id.manual_input_btn_pin).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // With no PIN stored yet, Delete is hidden.
        assertEquals(View.GONE, d.findViewById(R.id.pin_popup_btn_delete).getVisibility());
        ((EditText) d.findViewById(R.id.device_pin_1)).setText("7");
        // Two plus presses put 2 in the third box; the minus on the fourth box still leaves 0,
        // giving 7020.
        d.findViewById(R.id.popup_btn3_plus).performClick();
        d.findViewById(R.id.popup_btn3_plus).performClick();
        d.findViewById(R.id.popup_btn4_minus).performClick();
        d.findViewById(R.id.pin_popup_btn_ok).performClick();
        assertFalse(d.isShowing());
        // OK closes the popup and writes the PIN onto the PIN button.
        assertEquals("7020", text(manual.getWindow().getDecorView(), R.id.manual_input_btn_pin));

        ((CheckBox) manual.findViewById(R.id.manual_inpu_chk_IPv6)).setChecked(true);
        ((EditText) manual.findViewById(R.id.manual_input_ip)).setText("::ffff:127.0.3.1");
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        View root = manual.getWindow().getDecorView();
        // The landscape layout places the address field and Add under one parent.
        assertEquals(root.findViewById(R.id.manual_input_ip).getParent(), root.findViewById(R.id.manual_input_btn_add).getParent());
        assertEquals("::ffff:127.0.3.1", text(root, R.id.manual_input_ip));
        assertTrue(((CheckBox) root.findViewById(R.id.manual_inpu_chk_IPv6)).isChecked());
        assertEquals("7020", text(root, R.id.manual_input_btn_pin));

        manual.findViewById(R.id.manual_input_btn_pin).performClick();
        d = ShadowDialog.getLatestDialog();
        // Reopening the popup shows the stored digits, with Delete now available.
        assertEquals("2", text(d.getWindow().getDecorView(), R.id.device_pin_3));
        d.findViewById(R.id.pin_popup_btn_delete).performClick();
        // Delete removes the PIN, and the button shows its PIN label again.
        assertEquals("PIN", text(root, R.id.manual_input_btn_pin));
    }

    /** Connection setup: the box, its groups, model and PIN; rotation; back confirm; Manual turns the pattern off. */
    @Test
    public void connectionSetup() throws Exception {
        box = BoxStandIn.start(AppFlow.box(3));
        ActivityController<ConnectionActivity> controller =
                Robolectric.buildActivity(ConnectionActivity.class, AppFlow.connect("127.0.3.1")).setup();
        ConnectionActivity setup = controller.get();
        View root = setup.getWindow().getDecorView();
        assertEquals("StandInBox", text(root, R.id.device_connect_sBox_name));
        assertEquals("127.0.3.1", text(root, R.id.device_connect_sBox_ip));
        assertEquals("UHD cabinets", text(root, R.id.text_model_type));
        // A non-secure box connects without a PIN, so the field is empty.
        assertEquals("", text(root, R.id.text_device_pin));
        ListView groups = setup.findViewById(R.id.sbox_group_list);
        assertEquals(2, groups.getCount());
        for (int i = 0; i < 2; i++) {
            View row = groups.getAdapter().getView(i, null, groups);
            assertEquals("group" + (i + 1), text(row, R.id.group_list_name));
            // Each group row shows its name, the box address followed by the group number, and a
            // cabinet count of 4.
            assertEquals("127.0.3.1" + (i + 1), text(row, R.id.group_list_ip_address));
            assertEquals("4", text(row, R.id.text_cabinet_num));
        }

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        groups = setup.findViewById(R.id.sbox_group_list);
        // The landscape layout puts the group list and the setting check under different parents,
        // while the data stays the same.
        assertNotEquals(groups.getParent(), setup.findViewById(R.id.check_sbox_setting).getParent());
        assertEquals(2, groups.getCount());
        assertEquals("StandInBox", text(setup.getWindow().getDecorView(), R.id.device_connect_sBox_name));

        // Back goes through dispatchKeyEvent here and must raise the same confirmation as the
        // wizard.
        setup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog confirm = alert(1000);
        assertEquals("Are you sure you want finish?", message(confirm));
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(confirm.isShowing());

        // Sets the pattern directly so that the box holds level 10 before Manual is pressed.
        DataManager.getInstance().getSBOX().setPattern(10);
        assertEquals(10, box.patternLevel());
        // Manual sets the box pattern to 0xFF before starting ManualInputActivity.
        setup.findViewById(R.id.connection_setup_btn_manual).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0xFF, box.patternLevel());
        assertEquals(ManualInputActivity.class.getName(),
                shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        // After leaving the screen, a pattern call returns a result of type 2.
        assertEquals(2, DataManager.getInstance().getSBOX().setPattern(10).getType());
    }
}
