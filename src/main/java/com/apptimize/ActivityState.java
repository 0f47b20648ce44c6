/*
 * A single static flag for the whole process, set and cleared through onTracked and onUntracked.
 */
package com.apptimize;

// Whether the current screen is a tracked one.
class ActivityState {
    static volatile boolean tracked;

    static void onTracked() {
        tracked = true;
    }

    static void onUntracked() {
        tracked = false;
    }
}
