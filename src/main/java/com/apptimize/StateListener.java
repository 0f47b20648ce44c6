/*
 * Callback that receives the ResultsV3 after the manager has applied it.
 */
package com.apptimize;

public interface StateListener {
    void onStateChanged(ResultsV3 state);
}
