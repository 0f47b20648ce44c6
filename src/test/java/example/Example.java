/*
 * Walks through the library as an app would: build a store and a session, push results through a
 * ResultsManager and wait for them, run an experiment, read a variable, record an event, set a
 * per-user value, then track activities. Each step prints what it produced.
 */
package example;

import android.app.Activity;
import android.app.Application;

import com.apptimize.ActivityTracker;
import com.apptimize.ApptimizeOptions;
import com.apptimize.ApptimizeSession;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeVar;
import com.apptimize.CacheHolder;
import com.apptimize.EventKind;
import com.apptimize.ResultsManager;
import com.apptimize.ResultsV3;
import com.apptimize.SessionInfo;
import com.apptimize.SessionRuntime;
import com.apptimize.SessionSettings;
import com.apptimize.SessionStore;
import com.apptimize.StoredEntry;
import com.apptimize.TestDefinition;
import com.apptimize.UserScope;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// How an app uses the library; run with `mvn -B test -Dtest=Example`. It prints, it asserts nothing.
@RunWith(RobolectricTestRunner.class)
public class Example {
    public static class CheckoutTest extends ApptimizeTest {
        public void baseline() {
            System.out.println("checkout ran: baseline");
        }

        public void variation1() {
            System.out.println("checkout ran: variation1");
        }
    }

    public static class HomeActivity extends Activity {
    }

    public static class CheckoutActivity extends Activity {
    }

    @Test
    public void run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        SessionStore store = new SessionStore("user-42");
        // The session and the manager share the same store, which is the only link between them.
        ApptimizeSession session = new ApptimizeSession(store, new SessionSettings(),
                new SessionRuntime(new SessionInfo()), app, "instance-1",
                new CacheHolder(), new CacheHolder(), new ApptimizeOptions());

        ResultsManager results = new ResultsManager(store);
        CountDownLatch applied = new CountDownLatch(1);
        // The listener counts down once apply has finished, and it runs on the executor thread.
        results.addListener(state -> applied.countDown());
        Map<String, StoredEntry> entries = new HashMap<>();
        entries.put("checkout", new TestDefinition("checkout", "variation1", false, null, null));
        entries.put("greeting", new StoredEntry(false, "hello", "string"));
        results.update(new ResultsV3(entries));
        // Listeners are told only after apply has put the entries in the store, so once the latch
        // opens the reads below see them.
        applied.await();
        System.out.println("results applied");

        // The stored variant is variation1, so this prints the variation1 line.
        session.runExperiment("checkout", new CheckoutTest());
        // Prints hello, the stored value, not the default hi.
        System.out.println("greeting: " + session.getVariable(new ApptimizeVar<>("greeting", "string", null, "hi")));
        session.recordEvent("purchase", EventKind.CUSTOM, Collections.singletonMap("sku", "a1"));
        System.out.println("event recorded: purchase");
        session.setValueFor(new UserScope(1), "tier", "gold");
        // A new UserScope with the same id reaches the same values, since the store keys scopes by
        // id.
        System.out.println("user 1 values: " + session.getValuesFor(new UserScope(1)));

        // Created after the session work, so it sees only activities resumed from here on.
        ActivityTracker tracker = new ActivityTracker(app);
        tracker.track(CheckoutActivity.class, "Checkout screen");
        Robolectric.buildActivity(HomeActivity.class).setup();
        // HomeActivity is untracked, so its simple class name is printed.
        System.out.println("current screen: " + tracker.getCurrent());
        Robolectric.buildActivity(CheckoutActivity.class).setup();
        // CheckoutActivity was registered, so this prints Checkout screen.
        System.out.println("current screen: " + tracker.getCurrent());
    }
}
