/*
 * Options object handed to the session's constructor; it declares no members.
 */
package com.apptimize;

public class ApptimizeOptions {
}
