package vd.samsung.mce.Process;

import android.graphics.Rect;

/**
 * Holds only native declarations whose bodies come from ImageProc-lib, so no method here runs
 * without that library.
 */
public class CameraCalibration {

    static {
        // Runs once when the class is initialized; if the library cannot be loaded, initialization
        // fails with UnsatisfiedLinkError before any native method can be called.
        System.loadLibrary("ImageProc-lib");
    }
    /**
     *  새로운 cabinet gain 값을 구할때 사용함
     * @return 계산된 gain값
     */
    public native int[] calNewCabinetGain(int[] old_gain, float[] diff, int[] gain_mask_idx, int max_gain, int min_gain, int start_x, int start_y, int[] cabinet_info);
    public native int[] calNewModuleGain(int[] old_gain, float[] diff, int[] gain_mask_idx, int max_gain, int min_gain, int start_x, int start_y, int[] cabinet_info);
    /**
     * @return 현재 cabinet gain 값에 따라 발생하는 cabinet 간 편차
     */
    public native float calCabinetDiff(float[] area_color, int[] gain_mask_idx, int max_gain, int min_gain, int start_x, int start_y, int[] cabinet_info);
    public native float calModuleDiff(float[] area_color, int[] gain_mask_idx, int max_gain, int min_gain, int start_x, int start_y, int[] cabinet_info);
    /**
     * As in ImageCalibration, the long arguments are image addresses passed to native code, not
     * Java arrays.
     */
    public native float[] getAreaColor(long addr_rgb, long addr_target, int color_range_ratio, int sampling_distance, int[] default_gain, float max_current_color, int[] cabinet_info);
    public native int getBrightness(float gamma, long addr_target, Rect area);

    /**
     *  image calibration을 진행하는 함수
     * @param input  input image address
     * @param output output image address
     * @param scale_mode  calibration mode
     */
    public native boolean ImageCalibration(long input, long output, int scale_mode);


    // vignetting을 위한 내부 calibration data 생성
    public native void MakeVignettingCalData(long input, int mode);
    public native void Split(long input, long dst1, long dst2, long dst3);
    public native void Average(long[] input, int num_of_image, long output);
}
