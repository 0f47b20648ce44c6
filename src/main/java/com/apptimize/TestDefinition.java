/*
 * Stored entry for an experiment: its name and the variant method to run, which recordAccess
 * reports and getTestInfos lists. The session tests expect a method the test class lacks to fall
 * back to baseline.
 */
package com.apptimize;

public class TestDefinition extends StoredEntry {
    private final String name;
    private final String methodName;

    public TestDefinition(String name, String methodName, boolean usesDefault, Object value, String type) {
        super(usesDefault, value, type);
        this.name = name;
        this.methodName = methodName;
    }

    String getName() {
        return name;
    }

    String getMethodName() {
        return methodName;
    }
}
