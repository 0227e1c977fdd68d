/*
 * Robolectric tests of the UI test mode that the debug_mode view on manual input toggles. With the
 * mode on, Add needs no address and opens connection setup on dummy groups without sending a
 * frame, so the whole wizard and the manual calibration screen run on CameraStandIn alone. The
 * second test shows that turning the mode off restores the path through a BoxStandIn. The toggle
 * helper checks the toast that each click shows, and cabinets reads the cabinet counts of the
 * group rows.
 */
package vd.samsung.colorexportled;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.AppStart;
import standin.BoxStandIn;
import standin.CameraStandIn;
import vd.samsung.colorexportled.control.DataManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vd.samsung.colorexportled.AppFlow.touch;
import static vd.samsung.colorexportled.AppFlow.cell;
import static vd.samsung.colorexportled.AppFlow.text;

/** The UI test mode, toggled on manual input. */
@RunWith(RobolectricTestRunner.class)
public class UITestModeTest {
    private BoxStandIn box;
    /**
     * Kept in a field so stopBox can pause the wizard even when an assert fails midway.
     */
    private ActivityController<CalibrationActivity> wizard;

    @Before
    public void cleanApp() throws Exception {
        AppFlow.resetSingletons();
    }

    @After
    public void stopBox() {
        // Pausing is skipped once the wizard is finishing, and it comes before the box stops.
        if (wizard != null && !wizard.get().isFinishing()) wizard.pause();
        if (box != null) box.stop();
    }

