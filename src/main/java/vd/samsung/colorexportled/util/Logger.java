package vd.samsung.colorexportled.util;

import android.util.Log;

/**
 * Every method checks debug first, so setting it to false silences all output from this class.
 */
public class Logger {
    static boolean debug = true;

    public static void mdcLog(String className, String msg){
        d(className, " MDC Log : "+msg);
    }

    /**
     * The two-argument overloads log under the fixed tag "ColorExportLED". Every message gets the
     * same bracketed prefix before the class name.
     */
    public static void d(String className, String msg) {
        if(debug){
            d("ColorExportLED", className, msg);
        }
    }

    public static void d(String tag, String className, String msg) {
        if(debug){
            Log.d(tag, "[Ver SW-CELMSCA-1000.04] " + className + " : " + msg);
        }
    }

    public static void e(String className, String msg, Throwable tr) {
        if(debug){
            e("ColorExportLED", className, msg, tr);
        }
    }

    public static void e(String tag, String className, String msg, Throwable tr) {
        if(debug){
            Log.e(tag, "[Ver SW-CELMSCA-1000.04] " + className + " : " + msg, tr);
        }
    }

    public static void w(String className, String msg) {
        if(debug){
            Log.w("ColorExportLED", "[Ver SW-CELMSCA-1000.04] " + className + " : " + msg);
        }
    }

    public static void i(String className, String msg) {
        if(debug){
            Log.i("ColorExportLED", "[Ver SW-CELMSCA-1000.04] " + className + " : " + msg);
        }
    }
}
