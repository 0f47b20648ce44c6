/*
 * Kinds of problem that Diagnostics counts; the tests count variable type mismatches with it.
 */
package com.apptimize;

enum DiagnosticEvent {
    TYPE_MISMATCH
}
