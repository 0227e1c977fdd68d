/*
 * Robolectric tests that drive the device search, status check and activation screens through
 * clicks, rotations and the back key, checking views, dialogs and the activities they start. setUp
 * clears the app's singletons and sets the Wi-Fi gateway and own address before any activity is
 * built, so each scan sees the same network. A test that needs a device starts a BoxStandIn, and
 * tearDown stops it. The scan helper waits real time for the scan's threads and then runs the main
 * looper, and row finds a host's row by binding the list's adapter.
 */
package vd.samsung.colorexportled;

import android.app.Activity;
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vd.samsung.colorexportled.AppFlow.text;

/** Search devices, status check and activate, with back and rotation. */
@RunWith(RobolectricTestRunner.class)
public class SearchStatusActivateTest {
    /**
     * BOX is the host the box answers at; GATEWAY and OWN are handed to AppStart.wifi and must
     * never show in the scan list.
     */
    private static final String BOX = "127.0.7.1";
    private static final String GATEWAY = "127.0.7.254";
    private static final String OWN = "127.0.7.100";
    /**
     * Stays null in tests that start no box, which is why tearDown checks it.
     */
    private BoxStandIn box;

    @Before
    public void setUp() throws Exception {
        AppFlow.resetSingletons();
        // Must run before an activity is built, since the scan takes these addresses when it
        // starts.
        AppStart.wifi(GATEWAY, OWN);
    }

    @After
    public void tearDown() {
        if (box != null) box.stop();
    }

