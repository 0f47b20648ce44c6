/*
 * Keeps one user's session data in concurrent collections: entries from applied results, the keys
 * read so far, named values, an append-only event log, and values grouped by UserScope id.
 * recordAccess marks a key as accessed and, when its entry is a TestDefinition and a listener is
 * set, reports the run; getTestInfos later reads the accessed set to flag which tests were
 * recorded. putEntries only adds or replaces entries and never removes any.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionStore {
    private final String userId;
    /**
     * TestDefinitions and plain variable entries share this one map.
     */
    final Map<String, StoredEntry> entries = new ConcurrentHashMap<>();
    /**
     * A key is added even when no entry stands behind it, as the runTestByName test shows with
     * 'adhoc'.
     */
    final Set<String> accessed = ConcurrentHashMap.newKeySet();
    final Map<String, Object> values = new ConcurrentHashMap<>();
    final List<Event> events = new CopyOnWriteArrayList<>();
    final Map<Long, Map<String, Object>> userData = new ConcurrentHashMap<>();
    /**
     * Volatile, and read once into a local in recordAccess, so a concurrent set cannot change it
     * between the null check and the call.
     */
    private volatile Apptimize.OnExperimentRunListener listener;

    public SessionStore(String userId) {
        this.userId = userId;
    }

    StoredEntry getEntry(String key) {
        return entries.get(key);
    }

    void putEntries(Map<String, StoredEntry> newEntries) {
        entries.putAll(newEntries);
    }

    void recordAccess(String key) {
        accessed.add(key);
        StoredEntry entry = entries.get(key);
        Apptimize.OnExperimentRunListener current = listener;
        // Plain entries are marked accessed but never reported; a null listener also skips the
        // report.
        if (entry instanceof TestDefinition && current != null) {
            TestDefinition def = (TestDefinition) entry;
            current.onExperimentRun(def.getName(), def.getMethodName());
        }
    }

    void setExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        this.listener = listener;
    }

    /**
     * Keyed by the definition's name, not the map key, so if two definitions share a name only one
     * of them survives.
     */
    Map<String, ApptimizeTestInfo> getTestInfos() {
        Map<String, ApptimizeTestInfo> infos = new HashMap<>();
        for (Map.Entry<String, StoredEntry> entry : entries.entrySet()) {
            if (entry.getValue() instanceof TestDefinition) {
                TestDefinition def = (TestDefinition) entry.getValue();
                infos.put(def.getName(), new ApptimizeTestInfo(def.getName(), def.getMethodName(),
                        accessed.contains(entry.getKey())));
            }
        }
        return infos;
    }

    void setValue(String name, Object value) {
        values.put(name, value);
    }

    /**
     * Shares the map with setValue, so a name written by both keeps the last write; the double is
     * boxed.
     */
    void setDouble(String key, double value) {
        values.put(key, value);
    }

    void removeValue(String name) {
        values.remove(name);
    }

    /**
     * The detail holds the boxed value, so an event's detail is either an EventKind or a Double.
     */
    void recordDouble(String eventName, double value) {
        events.add(new Event(eventName, value, null));
    }

    void recordEvent(String eventName, EventKind kind, Map<String, Object> userInfo) {
        events.add(new Event(eventName, kind, userInfo));
    }

    void setValueFor(UserScope scope, String name, Object value) {
        // computeIfAbsent creates the scope's map on first write, so scopes never share a map.
        userData.computeIfAbsent(scope.id, id -> new ConcurrentHashMap<>()).put(name, value);
    }

    void setValuesFor(UserScope scope, Map<String, Object> scopeValues) {
        userData.computeIfAbsent(scope.id, id -> new ConcurrentHashMap<>()).putAll(scopeValues);
    }

    void clearFor(UserScope scope) {
        userData.remove(scope.id);
    }

    Map<String, Object> getValuesFor(UserScope scope) {
        // Returns a copy, so changing it leaves the store untouched; an unknown scope gives an
        // empty map.
        return new HashMap<>(userData.getOrDefault(scope.id, Collections.emptyMap()));
    }

    Map<Long, Map<String, Object>> getUserData() {
        // A live read-only view: later writes show through it, and the inner maps it holds stay
        // writable.
        return Collections.unmodifiableMap(userData);
    }

    String getUserId() {
        return userId;
    }

    // One line of the event log: a name, its kind or value, and the user info as given.
    static class Event {
        final String name;
        final Object detail;
        final Map<String, Object> userInfo;

        Event(String name, Object detail, Map<String, Object> userInfo) {
            this.name = name;
            this.detail = detail;
            this.userInfo = userInfo;
        }
    }
}
