/*
 * One mutable static boolean shared by every caller; the tests set it and restore it to false.
 */
package com.apptimize;

class ControlFlags {
    static boolean flag;
}
