/*
 * Applies a batch of results: apply merges the entries into the SessionStore, replaces state, then
 * queues listener notification on the shared single-thread executor. update hands the batch to a
 * ResultsUpdateTask. The tests wait on the executor before checking, so listeners must be expected
 * to run after update returns.
 */
package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ResultsManager {
    /**
     * Static, so every manager shares one worker thread and its tasks run in submission order.
     */
    static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final SessionStore store;
    private final List<StateListener> listeners = new CopyOnWriteArrayList<>();
    private final ListenerGroup listenerGroup = new ListenerGroup(this);
    /**
     * Volatile so readers on other threads see the state written by apply.
     */
    volatile ResultsV3 state;

    public ResultsManager(SessionStore store) {
        this.store = store;
    }

    public void addListener(StateListener listener) {
        listeners.add(listener);
    }

    List<StateListener> getListeners() {
        return listeners;
    }

    public void update(ResultsV3 results) {
        new ResultsUpdateTask(this, results).run();
    }

    void apply(ResultsV3 results) {
        // putAll merges, so keys missing from the new batch keep their old entries.
        store.putEntries(results.getEntries());
        state = results;
        // Notifying last means listeners run after both the store and state are updated.
        listenerGroup.notifyListeners();
    }
}
