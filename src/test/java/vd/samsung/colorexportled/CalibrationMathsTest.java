/*
 * Calls CoreDataManager's image maths directly, with synthetic OpenCV Mats and fixed gain arrays,
 * and checks the numbers they produce. Four areas are covered: average colours per block of a lit
 * wall, new module and cabinet gains from colour ratios within 0..16383, the brightness measure
 * with its display-level step, and the vignetting map. Each test gets a fresh CoreDataManager
 * after the OpenCV Java library is loaded and the singletons are reset. Expected values are worked
 * out beside the assertions.
 */
package vd.samsung.colorexportled;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import vd.samsung.colorexportled.control.CoreDataManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The automatic calibration's image maths as CoreDataManager calls it, through the real ImageProc-lib natives. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationMathsTest {
    private CoreDataManager core;

    @Before
    public void setUp() throws Exception {
        // Mats are native objects, so the library must be loaded before frame builds one.
        System.loadLibrary("opencv_java3");
        AppFlow.resetSingletons();
        core = CoreDataManager.getInstance();
    }

    /** A black BGR frame with rectangles painted in (x, y, w, h, B, G, R). */
    private static Mat frame(int w, int h, int[]... rects) {
        // Float channels hold values above 255, such as 1023, and are painted in B, G, R order.
        Mat m = new Mat(h, w, CvType.CV_32FC3, new Scalar(0, 0, 0));
        // A submat shares the frame's data, so setTo paints the frame itself.
        for (int[] r : rects) m.submat(new Rect(r[0], r[1], r[2], r[3])).setTo(new Scalar(r[4], r[5], r[6]));
        return m;
    }

    @Test
    public void areaColoursOfTheLitWallBlockByBlock() {
        // a 2x2 wall at (40, 20) of 120x60 in a black frame: blocks 60x30
        Mat f = frame(200, 100, new int[] {40, 20, 60, 30, 100, 200, 300}, new int[] {100, 20, 60, 30, 400, 500, 600},
                new int[] {40, 50, 60, 30, 10, 20, 30}, new int[] {100, 50, 60, 30, 700, 800, 900});
        Mat preview = new Mat();
        // One block per module, read left to right and then top to bottom, each as R, G, B: the
        // block painted B100 G200 R300 comes back as 300, 200, 100. The preview is filled as an
        // 8-bit, three-channel image at the frame's width.
        float[] c = core.getColorValue(f, preview, 2, 2, new int[] {2, 1, 0, 0});
        assertArrayEquals(new float[] {300, 200, 100, 600, 500, 400, 30, 20, 10, 900, 800, 700}, c, 0.5f);
        assertEquals(CvType.CV_8UC3, preview.type());
        assertEquals(200, preview.cols());
    }

    @Test
    public void gainsMoveTargetsTowardTheReferenceWithinBounds() {
        // three modules in a row: reference, target (red 400, blue 1000), unmarked
        float[] colours = {500, 500, 500, 400, 500, 1000, 700, 700, 700};
        int[] gains = {15000, 15000, 15000, 12000, 15000, 15000, 15000, 15000, 15000};
        // Marks follow the comment above: 2 is the reference, 1 the target, 0 unmarked. Only the
        // target's gains change, each scaled by reference colour over target colour; green stays
        // because 500 / 500 = 1.
        ArrayList<int[]> g = core.CalNewGainM(colours, gains, new int[] {2, 1, 0}, 3, 1, 3, 1, true);
        assertArrayEquals(new int[] {15000, 15000, 15000}, g.get(0));
        assertArrayEquals(new int[] {15000, 15000, 7500}, g.get(1));  // red 12000 * 500 / 400, blue halved
        assertArrayEquals(new int[] {15000, 15000, 15000}, g.get(2));
        gains[3] = 15000;  // 15000 * 500 / 400 = 18750 passes the top of the gain range
        // The next call has no reference ({0, 1, 0}), so it aims at the unmarked mean: red (500 +
        // 700) / 2 = 600. That gives red 15000 × 600 / 400 = 22500 and green 18000, both clamped
        // to 16383, and blue 15000 × 600 / 1000 = 9000.
        assertEquals(16383, core.CalNewGainM(colours, gains, new int[] {2, 1, 0}, 3, 1, 3, 1, true).get(1)[0]);
        // no reference: toward the mean of the unmarked ones (600)
        assertArrayEquals(new int[] {16383, 16383, 9000}, core.CalNewGainM(colours, gains, new int[] {0, 1, 0}, 3, 1, 3, 1, true).get(1));
        // cabinets of two modules each: the target cabinet's mean red is 450 against 500
        float[] modules = {500, 500, 500, 500, 500, 500, 400, 500, 500, 500, 500, 500};
        // Two modules per cabinet and three gains per cabinet. Cabinet 1's red mean is (400 + 500)
        // / 2 = 450, and 14000 × 500 / 450 = 15555.6 comes out as 15556, so the result is rounded,
        // not cut.
        ArrayList<int[]> cab = core.CalNewGainC(modules, new int[] {15000, 15000, 15000, 14000, 15000, 15000},
                new int[] {2, 1}, 4, 1, 2, 1, true);
        assertArrayEquals(new int[] {15000, 15000, 15000}, cab.get(0));
        assertArrayEquals(new int[] {15556, 15000, 15000}, cab.get(1));  // 14000 * 500 / 450
    }

    @Test
    public void brightnessIsThe98thPercentileOfTheCentre() {
        // centre quarter of 400x400: (150, 150) 100x100; 1% of it at 1023, the rest 500
        Mat f = frame(400, 400, new int[] {150, 150, 100, 100, 500, 400, 300}, new int[] {150, 150, 100, 1, 1023, 1023, 1023});
        // Starting level for the display-level check below.
        core.mDisplayRGBLevel = 255;
        // The centre is 100 × 100 = 10000 pixels; one row, 100 pixels or 1%, is at 1023, so the
        // 98th percentile lands in the part at 500.
        assertTrue(core.adjustImageBrightness(f));
        assertEquals(500, core.mCurrentBright, 0);
        Mat bright = frame(400, 400, new int[] {150, 150, 100, 100, 950, 950, 950});
        assertFalse(core.adjustImageBrightness(bright));  // above 900: the display steps down
        assertEquals(950, core.mCurrentBright, 0);
        // A rejected frame lowers the level by one step, 255 to 230.
        assertEquals(230, core.mDisplayRGBLevel);
    }

    @Test
    public void vignettingMapBrightensTheCorners() {
        // Odd sizes give an exact centre pixel at row 25, column 50. Mode 0 gives a flat map of
        // 1.0, and mode 1 gives 1.0 at the centre rising above 1.2 in the corner.
        core.SetVignettingCalData(101, 51, CvType.CV_32FC3, 0);
        assertEquals(1.0, core.mVigMat.get(0, 0)[0], 1e-6);  // unknown phone: no correction
        core.SetVignettingCalData(101, 51, CvType.CV_32FC3, 1);
        assertEquals(1.0, core.mVigMat.get(25, 50)[0], 1e-6);
        assertTrue(core.mVigMat.get(0, 0)[0] > 1.2);
        Mat f = frame(101, 51, new int[] {0, 0, 101, 51, 100, 100, 100});
        core.PictureCalibration(f, false);  // no map passed: frame unchanged
        assertEquals(100, f.get(0, 0)[0], 1e-3);
        // With the map, each pixel is multiplied by its map value; the corner brightens and the
        // centre stays at 100.
        core.PictureCalibration(f, true);
        assertEquals(100 * core.mVigMat.get(0, 0)[0], f.get(0, 0)[0], 1e-3);
        assertEquals(100, f.get(25, 50)[1], 1e-3);
    }
}
