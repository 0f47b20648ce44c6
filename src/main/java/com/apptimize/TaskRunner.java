/*
 * Passes a task to the given executor; a rejection from execute reaches the caller.
 */
package com.apptimize;

import java.util.concurrent.Executor;

class TaskRunner {
    static void run(Executor executor, Runnable task) {
        executor.execute(task);
    }
}
