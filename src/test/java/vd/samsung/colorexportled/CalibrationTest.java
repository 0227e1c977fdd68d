/*
 * Runs the whole automatic calibration under Robolectric, against a box with one chain of two
 * cabinets and a CameraStandIn that sees a wall described in properties text. It connects, picks
 * the type on wizard page 1, marks the reference and target on page 2, waits for page 3 with the
 * camera open, then starts the run. It waits until either CompleteActivity starts or an
 * ErrorMsgDialog shows, and checks the gains the box ends with. Other tests cover page 3's zoom
 * and full screen, a box going silent mid-run, the camera permission flow, closing an unopened
 * camera, and a stop followed at once by a start.
 */
package vd.samsung.colorexportled;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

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

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import standin.AppStart;
import standin.BoxStandIn;
import standin.CameraStandIn;
import vd.samsung.colorexportled.control.Cabinet;
import vd.samsung.colorexportled.control.CalibrationProcess;
import vd.samsung.colorexportled.control.DataManager;
import vd.samsung.colorexportled.control.MCCamera;
import vd.samsung.colorexportled.dialog.ErrorMsgDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Automatic calibration from wizard page 3 to the complete screen, with the box and camera stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {
    private BoxStandIn box;
    /**
     * Kept in a field so that runEnds and tearDown can pause the page the way Android would.
     */
    private ActivityController<CalibrationActivity> calibration;

    /** A box with one chain of two cabinets (IDs 2 and 3, 2x4 modules each); the camera sees wall. */
    private void start(String wall) throws Exception {
        // Called at the start of each test in place of @Before, so every test builds its own
        // singletons and box.
        AppFlow.resetSingletons();
        // Only channel 0 is used, with 2x1 cabinets: IDs 2 and 3 in one chain.
        box = BoxStandIn.start(AppFlow.box(5, "channels.used", "0", "cabinets", "2x1"));
        // The camera reads the wall from a file, so the text is written to a temporary one. A line
        // such as "0/3/1 = 0.8,1,1" is what makes the tests expect cabinet 3's module 1 on channel
        // 0 to get red 15000 / 0.8.
        File f = File.createTempFile("wall", ".properties");
        f.deleteOnExit();
        try (FileWriter w = new FileWriter(f)) {
            w.write(wall);
        }
        Properties c = new Properties();
        c.setProperty("camera.wall", f.getPath());
        CameraStandIn.install(box, c);
    }

    @After
    public void tearDown() {
        // Pausing before the box stops lets the page release the camera; both guards cover tests
        // that never built these.
        if (calibration != null) calibration.pause();
        if (box != null) box.stop();
    }

    /**
     * Connects, picks the type, marks as the page-2 dialogs do cabinet 2 (or its module 1) as
     * reference and cabinet 3 (or its module 1) as target, and reaches page 3 ready.
     */
    private CalibrationActivity toPage3(boolean cabinet) throws Exception {
        CalibrationActivity a = page3(cabinet);
        // Page 3 counts as ready once Next is enabled, which needs the camera to be open.
        AppFlow.await("page 3 ready", () -> a.findViewById(R.id.bt_next).isEnabled(), 10000);
        return a;
    }

    /** As toPage3, up to page 3 shown. */
    private CalibrationActivity page3(boolean cabinet) throws Exception {
        ConnectionActivity connection = AppFlow.open(ConnectionActivity.class, AppFlow.connect("127.0.5.1"));
        connection.findViewById(R.id.connection_setup_btn_connect).performClick();
        // The connect button leads to the calibration wizard within 5 s.
        calibration = Robolectric.buildActivity(CalibrationActivity.class, AppStart.waitForNextActivity(connection, 5000)).setup();
        CalibrationActivity a = calibration.get();
        // Module type is the default; cabinet type needs its radio button.
        if (cabinet) a.findViewById(R.id.selectcalibrationtype_rb_cabinet).performClick();
        a.findViewById(R.id.bt_next).performClick();
        AppFlow.await("page 2", () -> ((ViewFlipper) a.findViewById(R.id.flipper_container)).getDisplayedChild() == 1, 10000);
        // Without ending the slide, the page's setup after the animation would never run.
        AppFlow.slideEnds(a);
        // Group index 0 is cabinet ID 2 and index 1 is ID 3. Marks are set straight on
        // DataManager's objects: 2 for reference, 1 for target.
        ArrayList<Cabinet> group = DataManager.getInstance().getSBOX().getMasterCabinetArray().get(0);
        if (cabinet) {
            group.get(0).setTarget(2);
            group.get(1).setTarget(1);
        } else {
            group.get(0).getModuleArr().get(0).setTarget(2);
            group.get(1).getModuleArr().get(0).setTarget(1);
        }
        a.findViewById(R.id.bt_next).performClick();
        AppFlow.await("page 3", () -> ((ViewFlipper) a.findViewById(R.id.flipper_container)).getDisplayedChild() == 2, 10000);
        AppFlow.slideEnds(a);
        return a;
    }

    /** Next on page 3, coarse in the dialog: the run starts. */
    private static void startRun(CalibrationActivity a) throws Exception {
        a.findViewById(R.id.bt_next).performClick();
        // Next on page 3 first shows the coarse dialog; the run starts from the dialog's own Next.
        AppFlow.await("coarse dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 2000);
        ShadowDialog.getLatestDialog().findViewById(R.id.select_coarse_bottom_btn_next).performClick();
    }

    /** Waits for the complete screen (returns its intent) or an error dialog (returns null). */
    private Intent runEnds(CalibrationActivity a) throws Exception {
        // The lambda can only set a field or an array slot. getNextStartedActivity takes the
        // intent off the queue, so its one answer is kept here.
        Intent[] next = new Intent[1];
        AppFlow.await("run ended", () -> (next[0] = shadowOf(a).getNextStartedActivity()) != null
                || ShadowDialog.getLatestDialog() instanceof ErrorMsgDialog, 60000);
        // Pausing here lets tearDown's later pause find the page already paused only on this path.
        if (next[0] != null) calibration.pause();  // Android pauses the page as the complete screen opens
        return next[0];
    }

    @Test
    public void moduleCalibrationRaisesTheDimModulesRed() throws Exception {
        start("0/3/1 = 0.8,1,1\n");
        CalibrationActivity a = toPage3(false);
        TextView zoom = a.findViewById(R.id.calibration_tv_zoom_value);
        // Eight presses read 2.5; twenty presses down, more than were made up, leave 1.0, so the
        // zoom has a lower bound.
        for (int i = 0; i < 8; i++) a.findViewById(R.id.calibration_btn_plus).performClick();
        assertEquals("2.5", zoom.getText().toString());
        for (int i = 0; i < 20; i++) a.findViewById(R.id.calibration_btn_minus).performClick();
        assertEquals("1.0", zoom.getText().toString());
        View frame = a.findViewById(R.id.ll_port_calibration);
        // The frame's side positions are saved to compare once full screen is turned off.
        int left = frame.getLeft(), right = frame.getRight();
        a.findViewById(R.id.calibration_tv_fullscreen).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, a.findViewById(R.id.layout_mainTitle).getVisibility());
        // In full screen the title is hidden and the frame reaches the left edge.
        assertEquals(0, frame.getLeft());
        a.findViewById(R.id.calibration_tv_fullscreen).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_mainTitle).getVisibility());
        assertEquals(left + " " + right, frame.getLeft() + " " + frame.getRight());   // its side margins back

        startRun(a);
        Intent complete = runEnds(a);
        assertNotNull("no complete screen", complete);
        assertEquals(CompleteActivity.class.getName(), complete.getComponent().getClassName());
        // The progress counter ends at 100% on a completed run.
        assertEquals("100%", ((TextView) a.findViewById(R.id.progressBar_cnt)).getText().toString());
        assertEquals(16383, box.moduleGain(0, 3, 1, 0));  // 15000 / 0.8, within the gain bound
        assertEquals(15000, box.moduleGain(0, 3, 1, 1));
        assertEquals(15000, box.moduleGain(0, 3, 1, 2));
        for (int id = 2; id <= 3; id++) {
            // Every other module stays at 15000; the loop skips only module 1 of cabinet 3.
            for (int m = id == 3 ? 2 : 1; m <= 8; m++) assertEquals(15000, box.moduleGain(0, id, m, 0));
        }
        CompleteActivity done = AppFlow.open(CompleteActivity.class, complete);
        ShadowLooper.idleMainLooper();
        assertNotNull(((ImageView) done.findViewById(R.id.beforeCompleteImage)).getDrawable());
        assertNotNull(((ImageView) done.findViewById(R.id.afterCompleteImage)).getDrawable());
    }

    @Test
    public void cabinetCalibrationRaisesTheDimCabinetsRed() throws Exception {
        StringBuilder wall = new StringBuilder();
        // All eight modules of cabinet 3 are dimmed to 0.95 in red, so the cabinet's mean drops by
        // the same factor.
        for (int m = 1; m <= 8; m++) wall.append("0/3/").append(m).append(" = 0.95,1,1\n");
        start(wall.toString());
        CalibrationActivity a = toPage3(true);
        startRun(a);
        assertNotNull(runEnds(a));
        for (int m = 1; m <= 8; m++) {
            // 15000 / 0.95 = 15789.5, checked within 3.
            assertEquals(15789, box.moduleGain(0, 3, m, 0), 3);  // 15000 / 0.95
            assertEquals(15000, box.moduleGain(0, 3, m, 1), 3);
            // Reference cabinet 2 keeps its gains exactly.
            assertEquals(15000, box.moduleGain(0, 2, m, 0));
        }
    }

    @Test
    public void boxSilentWhileSendingShowsTheError() throws Exception {
        start("");
        CalibrationActivity a = toPage3(false);
        startRun(a);
        // The box stops only once the process is in STATE_CALIBRATION, so the failure happens
        // while gains are being sent.
        AppFlow.await("calibrating", () -> CalibrationProcess.getInstance().getCurrentState() == CalibrationProcess.State.STATE_CALIBRATION, 30000);
        box.stop();
        // runEnds returns null when the error dialog, not the complete screen, ended the wait.
        assertNull("complete screen without sending", runEnds(a));
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error instanceof ErrorMsgDialog && error.isShowing());
        assertTrue(((TextView) error.findViewById(R.id.error_msg)).getText().toString().startsWith("ERROR"));
    }

    /**
     * Page 3 with the camera not yet allowed: it asks, nothing opens. Allowed (Android pauses and
     * resumes the page around its question): the camera opens and page 3 gets ready.
     */
    @Test
    public void cameraAllowedOnPage3Opens() throws Exception {
        start("");
        // Denied before page 3 is reached, so the page meets the missing permission when it
        // arrives.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        CalibrationActivity a = page3(false);
        // Real time and an idle, then Next must still be disabled: the camera did not open.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertFalse(a.findViewById(R.id.bt_next).isEnabled());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The page checks again on resume, now with the permission granted.
        calibration.pause().resume();
        AppFlow.await("page 3 ready", () -> a.findViewById(R.id.bt_next).isEnabled(), 10000);
    }

    /** A camera never opened closes. */
    @Test
    public void cameraClosesBeforeOpening() throws Exception {
        // Built directly, never opened; Close still reports true.
        assertTrue(new MCCamera(RuntimeEnvironment.getApplication()).Close());
    }

    /**
     * Stop and, before its teardown has begun, start again on page 3: the loop goes on and the run
     * completes.
     */
    @Test
    public void startRightAfterStopKeepsTheLoop() throws Exception {
        start("");
        CalibrationActivity a = toPage3(false);
        CalibrationProcess process = CalibrationProcess.getInstance();
        Field sync = CalibrationProcess.class.getDeclaredField("mSync");
        sync.setAccessible(true);
        synchronized (sync.get(process)) {  // the teardown waits for this lock
            // Both calls are made while the lock keeps the stop's teardown from beginning, which
            // is the case under test; the run then has to complete normally.
            process.onStop();
            process.onStart();
        }
        startRun(a);
        assertNotNull(runEnds(a));
    }

}