    /** With no box: on, Add opens connection setup on the dummy groups; the wizard's pages; automatic
     *  calibration on the camera's frames, each pass measuring five frames (the bar counts 16-20%
     *  and 66-70%), ends at the complete screen. */
    @Test
    public void runsFromManualInputToCompleteScreen() throws Exception {
        // Installed before any activity is built, so the wizard's camera is ready when it starts.
        CameraStandIn.install(null, null);
        ManualInputActivity manual = Robolectric.buildActivity(ManualInputActivity.class).setup().get();
        toggle(manual, "UI Test Mode On");
        manual.findViewById(R.id.manual_input_btn_add).performClick();
        ConnectionActivity setup = AppFlow.open(ConnectionActivity.class, shadowOf(manual).getNextStartedActivity());
        // Two dummy groups of 16 cabinets each, with no box running.
        assertEquals("16 16", cabinets(setup));
        setup.findViewById(R.id.connection_setup_btn_connect).performClick();
        // The wizard is built from the intent that connect started, so it gets whatever setup put
        // in that intent.
        wizard = Robolectric.buildActivity(CalibrationActivity.class, shadowOf(setup).getNextStartedActivity()).setup();
        CalibrationActivity a = wizard.get();

        a.findViewById(R.id.bt_next).performClick();
        AppFlow.slideEnds(a);
        a.findViewById(R.id.selectMC_tv_initRGB).performClick();
        a.findViewById(R.id.selectMC_tv_RGBCCOn).performClick();
        DataManager.getInstance().getSBOX().getMasterCabinetArray().get(0).get(0).getModuleArr().get(0).setTarget(2);
        a.findViewById(R.id.bt_next).performClick();
        AppFlow.slideEnds(a);
        // Page 3's Next stays disabled for a while; the test waits up to 30 s for it to be
        // enabled.
        AppFlow.await("page 3 ready", () -> a.findViewById(R.id.bt_next).isEnabled(), 30000);

        // Every text the counter takes is recorded in order, because only the final 100% is still
        // on screen at the end.
        List<String> shown = new ArrayList<>();
        ((TextView) a.findViewById(R.id.progressBar_cnt)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        a.findViewById(R.id.bt_next).performClick();
        ShadowLooper.idleMainLooper();
        // Idling the looper shows the dialog whose Next button starts the run.
        ShadowDialog.getLatestDialog().findViewById(R.id.select_coarse_bottom_btn_next).performClick();
        // A one-element array lets the lambda store the intent it found.
        Intent[] next = new Intent[1];
        AppFlow.await("complete screen", () -> (next[0] = shadowOf(a).getNextStartedActivity()) != null, 30000);
        wizard.pause();
        assertEquals(CompleteActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("100%", ((TextView) a.findViewById(R.id.progressBar_cnt)).getText().toString());
        String bar = String.join(" ", shown);
        assertTrue(bar, bar.contains("16% 17% 18% 19% 20%") && bar.contains("66% 67% 68% 69% 70%"));

        // Manual calibration: Reset all drops an edit, and the next edit counts again.
        CompleteActivity complete = AppFlow.open(CompleteActivity.class, next[0]);
        complete.findViewById(R.id.btn_manual).performClick();
        ManualCalibrationActivity m = AppFlow.open(ManualCalibrationActivity.class, shadowOf(complete).getNextStartedActivity());
        // The first cabinet cell and then the first module cell are touched, so the gain edits
        // below have a target.
        touch(cell(m, R.id.tl_manualCabinet, 0, 0));
        touch(cell(m, R.id.tl_manualModule, 0, 0));
        // The red gain before any edit, to compare with the value after Reset all.
        String red = text(m, R.id.etRGain);
        m.findViewById(R.id.btn_plus_r).performClick();
        assertTrue(m.findViewById(R.id.btn_resetAll).isEnabled());
        // Reset all brings red back to its earlier value and turns Apply off. One more plus turns
        // Apply on again, so the reset cleared the pending edit without blocking later ones.
        m.findViewById(R.id.btn_resetAll).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(red, text(m, R.id.etRGain));
        assertFalse(m.findViewById(R.id.btn_apply).isEnabled());
        m.findViewById(R.id.btn_plus_r).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(m.findViewById(R.id.btn_apply).isEnabled());
    }

    /** On: Add opens connection setup on the dummy groups without a frame to the box; off again: Add
     *  needs an address and connects to the box as before. */
    @Test
    public void toggleLeavesBoxPathIntact() throws Exception {
        box = BoxStandIn.start(AppFlow.box(8));

        ManualInputActivity manual = Robolectric.buildActivity(ManualInputActivity.class).setup().get();
        // With no address typed, Add starts off; turning test mode on enables it.
        assertFalse(manual.findViewById(R.id.manual_input_btn_add).isEnabled());
        toggle(manual, "UI Test Mode On");
        assertTrue(manual.findViewById(R.id.manual_input_btn_add).isEnabled());
        manual.findViewById(R.id.manual_input_btn_add).performClick();
        ConnectionActivity setup = AppFlow.open(ConnectionActivity.class, shadowOf(manual).getNextStartedActivity());
        assertEquals("16 16", cabinets(setup));
        // Test mode reached connection setup without sending a single frame to the box.
        assertTrue(box.frames().isEmpty());

        // Manual in connection setup leads back to manual input, where the mode is turned off
        // again.
        setup.findViewById(R.id.connection_setup_btn_manual).performClick();
        ShadowLooper.idleMainLooper();
        Intent back = shadowOf(setup).getNextStartedActivity();
        assertEquals(ManualInputActivity.class.getName(), back.getComponent().getClassName());
        manual = AppFlow.open(ManualInputActivity.class, back);
        toggle(manual, "UI Test Mode Off");
        // With the mode off again, Add goes back to needing an address, and still nothing was
        // sent.
        assertFalse(manual.findViewById(R.id.manual_input_btn_add).isEnabled());
        assertTrue(box.frames().isEmpty());

        ((EditText) manual.findViewById(R.id.manual_input_ip)).setText("127.0.8.1");
        manual.findViewById(R.id.manual_input_btn_add).performClick();
        // This is a real connect, so the next activity is polled for up to 15 s.
        setup = AppFlow.open(ConnectionActivity.class, AppStart.waitForNextActivity(manual, 15000));
        // The box's own groups of 4 and 4 cabinets replace the dummy 16 and 16, and frames now
        // reach it.
        assertEquals("4 4", cabinets(setup));
        assertEquals("StandInBox", ((TextView) setup.findViewById(R.id.device_connect_sBox_name)).getText().toString());
        assertFalse(box.frames().isEmpty());
    }




    private static void toggle(ManualInputActivity manual, String toast) {
        // Idling the looper lets the toast posted by the click show before its text is read; trim
        // ignores spaces around that text.
        manual.findViewById(R.id.debug_mode).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(toast, ShadowToast.getTextOfLatestToast().trim());
    }

    /** The cabinet counts of connection setup's group rows. */
    private static String cabinets(ConnectionActivity setup) {
        // Joins the counts with single spaces, e.g. two rows of 16 give "16 16"; an empty list
        // gives "".
        ListView groups = setup.findViewById(R.id.sbox_group_list);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < groups.getAdapter().getCount(); i++) {
            TextView n = groups.getAdapter().getView(i, null, groups).findViewById(R.id.text_cabinet_num);
            s.append(s.length() > 0 ? " " : "").append(n.getText());
        }
        return s.toString();
    }
}
