/*
 * Defers applying new results: when run, it submits a ResultsApplyTask wrapping itself to
 * ResultsManager's shared executor through TaskRunner.
 */
package com.apptimize;

class ResultsUpdateTask implements Runnable {
    final ResultsManager owner;
    final ResultsV3 newResultsV3;

    ResultsUpdateTask(ResultsManager owner, ResultsV3 results) {
        this.owner = owner;
        this.newResultsV3 = results;
    }

    public void run() {
        TaskRunner.run(ResultsManager.executor, new ResultsApplyTask(this));
    }
}
