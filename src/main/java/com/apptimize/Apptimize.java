/*
 * Public holder for the listener that SessionStore calls with an experiment's name and its
 * variant's method name.
 */
package com.apptimize;

public class Apptimize {
    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName);
    }
}
