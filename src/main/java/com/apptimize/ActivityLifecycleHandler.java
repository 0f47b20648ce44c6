/*
 * Reacts to an activity change by setting the owner's current name and applied definition. A
 * tracked activity gets its tracked name and definition; any other activity gets the owner's
 * default name and a null definition.
 */
package com.apptimize;

import android.app.Activity;

class ActivityLifecycleHandler implements ActivityCallback {
    final ActivityTracker owner;

    ActivityLifecycleHandler(ActivityTracker owner) {
        this.owner = owner;
    }

    public void onActivityChanged(Activity activity) {
        if (this.owner.isTracked(activity)) {
            ActivityState.onTracked();
            this.owner.current.set(this.owner.getTracked(activity).getName());
            // Both branches pass the activity's key from ActivityKeys, so only the definition
            // differs between them.
            this.owner.applyTracked(this.owner.getTracked(activity), ActivityKeys.keyOf(activity));
            return;
        }
        ActivityState.onUntracked();
        this.owner.current.set(this.owner.defaultName(activity));
        this.owner.applyTracked(null, ActivityKeys.keyOf(activity));
    }
}
