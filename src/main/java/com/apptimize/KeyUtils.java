/*
 * String helpers: buildKey joins prefix, optional middle and name, dropping a null middle;
 * describeKey wraps a key in single quotes.
 */
package com.apptimize;

class KeyUtils {
    static String buildKey(String prefix, String middle, String name) {
        return middle == null ? prefix + name : prefix + middle + name;
    }

    static String describeKey(String key) {
        return "'" + key + "'";
    }
}
