/*
 * Describes one variable by key, type, a second type name that may be null, and a default; the
 * fields are package-private and are read through VarAccessor.
 */
package com.apptimize;

public class ApptimizeVar<T> {
    final String name;
    final String type;
    final String typeName;
    final T defaultValue;

    public ApptimizeVar(String name, String type, String typeName, T defaultValue) {
        this.name = name;
        this.type = type;
        this.typeName = typeName;
        this.defaultValue = defaultValue;
    }
}
