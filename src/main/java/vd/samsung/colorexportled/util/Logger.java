/*
 * Formats log messages and forwards them to Android's Log at debug, error, warning or info level.
 * Each message is prefixed with the app version and the caller's class name. Nothing is written
 * while the static debug flag is false.
 */
package vd.samsung.colorexportled.util;

import android.util.Log;

import vd.samsung.colorexportled.Constants;

public class Logger {
    /**
     * Package-visible switch that every method checks. It starts true, so all output is written
     * unless code in this package clears it.
     */
    static boolean debug = true;

    public static void mdcLog(String className, String msg){
        // Delegates to the two-argument d, so the default tag and the debug check apply there.
        d(className, " MDC Log : "+msg);
    }

    public static void d(String className, String msg) {
        if(debug){
            d(Constants.TAG, className, msg);
        }
    }

    public static void d(String tag, String className, String msg) {
        if(debug){
            Log.d(tag, "[" + Constants.VERSION + "] " + className + " : " + msg);
        }
    }

    public static void e(String className, String msg, Throwable tr) {
        if(debug){
            e(Constants.TAG, className, msg, tr);
        }
    }

    public static void e(String tag, String className, String msg, Throwable tr) {
        if(debug){
            Log.e(tag, "[" + Constants.VERSION + "] " + className + " : " + msg, tr);
        }
    }

    public static void w(String className, String msg) {
        if(debug){
            Log.w(Constants.TAG, "[" + Constants.VERSION + "] " + className + " : " + msg);
        }
    }

    public static void i(String className, String msg) {
        if(debug){
            Log.i(Constants.TAG, "[" + Constants.VERSION + "] " + className + " : " + msg);
        }
    }
}
