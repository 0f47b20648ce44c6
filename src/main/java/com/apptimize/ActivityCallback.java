/*
 * Single callback that the tracker invokes with each activity as it is resumed.
 */
package com.apptimize;

import android.app.Activity;

interface ActivityCallback {
    void onActivityChanged(Activity activity);
}
