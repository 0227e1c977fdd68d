/*
 * Drives the screens after a calibration (CompleteActivity, ManualCalibrationActivity,
 * AllDoneActivity) under Robolectric against a BoxStandIn on the 127.0.6.x block, and checks both
 * what the screens show and the gains, pattern level and frames the box records. Every test begins
 * with calibrated(type), which connects, seeds gains on the box, snapshots the original gains into
 * DataManager, sends the calibrated gains and capture bitmaps, then hands back the intent for the
 * complete screen. The helpers press, pick and type drive the screens as a user would. sent and
 * next wait on the app's background work and on the activity it starts. The app ending is seen
 * through the "app.exit" system property, which setUp clears before each test.
 */
package vd.samsung.colorexportled;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import standin.AppStart;
import standin.BoxStandIn;
import vd.samsung.colorexportled.control.Cabinet;
import vd.samsung.colorexportled.control.DataManager;
import vd.samsung.colorexportled.control.Module;
import vd.samsung.colorexportled.control.Sbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static vd.samsung.colorexportled.AppFlow.touch;
import static vd.samsung.colorexportled.AppFlow.cell;
import static vd.samsung.colorexportled.AppFlow.text;

/**
 * The complete screen, manual calibration and all done, after a calibration
 * against the box stand-in (channels 0 and 1, 2x2 cabinets of 2x4 modules). The calibration's
 * result is set through the app's own methods: the target is module 1 of channel 0's cabinet 2
 * (module type) or that whole cabinet (cabinet type), calibrated from red 15000 to 14000. Before
 * it, the box holds red 12345 on channel 1's cabinet 3, module 5, which no calibration read.
 */
@RunWith(ExitRecordingRunner.class)
public class AfterCalibrationTest {
    /**
     * Started fresh in every setUp. The tests read module gains from it as (channel, cabinet ID,
     * module, colour), with colour 0 red, 1 green and 2 blue, and also its pattern level and the
     * list of frames it received.
     */
    private BoxStandIn box;
    /**
     * Assigned only inside calibrated, so any test that reads it must call calibrated first;
     * allDone does this even though it opens no complete screen.
     */
    private DataManager dm;

    @Before
    public void setUp() throws Exception {
        // The app's singletons would otherwise carry the previous test's connection and gains into
        // this one.
        AppFlow.resetSingletons();
        // Without this, an exit recorded by an earlier test would satisfy this test's "app ended"
        // waits at once.
        System.clearProperty("app.exit");
        box = BoxStandIn.start(AppFlow.box(6));
    }

    @After
    public void tearDown() {
        box.stop();
    }

