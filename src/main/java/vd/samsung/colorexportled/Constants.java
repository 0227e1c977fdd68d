/*
 * Holds app-wide constants: a version label, a log tag, orientation codes, and handler message and
 * result codes, all static final strings or ints with no behavior.
 */
package vd.samsung.colorexportled;

public class Constants {

    public static final String VERSION = "Ver SW-CELMSCA-1000.04";
    public static final String TAG = "ColorExportLED";

    public static final int ORIENTATION_PORTRAIT = 0;
    public static final int ORIENTATION_LANDSCAPE = 1;

    public static final int Handler_Connect_FAIL = 0;
    public static final int Handler_Connect_SUCCESS = 1;

    /**
     * These codes reuse 0 and 1 from the connect result pair above, so a value alone doesn't tell
     * which set it belongs to.
     */
    public static final int Handler_Connect_Sbox_Result = 0;
    public static final int Handler_Connect_MCabinet_Result = 1;
    public static final int Handler_Command_Pattern_Result = 2;
    public static final int Handler_Command_Gain_Result = 3;
    public static final int Handler_Camera_Capture = 4;
    public static final int Handler_Camera_Process = 5;
    public static final int Handler_Connect_Check_Result = 6;

    public static final int Handler_Command_Init_Gain_Result = 7;

    public static final int Command_Result_FAIL = 0;
    public static final int Command_Result_SUCCESS = 1;

}
