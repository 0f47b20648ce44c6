/*
 * Kind tag that recordEvent stores as an event's detail.
 */
package com.apptimize;

public enum EventKind {
    CUSTOM
}
