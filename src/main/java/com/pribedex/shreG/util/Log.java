/*
 * Sends verbose and error messages to the Android log under one fixed tag, but only while DEBUG is
 * true.
 */
package com.pribedex.shreG.util;

public class Log {

    public static final String LOGTAG = "ShreG";
    
    public static final boolean DEBUG = true;

    public static void v(String msg) {
        if (DEBUG) {
            android.util.Log.v(LOGTAG, msg);
        }
    }

    public static void e(String msg) {
        if (DEBUG) {
            android.util.Log.e(LOGTAG, msg);
        }
    }
}