    /**
     * Search devices: Manual, scan (the list shows as hosts answer), Search scans afresh (each host once, Add off),
     * Cancel, tick the box, rotate, PIN (kept on rotation), Add connects and opens connection setup.
     */
    @Test
    public void searchFindsTheBoxAndAddOpensConnectionSetup() throws Exception {
        box = BoxStandIn.start(AppFlow.box(7));
        // Only create runs here, so the first asserts see the screen before start and before the
        // looper delivers any scan answer.
        ActivityController<SearchDeviceActivity> c = Robolectric.buildActivity(SearchDeviceActivity.class).create();
        SearchDeviceActivity s = c.get();
        // before the main looper runs the scan's answers, which show the list as they come
        assertEquals(View.VISIBLE, s.findViewById(R.id.search_no_list).getVisibility());
        assertFalse(s.findViewById(R.id.search_btn_add).isEnabled());
        // Runs the rest of the lifecycle, so clicks act as on a shown, focused screen.
        c.start().postCreate(null).resume().visible().topActivityResumed(true);

        s.findViewById(R.id.search_btn_manual).performClick();
        // Manual only starts manual input; the search screen stays and is used below.
        assertEquals(ManualInputActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

        ListView list = scan(s);
        // Ticking BOX before Search shows that a fresh scan drops the tick, since Add is off again
        // just after.
        row(list, BOX).findViewById(R.id.devices_check_layout).performClick();
        s.findViewById(R.id.search_btn_search).performClick();
        assertFalse(s.findViewById(R.id.search_btn_add).isEnabled());
        // The same pattern as scan: real time for the new answers, then the looper posts them to
        // the list.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        // Counting BOX's rows, rather than just finding one, proves that the rescan lists each
        // host once instead of appending to the earlier results.
        int listed = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (BOX.equals(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.devices_sBox_ip)).getText().toString())) listed++;
        }
        assertEquals(1, listed);
        // Cancel hides the loading view and shows search_no_list again. The adapter keeps its
        // rows, as the next tick on list shows.
        s.findViewById(R.id.search_btn_cancel).performClick();
        assertEquals(View.GONE, s.findViewById(R.id.search_no_list_loading).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.search_no_list).getVisibility());

        row(list, BOX).findViewById(R.id.devices_check_layout).performClick();
        assertTrue(s.findViewById(R.id.search_btn_add).isEnabled());

        // configurationChange keeps s as the same object, and the test looks views up again
        // afterwards. The port guide message is absent after the change, so null shows that the
        // landscape layout is in use.
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        assertNull(s.findViewById(R.id.search_devices_port_guide_msg));
        list = s.findViewById(R.id.devices_listView);
        // The tick survives the rotation.
        assertTrue(((CheckBox) row(list, BOX).findViewById(R.id.devices_check_btn)).isChecked());

        s.findViewById(R.id.search_btn_pin).performClick();
        // While the PIN dialog is open, the title switches to the connection title; OK switches it
        // back.
        assertEquals(s.getString(R.string.search_connection_L), text(s, R.id.tv_title));
        Dialog pin = ShadowDialog.getLatestDialog();
        // Starting from zeros, one plus click on the first digit and one on the fourth give 1001.
        pin.findViewById(R.id.popup_btn1_plus).performClick();
        pin.findViewById(R.id.popup_btn4_plus).performClick();
        pin.findViewById(R.id.pin_popup_btn_ok).performClick();
        assertEquals("1001", text(s, R.id.search_btn_pin));
        assertEquals(s.getString(R.string.search_devices_L), text(s, R.id.tv_title));
        RuntimeEnvironment.setQualifiers("+port");
        c.configurationChange();
        // The entered PIN also survives the turn back to portrait.
        assertEquals("1001", text(s, R.id.search_btn_pin));

        // Add connects to BOX over the network, so the next activity is polled for up to 15 s
        // instead of being read at once.
        s.findViewById(R.id.search_btn_add).performClick();
        Intent next = AppStart.waitForNextActivity(s, 15000);
        assertNotNull("connection setup did not open", next);
        ConnectionActivity setup = AppFlow.open(ConnectionActivity.class, next);
        assertEquals("StandInBox", text(setup, R.id.device_connect_sBox_name));
        assertEquals(BOX, text(setup, R.id.device_connect_sBox_ip));
        // The PIN entered on the search screen is carried into connection setup, along with the
        // box's name and address.
        assertEquals("1001", text(setup, R.id.text_device_pin));
        // The box as set up by AppFlow.box(7) yields two group rows.
        assertEquals(2, ((ListView) setup.findViewById(R.id.sbox_group_list)).getAdapter().getCount());
    }

    /**
     * Rules: the scan leaves out the gateway and the phone's own address; one row ticked at a time; Add stays off
     * over a rotation with none ticked; without a PIN entered, Add sends an empty PIN.
     */
    @Test
    public void scanSkipsGatewayAndOwnAddressAndListKeepsOneTick() throws Exception {
        // setup runs the whole lifecycle at once; no BoxStandIn is started in this test.
        ActivityController<SearchDeviceActivity> c = Robolectric.buildActivity(SearchDeviceActivity.class).setup();
        SearchDeviceActivity s = c.get();
        ListView list = scan(s);
        // The gateway and the phone's own address are left out of the scan, even though they share
        // the 127.0.7 network.
        assertNull(row(list, GATEWAY));
        assertNull(row(list, OWN));
        View add = s.findViewById(R.id.search_btn_add);

        // Either the check box or its row layout ticks a row. Ticking .3 then clears .2, so at
        // most one row is ticked.
        row(list, "127.0.7.2").findViewById(R.id.devices_check_btn).performClick();
        row(list, "127.0.7.3").findViewById(R.id.devices_check_layout).performClick();
        assertFalse(((CheckBox) row(list, "127.0.7.2").findViewById(R.id.devices_check_btn)).isChecked());
        assertTrue(((CheckBox) row(list, "127.0.7.3").findViewById(R.id.devices_check_btn)).isChecked());
        assertTrue(add.isEnabled());
        // Clicking the ticked row again clears it, leaving no row ticked and Add off.
        row(list, "127.0.7.3").findViewById(R.id.devices_check_layout).performClick();
        assertFalse(add.isEnabled());

        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        // Add is looked up again after the rotation and stays off, because no row is ticked.
        add = s.findViewById(R.id.search_btn_add);
        assertFalse(add.isEnabled());
        // Ticking .3 in the list looked up anew lets the Add click go ahead with no PIN entered.
        row(s.findViewById(R.id.devices_listView), "127.0.7.3").findViewById(R.id.devices_check_layout).performClick();
        add.performClick();
        // The PIN stored on the original Sbox is the empty string, not null.
        assertEquals("", DataManager.getInstance().getOriSBOX().getPIN());
        // No BoxStandIn runs here, so the test ends once a dialog appears, waiting at most 15 s.
        AppFlow.await("error popup", () -> ShadowDialog.getLatestDialog() != null, 15000);
    }

    /** Status check: Check asks first (CANCEL keeps it), OK shows the checked state, which survives rotation; Done; Recheck; Skip. */
    @Test
    public void statusCheckConfirmRecheckAndSkip() {
        ActivityController<StatusCheckActivity> c = Robolectric.buildActivity(StatusCheckActivity.class).setup();
        StatusCheckActivity a = c.get();
        assertEquals(a.getString(R.string.status_check), text(a, R.id.tv_title));
        // Check asks before it acts; CANCEL leaves the title unchanged.
        a.findViewById(R.id.statuscheck_bt_check).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Check status!!!!!!!!!!", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(a.getString(R.string.status_check), text(a, R.id.tv_title));

        a.findViewById(R.id.statuscheck_bt_check).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The rotation comes after OK, so every assert below checks that the completed state is
        // kept: complete title and message shown, Check hidden, Recheck shown.
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        assertNull(a.findViewById(R.id.status_port_guide_msg));
        assertEquals(a.getString(R.string.status_check_complete), text(a, R.id.tv_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.status_complete_msg).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.statuscheck_bt_check).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.statuscheck_bt_recheck).getVisibility());
        // Done starts the search screen; the test keeps using a afterwards for Recheck and Skip.
        a.findViewById(R.id.statuscheck_bt_done).performClick();
        assertEquals(SearchDeviceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Recheck restores the unchecked state: Check comes back, and Recheck and the complete
        // message are hidden.
        a.findViewById(R.id.statuscheck_bt_recheck).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.statuscheck_bt_check).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.statuscheck_bt_recheck).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.status_complete_msg).getVisibility());

        a.findViewById(R.id.statuscheck_bt_skip).performClick();
        assertEquals(SearchDeviceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Activate: a wrong password shows the error; the typed text survives rotation; the code's password opens manual input. */
    @Test
    public void activateChecksThePassword() {
        ActivityController<ActivateActivity> c = Robolectric.buildActivity(ActivateActivity.class).setup();
        ActivateActivity a = c.get();
        ((EditText) a.findViewById(R.id.activate_input_pw)).setText("1234");
        // The password 1234 is refused: active_err_msg shows and nothing starts.
        a.findViewById(R.id.activate_bt_ok).performClick();
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.active_err_msg), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(a).getNextStartedActivity());

        ((EditText) a.findViewById(R.id.activate_input_pw)).setText("1111");
        // The text is typed before the rotation and read back after it, so the field keeps it
        // across the configuration change; OK then accepts it.
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        assertEquals("1111", text(a, R.id.activate_input_pw));
        a.findViewById(R.id.activate_bt_ok).performClick();
        assertEquals(ManualInputActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** On these screens back asks for confirmation. */
    @Test
    public void backAsksToFinish() {
        // The same back check runs on each of the three screens in turn.
        for (Class<? extends Activity> type : java.util.List.of(SearchDeviceActivity.class, StatusCheckActivity.class, ActivateActivity.class)) {
            Activity a = Robolectric.buildActivity(type).setup().get();
            // Only the key-down event is sent; that alone must bring up the dialog.
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue(type.getSimpleName(), d.isShowing());
            assertEquals("Are you sure you want finish?", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
            // After the dismiss, the next screen's isShowing check fails if that screen shows no
            // dialog of its own, because the latest dialog would then be this closed one.
            d.dismiss();
        }
    }

    /** Lets the first scan answer; the list shows the hosts found with no Search pressed. */
    private static ListView scan(SearchDeviceActivity s) throws InterruptedException {
        // 1.5 s of real time lets the scan's answers arrive off the main thread. Idling the main
        // looper then runs the updates they posted, after which the list is visible with BOX in
        // it.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, s.findViewById(R.id.search_list).getVisibility());
        ListView list = s.findViewById(R.id.devices_listView);
        assertNotNull("the box is not listed", row(list, BOX));
        return list;
    }

    /** The list row showing ip, bound by the app's own adapter (one recycled row view), or null. */
    private static View row(ListView list, String ip) {
        // One row view is rebound for each position, so the view returned is the one bound to the
        // match. Every call starts from a fresh view, and an empty or unmatched list gives null.
        View r = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            r = list.getAdapter().getView(i, r, list);
            if (ip.equals(((TextView) r.findViewById(R.id.devices_sBox_ip)).getText().toString())) return r;
        }
        return null;
    }

}
