/*
 * Counts diagnostic events under the instance lock; the first record of an event stores 1, and
 * count returns 0 for an event never recorded.
 */
package com.apptimize;

import java.util.EnumMap;
import java.util.Map;

class Diagnostics {
    private final Map<DiagnosticEvent, Integer> counts = new EnumMap<>(DiagnosticEvent.class);

    synchronized void record(DiagnosticEvent event) {
        counts.merge(event, 1, Integer::sum);
    }

    synchronized int count(DiagnosticEvent event) {
        return counts.getOrDefault(event, 0);
    }
}
