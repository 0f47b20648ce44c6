/*
 * Checks that ResultsManager.update writes entries into the shared store and tells every listener,
 * and that a session built on the same store then sees them. A second update adds a new key
 * without dropping the earlier one.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResultsManagerTest {
    // The apply task queues the listeners' notifier behind itself: wait for both.
    private static void drainExecutor() throws Exception {
        // Each empty task finishes only after everything queued before it, because the executor
        // has one thread and runs tasks in order.
        ResultsManager.executor.submit(() -> { }).get();
        ResultsManager.executor.submit(() -> { }).get();
    }

    @Test
    public void updateAppliesResultsAndTellsEveryListener() throws Exception {
        SessionStore store = new SessionStore("user-1");
        // The session is never linked to the manager; it sees new results only because both hold
        // the same store.
        ApptimizeSession session = new ApptimizeSession(store, new SessionSettings(),
                new SessionRuntime(new SessionInfo()), RuntimeEnvironment.getApplication(), "instance-1",
                new CacheHolder(), new CacheHolder(), new ApptimizeOptions());
        ResultsManager manager = new ResultsManager(store);
        List<ResultsV3> first = new ArrayList<>();
        List<ResultsV3> second = new ArrayList<>();
        manager.addListener(first::add);
        manager.addListener(second::add);

        Map<String, StoredEntry> entries = new HashMap<>();
        entries.put("checkout", new TestDefinition("checkout", "variation1", false, null, null));
        entries.put("greeting", new StoredEntry(false, "hello", "string"));
        ResultsV3 results = new ResultsV3(entries);
        manager.update(results);
        drainExecutor();
        assertEquals(Collections.singletonList(results), first);
        assertEquals(Collections.singletonList(results), second);
        SessionTest.Checkout test = new SessionTest.Checkout();
        // null means the stored variant ran without throwing.
        assertNull(session.runExperiment("checkout", test));
        assertEquals(Collections.singletonList("variation1"), test.ran);
        // The stored 'hello' wins over the default 'hi'.
        assertEquals("hello", session.getVariable(new ApptimizeVar<>("greeting", "string", null, "hi")));

        ResultsV3 more = new ResultsV3(Collections.singletonMap("limit", new StoredEntry(false, 9, "int")));
        // Set only for the second update and restored in finally so other tests see it false.
        ControlFlags.flag = true;
        try {
            manager.update(more);
            drainExecutor();
        } finally {
            ControlFlags.flag = false;
        }
        // Listeners receive the exact ResultsV3 object passed to update, at index 1 after the
        // first batch.
        assertSame(more, first.get(1));
        assertSame(more, second.get(1));
        assertEquals(Integer.valueOf(9), session.getVariable(new ApptimizeVar<>("limit", "int", null, 1)));
        // greeting survived because apply merges with putAll instead of replacing all entries.
        assertEquals("hello", session.getVariable(new ApptimizeVar<>("greeting", "string", null, "hi")));
    }
}
