/*
 * Session description handed to SessionRuntime; it declares no members.
 */
package com.apptimize;

public class SessionInfo {
}
