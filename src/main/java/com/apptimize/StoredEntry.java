/*
 * One stored value with its type tag and a usesDefault flag; the session tests expect an entry
 * with usesDefault set to yield the variable's own default rather than the stored value.
 */
package com.apptimize;

public class StoredEntry {
    private final boolean usesDefault;
    private final Object value;
    private final String type;

    public StoredEntry(boolean usesDefault, Object value, String type) {
        this.usesDefault = usesDefault;
        this.value = value;
        this.type = type;
    }

    boolean usesDefault() {
        return usesDefault;
    }

    Object getValue() {
        return value;
    }

    String getType() {
        return type;
    }
}
