/*
 * Describes one setting as plain immutable data: its key, a type code, a default, a floor, the
 * name of a converting method, and two flags for JSON loading and resetting.
 */
package com.dorbefen.locationmanager.settings;

/**
 * One setting of SettingsManager: the field and preference named key, kept as type
 * (0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long, 5 JSONObject, 6 JSONArray).
 */
public class PreferenceEntry {
    public final String key;
    /**
     * One of the codes 0..6 listed above; nothing here checks the range.
     */
    public final int type;
    public final Object defaultValue;
    // Values under minValue are raised to it.
    public final Object minValue;
    // Name of a SettingsManager method that turns the stored value into the field's value.
    public final String setter;
    // Not read from a JSON configuration.
    public final boolean skipJson;
    // A stored value is kept when the settings go back to their defaults.
    public final boolean keepStored;

    /**
     * Stores every argument unchecked, so nothing here makes sure defaultValue or minValue fits
     * the class that type names.
     */
    public PreferenceEntry(String key, int type, Object defaultValue, Object minValue, String setter, boolean skipJson, boolean keepStored) {
        this.key = key;
        this.type = type;
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.setter = setter;
        this.skipJson = skipJson;
        this.keepStored = keepStored;
    }
}
