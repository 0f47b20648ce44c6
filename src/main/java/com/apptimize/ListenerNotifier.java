/*
 * Runnable that hands the parent's current state to each listener the parent reports, in the order
 * getListeners yields them.
 */
package com.apptimize;

// Notify all listeners that something has changed
class ListenerNotifier implements Runnable {
    final ListenerGroup owner;

    ListenerNotifier(ListenerGroup owner) {
        this.owner = owner;
    }

    public void run() {
        for (StateListener handler : this.owner.parent.getListeners()) {
            handler.onStateChanged(this.owner.parent.state);
        }
    }
}
