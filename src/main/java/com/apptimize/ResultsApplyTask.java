/*
 * Runnable that applies the new results held by its update task to that task's manager.
 */
package com.apptimize;

class ResultsApplyTask implements Runnable {
    final ResultsUpdateTask owner;

    ResultsApplyTask(ResultsUpdateTask owner) {
        this.owner = owner;
    }

    public void run() {
        owner.owner.apply(owner.newResultsV3);
    }
}
