/*
 * Checked exception for a property that fails validation or parsing.
 */
package com.apptimize;

public class PropertyException extends Exception {
    public PropertyException(String message) {
        super(message);
    }
}
