/*
 * Static wrappers that pass tag and message straight to android.util.Log, one per level; severe
 * goes to Log.wtf, which reports a condition that should never happen.
 */
package com.apptimize;

import android.util.Log;

class ApptimizeLog {
    static int controlCounter;

    static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    static void severe(String tag, String msg, Throwable t) {
        Log.wtf(tag, msg, t);
    }
}
