/*
 * Follows which activity is on screen by registering lifecycle callbacks on the application and
 * forwarding every resume to an ActivityLifecycleHandler built on this tracker; every other
 * lifecycle event is ignored. Classes registered with track map to named Screen objects. The
 * package-private helpers isTracked, getTracked, defaultName and applyTracked expose that mapping
 * and the per-instance shown map. getCurrent returns the name held in current, which the tests
 * expect to be either the registered name or the simple class name.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class ActivityTracker {
    /**
     * Starts null.
     */
    final AtomicReference<String> current = new AtomicReference<>();
    /**
     * Keyed by exact runtime class: lookups use getClass(), so a subclass of a tracked activity
     * does not match.
     */
    private final Map<Class<? extends Activity>, Screen> screens = new ConcurrentHashMap<>();
    // Activity instance key -> the tracked screen it shows
    final Map<String, Screen> shown = new ConcurrentHashMap<>();

    public ActivityTracker(Application application) {
        final ActivityCallback handler = new ActivityLifecycleHandler(this);
        // Registration happens in the constructor, so a tracker sees only activities resumed after
        // it exists; each tracker adds its own callbacks and none are removed here.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) {
                handler.onActivityChanged(activity);
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Registering the same class again replaces its Screen, so the later name wins.
     */
    public void track(Class<? extends Activity> activityClass, String name) {
        screens.put(activityClass, new Screen(name));
    }

    public String getCurrent() {
        return current.get();
    }

    boolean isTracked(Activity activity) {
        return screens.containsKey(activity.getClass());
    }

    Screen getTracked(Activity activity) {
        return screens.get(activity.getClass());
    }

    /**
     * A null screen removes the instance's entry, so shown holds only instances recorded with a
     * tracked Screen.
     */
    void applyTracked(Screen screen, String key) {
        if (screen == null) {
            shown.remove(key);
        } else {
            shown.put(key, screen);
        }
    }

    /**
     * Gives the simple name, e.g. HomeActivity for the test's nested class, not the qualified or
     * binary name.
     */
    String defaultName(Activity activity) {
        return activity.getClass().getSimpleName();
    }

    static class Screen {
        private final String name;

        Screen(String name) {
            this.name = name;
        }

        String getName() {
            return name;
        }
    }
}
