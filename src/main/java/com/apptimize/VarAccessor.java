/*
 * Static getters over ApptimizeVar's package-private fields, exposing its name as the key, plus
 * its type, type name and default value.
 */
package com.apptimize;

class VarAccessor {
    static <T> T getDefaultValue(ApptimizeVar<T> var) {
        return var.defaultValue;
    }

    static String getKey(ApptimizeVar<?> var) {
        return var.name;
    }

    static String getType(ApptimizeVar<?> var) {
        return var.type;
    }

    static String getTypeName(ApptimizeVar<?> var) {
        return var.typeName;
    }
}
