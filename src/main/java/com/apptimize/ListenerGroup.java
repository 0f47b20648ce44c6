/*
 * Hands a ListenerNotifier for this group to the shared single-thread executor, so listeners are
 * called on that thread and not the caller's.
 */
package com.apptimize;

class ListenerGroup {
    final ResultsManager parent;

    ListenerGroup(ResultsManager parent) {
        this.parent = parent;
    }

    void notifyListeners() {
        TaskRunner.run(ResultsManager.executor, new ListenerNotifier(this));
    }
}