    /** Connects, leaves what a calibration of this type leaves, and gives CalibrationActivity's intent. */
    private Intent calibrated(int type) throws Exception {
        // Goes through the manual-input screen, so DataManager ends up holding the Sbox for this
        // box.
        AppFlow.connect("127.0.6.1");
        dm = DataManager.getInstance();
        Sbox sb = dm.getSBOX();
        // Written to the box directly, before the gain reads below, so the manual screens later
        // show 12345 for this module and Reset All brings it back; the tests treat getType() == 1
        // as success.
        Module unread = new Module(5);
        unread.setRedGain(12345);
        assertEquals(1, sb.getMasterCabinetArray().get(1).get(1).setModuleGain(unread).getType());

        // 0 is module type and 1 is cabinet type; the same value picks the send call below and the
        // complete screen's title.
        dm.setCalibrationType(type);
        Cabinet cab = sb.getMasterCabinetArray().get(0).get(0);
        // In module type only the first module is marked, and in cabinet type the whole cabinet; 1
        // is the target mark.
        if (type == 0) cab.getModuleArr().get(0).setTarget(1); else cab.setTarget(1);
        // Level 10 is what completeScreen later expects Retry to send again after the pattern is
        // changed to -1.
        assertEquals(1, sb.setPattern(10).getType());
        // Reads every group's gains back from the box into sb, so the snapshot taken next holds
        // the box's real values, 12345 included.
        for (ArrayList<Cabinet> group : sb.getMasterCabinetArray()) assertEquals(1, sb.getModuleGain(group, false).getType());
        // The snapshot holds the gains from before any change; Reset on the complete screen
        // returns the target to these values, red 15000 rather than 14000.
        dm.setOriSBOX(dm.cloneArray(sb));
        // The red change is 15000 to 14000. Module type changes only the marked module; cabinet
        // type changes all eight modules of the cabinet.
        for (Module m : cab.getModuleArr()) if (type == 1 || m.isTarget() == 1) m.setRedGain(14000);
        // The send call must match the calibration type: module gains for type 0, cabinet gains
        // for type 1.
        for (ArrayList<Cabinet> group : sb.getMasterCabinetArray())
            assertEquals(1, (type == 0 ? sb.sendColorGainModule(group) : sb.sendColorGainCabinet(group)).getType());
        // Both captures are set so the complete screen's before and after ImageViews get
        // BitmapDrawables.
        dm.setBeforeCapture(Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        dm.setAfterCapture(Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        // Confirms the send reached the box: channel 0, cabinet 2, module 1, red.
        assertEquals(14000, box.moduleGain(0, 2, 1, 0));
        return new Intent(RuntimeEnvironment.getApplication(), CompleteActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
    }


    /** Waits for the progress dialog of the last action to close. */
    private static void sent() throws InterruptedException {
        // Relies on the press before it having shown a progress dialog, the latest one. The wait
        // ends as soon as that dialog stops showing, or it fails after 5 s.
        AppFlow.await("sending ended", () -> !ShadowDialog.getLatestDialog().isShowing(), 5000);
    }

    /**
     * Returns the started intent so callers can open the activity with AppFlow.open; it fails if
     * nothing starts within 15 s or the wrong class starts.
     */
    private static Intent next(Activity a, Class<?> expected) throws InterruptedException {
        Intent i = AppStart.waitForNextActivity(a, 15000);
        assertNotNull(expected.getSimpleName() + " did not open", i);
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Presses a button as a user can: only while it is enabled. */
    private static void press(Activity a, int id) {
        // Naming the resource entry in the message shows which button was disabled. The check
        // comes before the click, because the click handler would run even on a disabled view.
        assertTrue(a.getResources().getResourceEntryName(id) + " disabled", a.findViewById(id).isEnabled());
        a.findViewById(id).performClick();
        // Runs the work the click posts, such as dialogs and activity starts, before the test goes
        // on.
        ShadowLooper.idleMainLooper();
    }

    /** Picks a cabinet (table row, column) and, in module mode, a module (module row, column). */
    private static void pick(Activity a, int row, int col, int mRow, int mCol) {
        touch(cell(a, R.id.tl_manualCabinet, row, col));
        // A negative module row skips the module table; cabinet mode passes -1 because that screen
        // has no module pick.
        if (mRow >= 0) touch(cell(a, R.id.tl_manualModule, mRow, mCol));
    }


    private static void type(Activity a, int id, String value) {
        EditText e = a.findViewById(id);
        // The field is tapped first, as a user would. Its text is checked right after setText,
        // because the screen limits it on change: "20000" becomes "16383" and "" becomes "0".
        touch(e);
        e.setText(value);
    }

    /** Gain frames (D0 .. 92 set) the masters received from index `from` on. */
    private int setFrames(int from) {
        int n = 0;
        // A copy of the box's frame list, so counting is not disturbed by frames that arrive
        // during the loop.
        ArrayList<BoxStandIn.Frame> f = new ArrayList<>(box.frames());
        for (BoxStandIn.Frame x : f.subList(from, f.size()))
            if ((x.data()[1] & 0xFF) == 0xD0 && (x.data()[4] & 0xFF) == 0x92 && x.data()[3] == 9) n++;
        return n;
    }

    private ManualCalibrationActivity openManual(CompleteActivity c) throws Exception {
        press(c, R.id.btn_manual);
        // Pressing Manual makes the app read the box first; next waits up to 15 s for the manual
        // screen to start.
        return AppFlow.open(ManualCalibrationActivity.class, next(c, ManualCalibrationActivity.class));
    }

    /** Complete screen: title, pictures; Retry, Reset, Manual and Done. */
    @Test
    public void completeScreen() throws Exception {
        // Module type, so the title below reads "Module".
        CompleteActivity c = AppFlow.open(CompleteActivity.class, calibrated(0));
        assertEquals("Module Calibration Complete", text(c, R.id.tv_title));
        assertTrue(((ImageView) c.findViewById(R.id.afterCompleteImage)).getDrawable() instanceof BitmapDrawable);

        // Moves the pattern away from 10, so the check after Retry shows that Retry itself sent
        // level 10.
        dm.getSBOX().setPattern(-1);
        press(c, R.id.btn_retry);
        assertEquals(10, box.patternLevel());
        next(c, CalibrationActivity.class);
        // Retry sends the wizard back with DataManager's current step at 2.
        assertEquals(2, dm.getCurrentStep());

        // The same complete screen is pressed again after each start; the test checks only which
        // activity each button starts and what the box receives.
        press(c, R.id.btn_reset);
        next(c, AllDoneActivity.class);
        assertEquals(15000, box.moduleGain(0, 2, 1, 0));

        int from = box.frames().size();
        press(c, R.id.btn_manual);
        next(c, ManualCalibrationActivity.class);
        // Exactly 2 × 4 × 8 − 1 = 63 frames between pressing Manual and the screen opening; a
        // request more or less fails the test.
        assertEquals(2 * 4 * 8 - 1, box.frames().size() - from);
        // The read on Manual brought the seeded 12345 into DataManager, at index 4, module 5.
        assertEquals(12345, dm.getSBOX().getMasterCabinetArray().get(1).get(1).getModuleArr().get(4).getRedGain());

        press(c, R.id.btn_done);
        next(c, AllDoneActivity.class);
    }

    /** Manual calibration: pick a module, + on red and Test, a typed value and Test, Apply; Cancel. */
    @Test
    public void manualCalibration() throws Exception {
        CompleteActivity c = AppFlow.open(CompleteActivity.class, calibrated(0));
        ManualCalibrationActivity m = openManual(c);
        assertEquals("Manual Module Calibration", text(m, R.id.tv_title));
        // Selects the module that calibrated seeded with red 12345: channel 1, cabinet 3, module 5
        // on the box.
        pick(m, 2, 1, 2, 0);
        assertEquals("12345", text(m, R.id.etRGain));
        // 12345 + 1 = 12346 is held on screen only until Test sends it.
        press(m, R.id.btn_plus_r);
        press(m, R.id.btn_test);
        sent();
        assertEquals(12346, box.moduleGain(1, 3, 5, 0));

        // A typed value is sent the same way as a stepped one.
        type(m, R.id.etGGain, "15500");
        press(m, R.id.btn_test);
        sent();
        assertEquals(15500, box.moduleGain(1, 3, 5, 1));

        // Apply stores the green 15500 into DataManager's Sbox and returns to the complete screen.
        press(m, R.id.btn_apply);
        next(m, CompleteActivity.class);
        assertEquals(15500, dm.getSBOX().getMasterCabinetArray().get(1).get(1).getModuleArr().get(4).getGreenGain());

        m = openManual(c);
        // Cancel with nothing changed must send no frame at all.
        int from = box.frames().size();
        press(m, R.id.btn_cancel);
        next(m, CompleteActivity.class);
        assertEquals(from, box.frames().size());
    }

    /** Rules of manual calibration: gain limits, what is sent, back to the original gains. */
    @Test
    public void manualGainRules() throws Exception {
        ManualCalibrationActivity m = openManual(AppFlow.open(CompleteActivity.class, calibrated(0)));
        pick(m, 2, 1, 2, 0);
        // performClick is used here without press's enabled check: at 0 minus leaves 0, and at
        // 16383 plus leaves 16383.
        type(m, R.id.etRGain, "0");
        m.findViewById(R.id.btn_minus_r).performClick();
        assertEquals("0", text(m, R.id.etRGain));
        type(m, R.id.etRGain, "16383");
        m.findViewById(R.id.btn_plus_r).performClick();
        assertEquals("16383", text(m, R.id.etRGain));
        type(m, R.id.etRGain, "20000");
        assertEquals("16383", text(m, R.id.etRGain));
        type(m, R.id.etRGain, "");
        assertEquals("0", text(m, R.id.etRGain));

        // only the changed module is sent: one frame per colour
        int from = box.frames().size();
        // Only module 5 differs from the stored gains, so 3 frames are sent, and its red goes out
        // as 0.
        press(m, R.id.btn_test);
        sent();
        assertEquals(0, box.moduleGain(1, 3, 5, 0));
        assertEquals(3, setFrames(from));

        // Channel 0, cabinet 2, module 1, the calibrated target with red 14000 and blue 15000;
        // plus makes blue 15001.
        pick(m, 0, 0, 0, 0);
        press(m, R.id.btn_plus_b);
        from = box.frames().size();
        press(m, R.id.btn_test);
        sent();
        assertEquals(15001, box.moduleGain(0, 2, 1, 2));
        // Module 5 still differs too, so both changed modules are sent: 2 × 3 = 6 frames.
        assertEquals(6, setFrames(from));

        // Reset applies only to the selected module and returns it to the gains held when the
        // screen opened. Blue goes back to 15000 and red stays at the calibrated 14000, while
        // module 5 keeps its 0. The wait also needs the button to turn disabled again.
        press(m, R.id.btn_reset);
        AppFlow.await("reset sent", () -> box.moduleGain(0, 2, 1, 2) == 15000 && !m.findViewById(R.id.btn_reset).isEnabled(), 5000);
        assertEquals(14000, box.moduleGain(0, 2, 1, 0));
        assertEquals("15000", text(m, R.id.etBGain));
        assertEquals(0, box.moduleGain(1, 3, 5, 0));

        from = box.frames().size();
        press(m, R.id.btn_resetAll);
        sent();
        // Reset All sends every module of both channels: 3 colours × 2 × 4 × 8 modules = 192
        // frames, bringing module 5 back to 12345.
        assertEquals(3 * 2 * 4 * 8, setFrames(from));
        assertEquals(12345, box.moduleGain(1, 3, 5, 0));
        // With nothing differing from the stored gains, Apply turns disabled.
        assertFalse(m.findViewById(R.id.btn_apply).isEnabled());

        // Cancel after a change puts the stored gains back
        pick(m, 2, 1, 2, 0);
        press(m, R.id.btn_plus_g);
        press(m, R.id.btn_test);
        sent();
        assertEquals(15001, box.moduleGain(1, 3, 5, 1));
        press(m, R.id.btn_cancel);
        next(m, CompleteActivity.class);
        // Cancel sends back the stored green 15000 in place of the tested 15001.
        assertEquals(15000, box.moduleGain(1, 3, 5, 1));
    }

    /** Cabinet type: a changed cabinet is sent whole, Reset on complete sends the target cabinet. */
    @Test
    public void cabinetTypeSendsChangedCabinets() throws Exception {
        // Cabinet type, with every module of channel 0's cabinet 2 at red 14000.
        CompleteActivity c = AppFlow.open(CompleteActivity.class, calibrated(1));
        assertEquals("Cabinet Calibration Complete", text(c, R.id.tv_title));
        ManualCalibrationActivity m = openManual(c);
        assertEquals("Manual Cabinet Calibration", text(m, R.id.tv_title));
        // No module pick in cabinet mode. This cell is channel 0's cabinet 5, whose eight modules
        // each drop from 15000 to 14999.
        pick(m, 1, 1, -1, -1);
        press(m, R.id.btn_minus_r);
        int from = box.frames().size();
        press(m, R.id.btn_test);
        sent();
        assertEquals(14999, box.moduleGain(0, 5, 8, 0));
        // The whole cabinet is sent: 3 colours × 8 modules = 24 frames.
        assertEquals(3 * 8, setFrames(from));
        press(m, R.id.btn_apply);
        next(m, CompleteActivity.class);

        from = box.frames().size();
        press(c, R.id.btn_reset);
        next(c, AllDoneActivity.class);
        assertEquals(15000, box.moduleGain(0, 2, 8, 0));
        assertEquals(15000, box.moduleGain(0, 5, 8, 0));
        // Reset sends both the target cabinet 2 and the applied cabinet 5 back to 15000: 3 × 8 × 2
        // = 48 frames.
        assertEquals(3 * 8 * 2, setFrames(from));
    }

    /** All done: More opens connection setup; Done turns the pattern off, closes the sockets, ends the app. */
    @Test
    public void allDone() throws Exception {
        // Only connects and seeds, so dm is set; the complete screen is never opened.
        calibrated(0);
        AllDoneActivity a = AppFlow.open(AllDoneActivity.class, new Intent());
        press(a, R.id.btn_more);
        ConnectionActivity setup = AppFlow.open(ConnectionActivity.class, next(a, ConnectionActivity.class));
        // Connection setup opens with the address last connected to.
        assertEquals("127.0.6.1", text(setup, R.id.device_connect_sBox_ip));

        press(a, R.id.btn_done);
        // Done ends the app by setting "app.exit" to "0", and turns the box's pattern to 0xFF.
        AppFlow.await("app ended", () -> "0".equals(System.getProperty("app.exit")), 5000);
        assertEquals(0xFF, box.patternLevel());
        assertTrue(a.isFinishing());
        int frames = box.frames().size();
        // Once the sockets are closed, a gain read gives type 0 instead of the 1 seen on success,
        // and the next line checks that no frame reached the box.
        assertEquals(0, dm.getSBOX().getMasterCabinetArray().get(0).get(0).getCabinetColorGain().getType());
        assertEquals(frames, box.frames().size());
    }

    /** Back on these screens asks first; Cancel stays, OK ends the app as Done does. */
    @Test
    public void backKeyConfirms() throws Exception {
        CompleteActivity c = AppFlow.open(CompleteActivity.class, calibrated(0));
        // openManual(c) runs while the array is built, so all three screens exist before the loop
        // starts.
        for (Activity a : new Activity[] {c, openManual(c), AppFlow.open(AllDoneActivity.class, new Intent())}) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue(d.isShowing());
            ((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Runs the dialog's close before its state is checked.
            ShadowLooper.idleMainLooper();
            // Cancel must both close the dialog and leave the screen open.
            assertFalse(d.isShowing() || a.isFinishing());
        }
        // OK on the complete screen takes the same path as Done: exit recorded, pattern at 0xFF.
        c.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.await("app ended", () -> "0".equals(System.getProperty("app.exit")), 5000);
        assertEquals(0xFF, box.patternLevel());
    }

    private static <T extends Activity> T rotate(ActivityController<T> ac, String qualifier) {
        // The qualifier switches orientation, so the matching layout resources are chosen.
        RuntimeEnvironment.setQualifiers(qualifier);
        // The controller is given a copy of the current configuration so the activity reacts to
        // the new qualifiers. The return value is whatever instance the controller holds
        // afterwards.
        ac.configurationChange(new Configuration(ac.get().getResources().getConfiguration()));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return ac.get();
    }

    /** Rotation: the three screens swap layouts in place and keep the title, selection and edits. */
    @Test
    public void rotationKeepsState() throws Exception {
        // Built through a controller, not AppFlow.open, because rotate needs the controller.
        ActivityController<CompleteActivity> cc = Robolectric.buildActivity(CompleteActivity.class, calibrated(0)).setup();
        CompleteActivity c = rotate(cc, "+land");
        assertEquals("Module Calibration Complete", text(c, R.id.tv_title));
        // The landscape layout also shows the before capture.
        assertTrue(((ImageView) c.findViewById(R.id.beforeCompleteImage)).getDrawable() instanceof BitmapDrawable);
        press(c, R.id.btn_manual);
        Intent i = next(c, ManualCalibrationActivity.class);
        ActivityController<ManualCalibrationActivity> mc = Robolectric.buildActivity(ManualCalibrationActivity.class, i).setup();
        ManualCalibrationActivity m = mc.get();
        pick(m, 2, 1, 2, 0);
        press(m, R.id.btn_plus_r);
        // The old view is kept to prove the next rotation inflated a new layout, while the unsent
        // 12346 and the enabled Apply carry over.
        View before = m.findViewById(R.id.etRGain);
        m = rotate(mc, "+port");
        assertTrue(before != m.findViewById(R.id.etRGain));
        assertEquals("12346", text(m, R.id.etRGain));
        assertTrue(m.findViewById(R.id.btn_apply).isEnabled());
        press(m, R.id.btn_test);
        sent();
        // The kept edit is still sent on Test.
        assertEquals(12346, box.moduleGain(1, 3, 5, 0));

        // AllDone needs no intent, and in landscape its top spacer is hidden.
        ActivityController<AllDoneActivity> ac = Robolectric.buildActivity(AllDoneActivity.class).setup();
        AllDoneActivity a = rotate(ac, "+land");
        assertEquals(View.GONE, a.findViewById(R.id.emptyTopArea).getVisibility());
        press(a, R.id.btn_more);
        next(a, ConnectionActivity.class);
    }
}
