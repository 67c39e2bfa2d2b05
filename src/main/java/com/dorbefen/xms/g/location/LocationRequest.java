/*
 * Exposes fixed location priority numbers through static getters, running from high accuracy at
 * 100 to no power at 105, with gaps between them.
 */
package com.dorbefen.xms.g.location;

/**
 * Location priorities, with the values of Google's LocationRequest.
 */
public class LocationRequest {
    public static int getPRIORITY_HIGH_ACCURACY() { return 100; }
    public static int getPRIORITY_BALANCED_POWER_ACCURACY() { return 102; }
    public static int getPRIORITY_LOW_POWER() { return 104; }
    public static int getPRIORITY_NO_POWER() { return 105; }
}
