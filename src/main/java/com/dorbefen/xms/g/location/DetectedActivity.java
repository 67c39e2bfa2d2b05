/*
 * Exposes fixed activity type numbers through static getters; the values jump from 2 to 7, so they
 * are not a contiguous range.
 */
package com.dorbefen.xms.g.location;

/**
 * Activity types, with the values of Google's DetectedActivity.
 */
public class DetectedActivity {
    public static int getIN_VEHICLE() { return 0; }
    public static int getON_BICYCLE() { return 1; }
    public static int getON_FOOT() { return 2; }
    public static int getWALKING() { return 7; }
    public static int getRUNNING() { return 8; }
}
