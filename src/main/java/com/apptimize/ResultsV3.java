/*
 * Wraps one batch of entries keyed by name; the map is kept as passed, not copied.
 */
package com.apptimize;

import java.util.Map;

public class ResultsV3 {
    private final Map<String, StoredEntry> entries;

    public ResultsV3(Map<String, StoredEntry> entries) {
        this.entries = entries;
    }

    Map<String, StoredEntry> getEntries() {
        return entries;
    }
}
