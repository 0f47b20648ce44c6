/*
 * A StoredEntry with an extra type name; the session tests expect a variable's type name to match
 * it before the stored value is returned.
 */
package com.apptimize;

public class NamedTypeEntry extends StoredEntry {
    private final String typeName;

    public NamedTypeEntry(boolean usesDefault, Object value, String type, String typeName) {
        super(usesDefault, value, type);
        this.typeName = typeName;
    }

    String getTypeName() {
        return typeName;
    }
}
