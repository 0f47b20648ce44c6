/*
 * Exercises ApptimizeSession against a store preloaded in setUp with four TestDefinitions, a plain
 * string, an int marked usesDefault, and a list with a type name. Covers experiments, variables
 * with type checks, values and events, per-user scopes, property parsing and cache flushing.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Each variant appends its name to ran so tests can see which method was called; explode
     * throws and risky declares a checked exception, giving two failure paths.
     */
    public static class Checkout extends ApptimizeTest {
        final List<String> ran = new ArrayList<>();

        public void baseline() {
            ran.add("baseline");
        }

        public void variation1() {
            ran.add("variation1");
        }

        public void explode() {
            throw new IllegalStateException("boom");
        }

        public void risky() throws Exception {
            ran.add("risky");
        }
    }

    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh store, runtime
     * and caches, and results do not leak between tests.
     */
    private final SessionStore store = new SessionStore("user-1");
    private final SessionRuntime runtime = new SessionRuntime(new SessionInfo());
    private final CacheHolder cacheA = new CacheHolder();
    private final CacheHolder cacheB = new CacheHolder();
    private final Checkout test = new Checkout();
    private ApptimizeSession session;

    @Before
    public void setUp() {
        // Map keys match the definitions' names; 'gone' points at a method Checkout lacks, and
        // 'limit' has usesDefault set.
        Map<String, StoredEntry> entries = new HashMap<>();
        entries.put("checkout", new TestDefinition("checkout", "variation1", false, null, null));
        entries.put("crash", new TestDefinition("crash", "explode", false, null, null));
        entries.put("checked", new TestDefinition("checked", "risky", false, null, null));
        entries.put("gone", new TestDefinition("gone", "missing", false, null, null));
        entries.put("greeting", new StoredEntry(false, "hello", "string"));
        entries.put("limit", new StoredEntry(true, 7, "int"));
        entries.put("tags", new NamedTypeEntry(false, Arrays.asList("a", "b"), "list", "string"));
        store.putEntries(entries);
        session = new ApptimizeSession(store, new SessionSettings(), runtime, RuntimeEnvironment.getApplication(),
                "instance-1", cacheA, cacheB, new ApptimizeOptions());
    }

    @Test
    public void runExperimentRunsTheStoredVariantOrBaseline() {
        // Traced: checkout runs variation1; unknown has no entry and gone names no such method, so
        // both run baseline; checked names risky, which declares Exception, yet baseline is
        // expected and risky never appears in ran.
        assertNull(session.runExperiment("checkout", test));
        assertNull(session.runExperiment("unknown", test));
        assertNull(session.runExperiment("gone", test));
        assertNull(session.runExperiment("checked", test));
        assertEquals(Arrays.asList("variation1", "baseline", "baseline", "baseline"), test.ran);
        // A variant that throws is not rethrown: the exception comes back as the return value.
        assertTrue(session.runExperiment("crash", test) instanceof IllegalStateException);
    }

    @Test
    public void runTestByNameRunsTheNamedVariant() {
        // Runs a variant that has no stored entry and still marks the given test name as accessed.
        assertNull(session.runTestByName(test, "adhoc", "variation1"));
        assertEquals(Collections.singletonList("variation1"), test.ran);
        assertTrue(store.accessed.contains("adhoc"));
    }

    @Test
    public void experimentRunListenerHearsRunsAndTestInfosTellWhichRan() {
        List<String> heard = new ArrayList<>();
        // The listener hears the experiment name and the variant's method name, joined here by
        // ':'.
        session.setExperimentRunListener((experiment, variant) -> heard.add(experiment + ":" + variant));
        session.runExperiment("checkout", test);
        assertEquals(Collections.singletonList("checkout:variation1"), heard);
        Map<String, ApptimizeTestInfo> infos = session.getTestInfos();
        // Four TestDefinitions were loaded; the string, int and list entries are not tests.
        assertEquals(4, infos.size());
        assertEquals("variation1", infos.get("checkout").getVariantName());
        assertTrue(infos.get("checkout").isRecorded());
        // 'gone' was never run, so its key was never accessed.
        assertFalse(infos.get("gone").isRecorded());
    }

    @Test
    public void getVariableGivesTheStoredValueOrTheDefault() {
        // The first four reads find no mismatch: greeting's type matches, limit has usesDefault so
        // the default 3 wins over the stored 7, absent falls back to 'none', and tags matches both
        // type and type name.
        assertEquals("hello", session.getVariable(new ApptimizeVar<>("greeting", "string", null, "hi")));
        assertTrue(store.accessed.contains("greeting"));
        assertEquals(Integer.valueOf(3), session.getVariable(new ApptimizeVar<>("limit", "int", null, 3)));
        assertEquals("none", session.getVariable(new ApptimizeVar<>("absent", "string", null, "none")));
        assertEquals(Arrays.asList("a", "b"),
                session.getVariable(new ApptimizeVar<Object>("tags", "list", "string", null)));
        assertEquals(0, runtime.getDiagnostics().count(DiagnosticEvent.TYPE_MISMATCH));

        // Three mismatches follow, each giving the default: greeting asked as int, tags with type
        // name int instead of string, and greeting with a type name that its plain StoredEntry
        // lacks, so the count goes from 0 to 3.
        assertEquals(Integer.valueOf(1), session.getVariable(new ApptimizeVar<>("greeting", "int", null, 1)));
        assertEquals("x", session.getVariable(new ApptimizeVar<Object>("tags", "list", "int", "x")));
        assertEquals("hi", session.getVariable(new ApptimizeVar<>("greeting", "string", "string", "hi")));
        assertEquals(3, runtime.getDiagnostics().count(DiagnosticEvent.TYPE_MISMATCH));
    }

    @Test
    public void valuesAndEventsAreKept() {
        session.setValue("plan", "pro");
        session.setDouble("score", 2.5);
        session.removeValue("plan");
        // removeValue dropped plan, leaving only score, boxed as a Double.
        assertEquals(Collections.singletonMap("score", (Object) 2.5), store.values);

        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put("sku", "a1");
        session.recordEvent("purchase", EventKind.CUSTOM, userInfo);
        session.recordDouble("revenue", 9.5);
        // The later assertion expects the event to keep 'a1', so the recorded user info must not
        // follow this change.
        userInfo.put("sku", "changed");
        assertEquals(2, store.events.size());
        assertEquals("purchase", store.events.get(0).name);
        assertEquals(EventKind.CUSTOM, store.events.get(0).detail);
        assertEquals(Collections.singletonMap("sku", "a1"), store.events.get(0).userInfo);
        assertEquals("revenue", store.events.get(1).name);
        // A double event keeps the number itself as its detail.
        assertEquals(9.5, store.events.get(1).detail);
    }

    @Test
    public void userScopesKeepTheirValuesApart() {
        UserScope one = new UserScope(1);
        UserScope two = new UserScope(2);
        session.setValueFor(one, "tier", "gold");
        session.setValuesFor(two, Collections.singletonMap("tier", "silver"));
        assertEquals(Collections.singletonMap("tier", "gold"), session.getValuesFor(one));
        // getUserData is keyed by the scope's long id, hence 2L.
        assertEquals(Collections.singletonMap("tier", "silver"), session.getUserData().get(2L));
        assertEquals(2, session.getUserData().size());
        session.clearFor(one);
        // Clearing a scope removes its key entirely rather than leaving an empty map.
        assertEquals(Collections.singleton(2L), session.getUserData().keySet());
        // An unknown scope reads as empty, not null.
        assertTrue(session.getValuesFor(new UserScope(9)).isEmpty());
        assertEquals("user-1", session.getUserId());
    }

    @Test
    public void propertiesAreValidatedAndRead() throws PropertyException {
        Properties props = new Properties();
        // The value is padded with spaces; the reads below expect it trimmed to '42'.
        props.setProperty("", " 42 ");
        ApptimizeSession.validateProperties(props);
        assertEquals("42", ApptimizeSession.readRawString(props));
        assertEquals(Long.valueOf(42), ApptimizeSession.readLongProperty(props));
        // '42' reads as false here, and readBooleanOrNull gives Boolean.FALSE where a missing
        // property would give null.
        assertFalse(ApptimizeSession.readBoolean(props));
        assertEquals(Boolean.FALSE, ApptimizeSession.readBooleanOrNull(props));
        assertEquals("42", ApptimizeSession.readMappedKey(props));
        assertEquals("42", ApptimizeSession.readMappedValue(props));

        Properties empty = new Properties();
        // With no property, the optional readers return null instead of throwing, while
        // readBoolean returns false.
        assertNull(ApptimizeSession.readLongProperty(empty));
        assertNull(ApptimizeSession.readBooleanOrNull(empty));
        assertNull(ApptimizeSession.readOptionalString(empty));
        assertNull(ApptimizeSession.readMappedKey(empty));
        assertNull(ApptimizeSession.readMappedValue(empty));
        assertFalse(ApptimizeSession.readBoolean(empty));

        // A value that is not a number makes readLongProperty throw PropertyException instead of
        // returning null.
        props.setProperty("", "x");
        try {
            ApptimizeSession.readLongProperty(props);
            fail();
        } catch (PropertyException expected) {
        }
        Properties unknown = new Properties();
        unknown.setProperty("colour", "red");
        try {
            // An unrecognised key fails validation, and the message names it.
            ApptimizeSession.validateProperties(unknown);
            fail();
        } catch (Exception expected) {
            assertTrue(expected instanceof PropertyException);
            assertTrue(expected.getMessage().contains("colour"));
        }
    }

    @Test
    public void flushCachesEmptiesBothCaches() {
        cacheA.getCache().put("a", 1);
        cacheB.getCache().put("b", 2);
        // Both holders passed to the constructor are flushed, not just one.
        session.flushCaches();
        assertNull(cacheA.getCache().get("a"));
        assertNull(cacheB.getCache().get("b"));
    }
}
