package com.apptimize;

/**
 * Immutable snapshot of one test: its name, the variant method the store holds for it, and whether
 * the store has recorded an access to its key. SessionStore.getTestInfos builds these, and nothing
 * changes them after construction.
 */
public class ApptimizeTestInfo {
    private final String testName;
    private final String variantName;
    private final boolean recorded;

    ApptimizeTestInfo(String testName, String variantName, boolean recorded) {
        this.testName = testName;
        this.variantName = variantName;
        this.recorded = recorded;
    }

    public String getTestName() {
        return testName;
    }

    public String getVariantName() {
        return variantName;
    }

    public boolean isRecorded() {
        return recorded;
    }
}
