package vd.samsung.colorexportled;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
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

import java.io.OutputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.BoxStandIn;
import vd.samsung.colorexportled.control.Cabinet;
import vd.samsung.colorexportled.control.DataManager;
import vd.samsung.colorexportled.control.Sbox;
import vd.samsung.colorexportled.dialog.EnterNumberDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calibration wizard pages 1 and 2, with back and rotation on them, against the box stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationWizardTest {
    /**
     * Table ids inside the selection dialogs. cell and looks walk each table as rows of cells, so
     * in a two-column table cell (r, c) is character r*2+c of looks; row 1, column 0 is the third
     * character.
     */
    private static final int CABINETS = R.id.selectMC_cabinet_tl_tableChild;
    private static final int MODULES = R.id.selectMCD_module_tl_tableChild;
    private static final int OK = R.id.selectMCD_bottom_btn_ok;

    private BoxStandIn box;
    private ActivityController<CalibrationActivity> wizard;
    private CalibrationActivity a;

    @Before
    public void cleanApp() throws Exception {
        // App-wide singletons such as DataManager keep the calibration type, the marks and the
        // connection between tests in one JVM. Clearing them first means a stored type only
        // reaches the test that sets it, as in oneCabinetModuleRules.
        AppFlow.resetSingletons();
    }

    @After
    public void stopBox() {
        if (box != null) box.stop();
    }

    /** Calibration type: module or cabinet, kept through rotation; back asks first; Next and Prev. */
    @Test
    public void calibrationTypePage() throws Exception {
        // The default box has more than one active cabinet, so the cabinet choice starts enabled;
        // oneCabinetModuleRules covers the one-cabinet case where it does not.
        openWizard();
        RadioButton module = a.findViewById(R.id.selectcalibrationtype_rb_module);
        assertTrue(module.isChecked());
        assertTrue(a.findViewById(R.id.selectcalibrationtype_rb_cabinet).isEnabled());
        // Tapping the label, not the radio button itself, has to switch the type.
        click(R.id.selectcalibrationtype_tv_cabinet);
        assertFalse(module.isChecked());
        rotate("+land");
        assertTrue(((RadioButton) a.findViewById(R.id.selectcalibrationtype_rb_cabinet)).isChecked());

        // Back goes through onKeyDown, which asks before leaving. The negative button must only
        // close the question and leave the wizard on its page.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog confirm = (AlertDialog) dialog();
        assertEquals("Are you sure you want finish?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(confirm.isShowing());

        // Next and Prev slide the flipper. slideEnds runs the slide to its end so that the title
        // reflects the new page.
        click(R.id.bt_next);
        AppFlow.slideEnds(a);
        assertEquals(a.getString(R.string.selectMC_title_cabinet), text(R.id.tv_title));
        click(R.id.bt_pre);
        AppFlow.slideEnds(a);
        assertEquals(a.getString(R.string.selectCT_title), text(R.id.tv_title));
        // Prev on the first page leaves the wizard and starts connection setup instead of sliding.
        click(R.id.bt_pre);
        assertEquals(ConnectionActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Reference and targets in module calibration, with a rotation while the module dialog is open. It stops where the flipper
     *  shows page 3: that page opens the camera. */
    @Test
    public void referenceAndTargetsPage() throws Exception {
        openWizard();
        sendToMaster0(0xD0, 3, 0x09, 0x92, 2, 0x03, 0x12, 0x34, 0, 0, 0, 0);   // cabinet 3 module 2 red = 0x1234
        assertEquals(0x1234, box.moduleGain(0, 3, 2, 0));
        click(R.id.bt_next);
        AppFlow.slideEnds(a);
        // Next stays off until both a reference and a target are stored.
        assertFalse(a.findViewById(R.id.bt_next).isEnabled());

        // In module calibration each pick is a cabinet and then a module, followed by two OK
        // presses. Cell (0,0) in both tables gives Cabinet ID 2, Module 1; cell (0,1) gives
        // Cabinet ID 3, Module 2.
        click(R.id.selectmc_tv_reference);
        cell(CABINETS, 0, 0);
        cell(MODULES, 0, 0);
        button(OK);
        button(OK);
        click(R.id.selectMC_tv_target);
        cell(CABINETS, 0, 1);
        // Rotates between the cabinet pick and the module pick, so the open selection has to
        // survive the configuration change.
        rotate("+land");
        cell(MODULES, 0, 1);
        button(OK);
        button(OK);
        assertEquals("Cabinet ID 2 | Module 1", text(R.id.selectmc_tv_reference));
        assertEquals("Cabinet ID 3 | Module 2", text(R.id.selectMC_tv_target));
        assertTrue(a.findViewById(R.id.bt_next).isEnabled());

        // Init RGB must write 15000 to all three colours of modules 1 to 8 of cabinets 2 to 5 on
        // every channel in use. This replaces the 0x1234 written above.
        click(R.id.selectMC_tv_initRGB);
        for (int ch : box.channelsInUse())
            for (int id = 2; id <= 5; id++)
                for (int m = 1; m <= 8; m++)
                    for (int colour = 0; colour < 3; colour++) assertEquals(15000, box.moduleGain(ch, id, m, colour));
        // Module colour correction is checked on both sides: the flag the box holds and the status
        // label.
        click(R.id.selectMC_tv_RGBCCOn);
        assertTrue(box.moduleCC());
        assertEquals("ON", text(R.id.selectMC_tv_RGBCC_STATUE));
        click(R.id.selectMC_tv_RGBCCOFF);
        assertFalse(box.moduleCC());
        assertEquals("OFF", text(R.id.selectMC_tv_RGBCC_STATUE));

        click(R.id.bt_next);
        // Page 3 shows only after the box work behind Next finishes. The test therefore waits in
        // real time, up to 15 s, for flipper child index 2.
        AppFlow.await("page 3", () -> ((ViewFlipper) a.findViewById(R.id.flipper_container)).getDisplayedChild() == 2, 15000);
        assertEquals(10, box.patternLevel());
        assertEquals(List.of("ch0 3 2"), gainReads());   // the one target; with a target marked, none is added
    }

    /** One active cabinet: cabinet calibration is off, even when cabinet was stored before; the module dialog
     *  keeps one module unmarked and the other section's marks; Next makes every unmarked module a target and
     *  reads those. */
    @Test
    public void oneCabinetModuleRules() throws Exception {
        // Stores cabinet calibration (1) before the wizard opens. With a single active cabinet on
        // channel 0, the wizard must force module calibration (0) and disable both cabinet
        // controls.
        DataManager.getInstance().setCalibrationType(1);
        openWizard("channels.used", "0", "cabinets", "1x1");
        assertEquals(0, DataManager.getInstance().getCalibrationType());
        assertFalse(a.findViewById(R.id.selectcalibrationtype_rb_cabinet).isEnabled());
        assertFalse(a.findViewById(R.id.selectcalibrationtype_tv_cabinet).isEnabled());
        assertTrue(((RadioButton) a.findViewById(R.id.selectcalibrationtype_rb_module)).isChecked());
        click(R.id.bt_next);
        AppFlow.slideEnds(a);

        click(R.id.selectmc_tv_reference);
        cell(CABINETS, 0, 0);
        for (int m = 0; m < 8; m++) cell(MODULES, m / 2, m % 2);   // module 8 is refused
        // Seven R and a trailing dash: with one cabinet, at most seven of its eight modules can be
        // references.
        assertEquals("RRRRRRR-", looks(MODULES));
        // A second tap unmarks module 1. That leaves modules 2 to 7, six modules, which the label
        // gives as Module 2 and 5 others.
        cell(MODULES, 0, 0);
        button(OK);
        button(OK);
        assertEquals("Cabinet ID 2 | Module 2 and 5 others", text(R.id.selectmc_tv_reference));
        click(R.id.selectMC_tv_target);
        cell(CABINETS, 0, 0);
        cell(MODULES, 0, 1);                                        // module 2 is a reference
        // The six references show dim in the target section, and modules 1 and 8 stay unmarked.
        // With no target chosen, OK is disabled.
        assertEquals("-DDDDDD-", looks(MODULES));
        assertFalse(dialog().findViewById(OK).isEnabled());
        // Cancelling stores no target, so Next has to choose the targets itself.
        button(R.id.selectMCD_bottom_btn_cancel);
        button(R.id.selectMCD_bottom_btn_cancel);

        click(R.id.bt_next);
        AppFlow.await("page 3", () -> ((ViewFlipper) a.findViewById(R.id.flipper_container)).getDisplayedChild() == 2, 15000);
        assertEquals(List.of("ch0 2 1", "ch0 2 8"), gainReads());   // modules 1 and 8 became the targets
    }

    /** The cabinet dialog: a mark toggles, all but one cabinet at most, Reset clears, Cancel keeps the page's
     *  marks, OK stores them; the other section's mark stays; Reset clears only its own section. */
    @Test
    public void cabinetDialogRules() throws Exception {
        openWizard();
        click(R.id.selectcalibrationtype_tv_cabinet);
        click(R.id.bt_next);
        AppFlow.slideEnds(a);

        click(R.id.selectmc_tv_reference);
        for (int c = 0; c < 8; c++) cell(CABINETS, c / 2, c % 2);   // the eighth is refused
        assertEquals("RRRRRRR-", looks(CABINETS));
        // A second tap on a marked cell unmarks it, here cell 0.
        cell(CABINETS, 0, 0);
        assertEquals("-RRRRRR-", looks(CABINETS));
        // Reset empties this section; with no mark left, OK is disabled.
        button(R.id.selectMCD_bottom_btn_reset);
        assertEquals("--------", looks(CABINETS));
        assertFalse(dialog().findViewById(OK).isEnabled());
        cell(CABINETS, 0, 1);
        // Cancel drops the unstored mark, so the page label keeps its prompt text.
        button(R.id.selectMCD_bottom_btn_cancel);
        assertEquals(a.getString(R.string.selectMC_reference_select_reference_cabinet), text(R.id.selectmc_tv_reference));
        click(R.id.selectmc_tv_reference);
        cell(CABINETS, 0, 1);
        button(OK);
        assertEquals("Cabinet ID 3", text(R.id.selectmc_tv_reference));

        click(R.id.selectMC_tv_target);
        cell(CABINETS, 0, 1);                                       // the reference stays
        cell(CABINETS, 0, 0);
        cell(CABINETS, 1, 0);
        // T at cells 0 and 2 are the new targets; D at cell 1 is the reference, Cabinet ID 3,
        // which the target tap left alone.
        assertEquals("TDT-----", looks(CABINETS));
        // Reset in the target section clears only the targets and keeps the reference's dim mark.
        button(R.id.selectMCD_bottom_btn_reset);
        assertEquals("-D------", looks(CABINETS));
        cell(CABINETS, 0, 0);
        button(OK);
        assertEquals("Cabinet ID 3", text(R.id.selectmc_tv_reference));
        assertEquals("Cabinet ID 2", text(R.id.selectMC_tv_target));
    }

    /** Next with a reference only makes every other cabinet a target first; a box that stops answering gives the
     *  error popup and the page stays; a change of calibration type clears the marks and blocks Next again. */
    @Test
    public void nextFillsTargetsErrorPopupAndTypeChange() throws Exception {
        openWizard();
        click(R.id.selectcalibrationtype_tv_cabinet);
        click(R.id.bt_next);
        AppFlow.slideEnds(a);
        click(R.id.selectmc_tv_reference);
        cell(CABINETS, 0, 1);
        button(OK);

        // With the box stopped, the reads behind Next fail.
        box.stop();
        click(R.id.bt_next);
        AppFlow.await("error popup", () -> dialog() instanceof AlertDialog, 15000);
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().startsWith("ERROR"));
        // Collects isTarget of every active cabinet over all groups, in order. 2 is the reference
        // at cell (0,1) and 1 is each other cabinet, so the targets were filled in before the
        // failure stopped the slide.
        List<Integer> marks = new ArrayList<>();
        for (List<Cabinet> group : DataManager.getInstance().getSBOX().getMasterCabinetArray())
            for (Cabinet c : group) if (c.isActiveCabinet()) marks.add(c.isTarget());
        assertEquals(List.of(1, 2, 1, 1, 1, 1, 1, 1), marks);
        // Child 1 is page 2: the wizard did not move on.
        assertEquals(1, ((ViewFlipper) a.findViewById(R.id.flipper_container)).getDisplayedChild());

        click(R.id.bt_pre);
        AppFlow.slideEnds(a);
        // Switching the type must clear every mark. The title and prompt change to the module
        // texts, and Next is disabled again.
        click(R.id.selectcalibrationtype_tv_module);
        click(R.id.bt_next);
        AppFlow.slideEnds(a);
        assertEquals(a.getString(R.string.selectMC_title_module), text(R.id.tv_title));
        assertEquals(a.getString(R.string.selectMC_reference_select_reference_module), text(R.id.selectmc_tv_reference));
        assertFalse(a.findViewById(R.id.bt_next).isEnabled());
        for (List<Cabinet> group : DataManager.getInstance().getSBOX().getMasterCabinetArray())
            for (Cabinet c : group) assertEquals(0, c.isTarget());
    }

    /** Test mode: Next on page 2 sets the pattern, reads no gains and still closes the spinner and shows page 3. */
    @Test
    public void testModeNextReachesPage3() throws Exception {
        openWizard();
        // Test mode is turned on after the wizard opened and before page 2 is reached.
        DataManager.getInstance().setTestMode(true);
        click(R.id.bt_next);
        AppFlow.slideEnds(a);
        // Stores 2, the value a reference carries (as nextFillsTargetsErrorPopupAndTypeChange
        // shows), directly on the first module of the first cabinet of the first group, without
        // going through the dialogs.
        DataManager.getInstance().getSBOX().getMasterCabinetArray().get(0).get(0).getModuleArr().get(0).setTarget(2);
        click(R.id.bt_next);
        AppFlow.await("page 3", () -> ((ViewFlipper) a.findViewById(R.id.flipper_container)).getDisplayedChild() == 2, 15000);
        assertEquals(10, box.patternLevel());
        // The latest dialog is the spinner that Next opened; it must be closed even though no
        // gains were read.
        assertFalse(dialog().isShowing());
        assertEquals(List.of(), gainReads());
    }

    /** The number-entry popup (type 1): the stored cabinet count in three boxes, the fourth hidden; + and OK store it. */
    @Test
    public void numberEntryPopup() throws Exception {
        openWizard();
        Sbox stored = DataManager.getInstance().getOriSBOX();
        // Sets the count on getOriSBOX; the popup displays and updates that object.
        stored.setNumberOfCabinet(57);
        List<Integer> got = new ArrayList<>();
        // Records the what of every message the popup sends to this handler.
        EnterNumberDialog d = new EnterNumberDialog(a, 1, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) { got.add(m.what); }
        }, 0, null);
        d.show();
        idle();
        // A count of 57 fills the three boxes as 0, 5 and 7.
        assertEquals("057", ((TextView) d.findViewById(R.id.device_pin_1)).getText().toString()
                + ((TextView) d.findViewById(R.id.device_pin_2)).getText() + ((TextView) d.findViewById(R.id.device_pin_3)).getText());
        assertEquals(View.GONE, ((View) d.findViewById(R.id.device_pin_4).getParent()).getVisibility());
        // Plus on the first box raises the hundreds digit, 057 to 157. OK then stores the count,
        // sends one message with what 0 and closes the popup.
        d.findViewById(R.id.popup_btn1_plus).performClick();
        d.findViewById(R.id.pin_popup_btn_ok).performClick();
        assertEquals(157, stored.getNumberOfCabinet());
        assertEquals(List.of(0), got);
        assertFalse(d.isShowing());
    }

    /** Starts the box, connects through manual input, presses Connect on connection setup and opens the wizard. */
    private void openWizard(String... settings) throws Exception {
        box = BoxStandIn.start(AppFlow.box(4, settings));
        ConnectionActivity setup = AppFlow.open(ConnectionActivity.class, AppFlow.connect("127.0.4.1"));
        setup.findViewById(R.id.connection_setup_btn_connect).performClick();
        Intent next = shadowOf(setup).getNextStartedActivity();
        assertEquals(CalibrationActivity.class.getName(), next.getComponent().getClassName());
        wizard = Robolectric.buildActivity(CalibrationActivity.class, next).setup();
        a = wizard.get();
    }

    private void click(int id) {
        // Idling after the tap lets work posted by the listener run before the caller's
        // assertions.
        a.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Robolectric draws no frames, so the flipper's slide is run to its end here as the display would. */

    private void rotate(String qualifiers) {
        // Applies the new qualifiers through the controller's configurationChange, then idles so
        // the redraw finishes.
        RuntimeEnvironment.setQualifiers(qualifiers);
        wizard.configurationChange();
        idle();
    }

    private static Dialog dialog() {
        // The last dialog Robolectric saw, which may already be closed; tests check isShowing
        // where that matters.
        return ShadowDialog.getLatestDialog();
    }

    private static void button(int id) {
        dialog().findViewById(id).performClick();
        idle();
    }

    /** Taps the cell at table row and column of the dialog showing. */
    private static void cell(int table, int row, int col) {
        ((ViewGroup) ((ViewGroup) dialog().findViewById(table)).getChildAt(row)).getChildAt(col).performClick();
        idle();
    }

    /** What each cell of the showing dialog's table looks like, row by row: R reference, T target, D the other
     *  section's mark (dim), - none. */
    private String looks(int table) {
        // Reads the table in row order, so the string index is row times the row width plus
        // column.
        StringBuilder s = new StringBuilder();
        ViewGroup t = dialog().findViewById(table);
        for (int r = 0; r < t.getChildCount(); r++)
            for (int c = 0; c < ((ViewGroup) t.getChildAt(r)).getChildCount(); c++) {
                Drawable.ConstantState bg = ((ViewGroup) t.getChildAt(r)).getChildAt(c).getBackground().getConstantState();
                // Compares ConstantState identity. Drawables loaded from one resource share that
                // state, so == tells which background resource a cell uses; any other background
                // counts as none.
                s.append(bg == look(R.drawable.bg_reference) ? 'R' : bg == look(R.drawable.bg_target) ? 'T'
                        : bg == look(R.drawable.bg_dim) ? 'D' : '-');
            }
        return s.toString();
    }

    private Drawable.ConstantState look(int drawable) {
        return a.getDrawable(drawable).getConstantState();
    }

    /** "chN cabinet module" of every module gain read the masters received, in order. */
    private List<String> gainReads() {
        // Keeps frames with the same values at positions 1 and 4 as the gain write and 3 at
        // position 3. Position 2 is reported as the cabinet and 5 as the module, after the device
        // name.
        List<String> reads = new ArrayList<>();
        for (BoxStandIn.Frame f : box.frames())
            if (f.data().length > 5 && (f.data()[1] & 0xFF) == 0xD0 && f.data()[3] == 3 && (f.data()[4] & 0xFF) == 0x92)
                reads.add(f.device() + " " + f.data()[2] + " " + f.data()[5]);
        return reads;
    }

    /** Sends one MDC frame (after AA, without checksum) to channel 0's master and reads its reply. */
    private static void sendToMaster0(int... frame) throws Exception {
        // Two extra bytes: 0xAA in front and the checksum at the end. The checksum is the low byte
        // of the sum of the frame bytes without 0xAA; for the frame in referenceAndTargetsPage the
        // sum is 441, so the last byte is 185 (0xB9).
        byte[] out = new byte[frame.length + 2];
        out[0] = (byte) 0xAA;
        for (int i = 0; i < frame.length; i++) {
            out[i + 1] = (byte) frame[i];
            out[out.length - 1] += (byte) frame[i];
        }
        try (Socket s = new Socket("127.0.4.11", 1515)) {
            OutputStream o = s.getOutputStream();
            o.write(out);
            s.getInputStream().read(new byte[64]);
        }
    }

    private static void idle() {
        // Advances the main looper clock by 100 ms and runs every task due within that window,
        // including short delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

}
