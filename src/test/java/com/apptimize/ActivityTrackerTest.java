/*
 * Drives real activity lifecycles under Robolectric and checks what the tracker reports: the
 * untracked HomeActivity appears by its simple class name, the tracked CheckoutActivity by its
 * registered name, and resuming home switches back.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityTrackerTest {
    public static class HomeActivity extends Activity {
    }

    public static class CheckoutActivity extends Activity {
    }

    @Test
    public void resumedActivitiesSetTheCurrentScreen() {
        ActivityTracker tracker = new ActivityTracker(RuntimeEnvironment.getApplication());
        tracker.track(CheckoutActivity.class, "Checkout screen");

        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals("HomeActivity", tracker.getCurrent());
        assertFalse(ActivityState.tracked);

        home.pause();
        CheckoutActivity checkout;
        // Raised only around the checkout launch and reset in finally, because the static value
        // would otherwise carry into later tests.
        ControlFlags.flag = true;
        try {
            checkout = Robolectric.buildActivity(CheckoutActivity.class).setup().get();
        } finally {
            ControlFlags.flag = false;
        }
        assertEquals("Checkout screen", tracker.getCurrent());
        assertTrue(ActivityState.tracked);

        // Resuming home changes current and the flag, while checkout's entry in shown stays: shown
        // is per instance and is not cleared when another activity resumes.
        home.resume();
        assertEquals("HomeActivity", tracker.getCurrent());
        assertFalse(ActivityState.tracked);
        assertEquals("Checkout screen", tracker.shown.get(ActivityKeys.keyOf(checkout)).getName());
        // Home's class is untracked, so its instance has no entry.
        assertNull(tracker.shown.get(ActivityKeys.keyOf(home.get())));
    }
}
