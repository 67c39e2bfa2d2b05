/*
 * Keeps the location service's settings in static fields backed by private SharedPreferences. A
 * table of PreferenceEntry records drives this: each record gives a setting's field, type code,
 * default, minimum, optional converter and flags. init opens the store and restores every field.
 * It then compares a manifest token with a digest built from the package name and, depending on
 * the result and build flags, may reset settings that are not kept. loadFromJson layers a JSON
 * configuration on top, while buildSettingsJson and dumpSettings report what is stored. Fields are
 * written by reflection using the entry key, so init must run before anything that touches prefs.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.playservices.PlayServicesHelper;
import com.dorbefen.tslocationmanager.Application;
import com.dorbefen.xms.g.location.DetectedActivity;
import com.dorbefen.xms.g.location.LocationRequest;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;

public class SettingsManager {

    public static final String FIRST_KEY_NAME               = Application.decode("");
    public static final String SECOND_KEY_NAME              = Application.decode("");
    public static final String THIRD_KEY_NAME               = Application.decode("");
    public static final String VERSION                      = Application.decode("");

    public static final String EMPTY_PREFIX                 = "";
    public static final String EMPTY_SUFFIX                 = "";
    public static final String DEFAULT_HOST                 = Application.decode("");
    public static final String DEFAULT_PATH                 = "";
    public static final String EMPTY_BODY                   = "";
    public static final String DEFAULT_AGENT                = Application.decode("");
    private static final String LOG_TAG                     = Application.decode("");
    public static final String ACCOUNT_KEY                  = Application.decode("");
    public static final String EMPTY_TOKEN                  = "";
    public static final String EMPTY_SECRET                 = "";
    public static final String DEFAULT_REGION               = Application.decode("");
    public static final Float DEFAULT_ACCURACY              = 100f;

    public static final long SAMPLE_PERIOD          = 5;
    public static final float DISTANCE_FILTER       = 100f;
    public static final long REQUEST_TIMEOUT        = 10000;
    public static final int BATTERY_LOW_LEVEL       = 75;
    public static final boolean VERBOSE             = false;
    public static final int MODE_NONE               = 0;
    public static final boolean USE_GPS             = false;
    public static final int MODE_SINGLE            = 1;
    public static final int NO_VALUE                = -1;
    public static final boolean DEFAULT_ENABLED     = true;
    public static final boolean ALLOW_STOP          = false;
    public static final int NOT_SET                 = -1;
    public static final boolean ALLOW_CELL          = false;
    public static final boolean ALLOW_BACKGROUND    = true;
    public static final boolean ALLOW_WIFI          = false;
    public static final boolean IS_DEBUG_BUILD      = false;
    public static final int INVALID_VALUE           = -1;
    public static final boolean SECURE_MODE         = false;
    public static final int DEFAULT_LOG_LEVEL       = 5;
    public static final int DEFAULT_LOG_HISTORY     = 3;
    public static final int DEFAULT_PRIORITY        = 0;
    public static final long DEFAULT_MINIMUM_ACTIVITY_RECOGNITION_INTERVAL = 1000;
    public static final long DEFAULT_ACTIVITY_RECOGNITION_INTERVAL = 10000;
    public static final long MILLIS_PER_SECOND      = 1000;
    public static final boolean DEFAULT_ACTIVE      = true;
    public static final boolean DEFAULT_INACTIVE    = false;
    public static final long ZERO_MILLIS            = 0;
    public static final int DEFAULT_LIMIT           = 25;

    /**
     * Boxed defaults used directly in the entry table; each one's class must match its entry's
     * type code, because readPreference and writePreference cast the default to that boxed type.
     */
    public static final Float DEFAULT_DISTANCE = 10f;
    public static final Integer DEFAULT_INTERVAL_SECONDS = 60;
    public static final Float DEFAULT_MULTIPLIER = 1f;
    public static final Integer MAX_RECORDS = 25;
    public static final Boolean DISABLED = false;
    public static final Integer ZERO_VALUE = 0;
    public static final Integer DEFAULT_POST_TIMEOUT = 60000;
    public static final Integer DEFAULT_TIMEOUT_MINUTES = ZERO_VALUE;
    /**
     * Used as the "no value" result in readPreference and readFromJson, so comparisons against it
     * are plain null checks.
     */
    public static final String NULL_MARKER = null;

    /**
     * Each field from here to pausable is assigned reflectively by setFieldValue, looked up by its
     * entry key. Its name must therefore equal that key exactly, and its declared type must accept
     * what resolveDefault returns. The fields stay null until init has run.
     */
    public static Long maxAge;
    public static Integer batchSize;
    public static ArrayList<Integer> activityTypes;
    public static Boolean startOnBoot;
    public static Integer retryLimit;
    public static Long lastSyncTime;
    public static Boolean autoSync;
    public static Boolean headlessEnabled;
    public static Integer sampleCount;
    public static Integer maxRetries;
    public static String lastError;
    public static String tag;
    public static Boolean locationEnabled;
    public static Integer maxDistance;
    public static Boolean stopOnTerminate;
    public static Integer desiredAccuracy;
    public static JSONObject pendingConfig;
    public static JSONObject configJson;
    public static JSONObject extraConfig;
    public static String metricsUrl;
    public static String apiHost;
    public static String apiKey;
    public static String licenseKey;
    public static Integer stopTimeout;
    public static Long lastLocationTime;
    public static Boolean enableBackgroundLocation;
    public static Boolean pendingRestart;
    public static Boolean motionDetection;
    public static Integer minimumActivityRecognitionInterval;
    public static Boolean stationary;
    public static Boolean fastestLocationUpdates;
    public static Boolean autoStart;
    public static Boolean debugLogs;
    public static Boolean scheduled;
    public static Boolean disableStopDetection;
    public static Integer speedLimit;
    public static Boolean androidOPlus;
    public static Boolean serviceStarted;
    public static Integer batteryLevel;
    public static Boolean motionActive;
    public static String buildId;
    public static String provider;
    public static String hostname;
    public static Boolean geoEnabled;
    public static String platform;
    public static Float accuracy;
    public static String userId;
    public static Float baseDistance;
    public static String fallbackId;
    public static Integer activityRecognitionInterval;
    public static String taskType;
    public static Float sensitivity;
    public static JSONArray rules;
    public static Long lastActivityTime;
    public static String sessionId;
    public static Long startTime;
    public static Boolean foreground;
    public static Integer minDistance;
    public static String deviceId;
    public static Long lastUpdate;
    public static Integer timeoutSeconds;
    public static Boolean usingGps;
    public static Float multiplier;
    public static Boolean pausable;

    /**
     * These initializers only hold until init, which overwrites all three from stored or default
     * values.
     */
    public static Boolean geofencingEnabled          = DISABLED;
    public static Integer logLevel                   = DEFAULT_LOG_LEVEL;
    public static Integer logHistory                 = DEFAULT_LOG_HISTORY;

    /**
     * Assigned only in init; every method that reads or edits it depends on init having run first.
     */
    private static SharedPreferences prefs;

    /**
     * The list order is the order in which init, loadFromJson, saveSettings and buildSettingsJson
     * visit settings. Type codes follow readPreference: 0 String, 1 Integer, 2 Float, 3 Boolean, 4
     * Long, 5 JSONObject, 6 JSONArray.
     */
    public static ArrayList<PreferenceEntry> entries = new ArrayList<>();
    // One entry a setting: key (its field's name), type, default, minimum, setter, skipJson, keepStored.
    // The state that the class sets itself is neither read from JSON nor put back to its default.
    static {
        entries.add(new PreferenceEntry("maxAge", 4, ZERO_MILLIS, null, null, false, false));
        entries.add(new PreferenceEntry("batchSize", 1, MAX_RECORDS, null, null, false, false));
        // The stored value is a String, but the setter turns it into the ArrayList of activity
        // constants held by the activityTypes field; the conversion reruns on every restore.
        entries.add(new PreferenceEntry("activityTypes", 0, EMPTY_PREFIX, null, "parseActivityTypes", false, false));
        entries.add(new PreferenceEntry("startOnBoot", 3, DISABLED, null, null, false, false));
        // With skipJson and keepStored both true, a JSON config cannot change this value, and
        // saveSettings leaves it alone once it is in storage.
        entries.add(new PreferenceEntry("retryLimit", 1, ZERO_VALUE, null, null, true, true));
        entries.add(new PreferenceEntry("lastSyncTime", 4, ZERO_MILLIS, null, null, false, false));
        entries.add(new PreferenceEntry("autoSync", 3, DISABLED, null, null, false, false));
        entries.add(new PreferenceEntry("headlessEnabled", 3, DISABLED, null, null, false, false));
        entries.add(new PreferenceEntry("sampleCount", 1, ZERO_VALUE, null, null, false, false));
        entries.add(new PreferenceEntry("maxRetries", 1, ZERO_VALUE, null, null, false, false));
        entries.add(new PreferenceEntry("lastError", 0, EMPTY_PREFIX, null, null, true, true));
        entries.add(new PreferenceEntry("tag", 0, EMPTY_PREFIX, null, null, false, false));
        entries.add(new PreferenceEntry("locationEnabled", 3, DEFAULT_ENABLED, null, null, false, false));
        entries.add(new PreferenceEntry("maxDistance", 1, ZERO_VALUE, null, null, false, false));
        entries.add(new PreferenceEntry("stopOnTerminate", 3, DISABLED, null, null, false, false));
        // The stored integer is passed through toLocationPriority before reaching the field, so
        // the field holds a LocationRequest priority rather than the raw number.
        entries.add(new PreferenceEntry("desiredAccuracy", 1, DEFAULT_PRIORITY, null, "toLocationPriority", false, false));
        entries.add(new PreferenceEntry("pendingConfig", 5, new JSONObject(), null, null, false, false));
        entries.add(new PreferenceEntry("configJson", 5, new JSONObject(), null, null, false, false));
        entries.add(new PreferenceEntry("extraConfig", 5, new JSONObject(), null, null, false, false));
        entries.add(new PreferenceEntry("metricsUrl", 0, EMPTY_PREFIX, null, null, false, false));
        entries.add(new PreferenceEntry("apiHost", 0, DEFAULT_HOST, null, null, false, false));
        entries.add(new PreferenceEntry("apiKey", 0, EMPTY_PREFIX, null, null, false, false));
        entries.add(new PreferenceEntry("licenseKey", 0, EMPTY_TOKEN, null, null, false, false));
        entries.add(new PreferenceEntry("stopTimeout", 1, DEFAULT_TIMEOUT_MINUTES, null, null, false, false));
        entries.add(new PreferenceEntry("lastLocationTime", 4, ZERO_MILLIS, null, null, true, true));
        entries.add(new PreferenceEntry("enableBackgroundLocation", 3, ALLOW_BACKGROUND, null, null, false, false));
        entries.add(new PreferenceEntry("pendingRestart", 3, DISABLED, null, null, false, false));
        entries.add(new PreferenceEntry("motionDetection", 3, DISABLED, null, null, false, false));
        // The cast is needed because the constant is a long, while type 1 makes readPreference
        // cast the default to Integer; a Long default here would fall into the ClassCastException
        // path.
        entries.add(new PreferenceEntry("minimumActivityRecognitionInterval", 1, (int) DEFAULT_MINIMUM_ACTIVITY_RECOGNITION_INTERVAL, null, null, false, false));
        entries.add(new PreferenceEntry("stationary", 3, DISABLED, null, null, false, false));
        entries.add(new PreferenceEntry("fastestLocationUpdates", 3, DISABLED, null, null, false, false));
        entries.add(new PreferenceEntry("autoStart", 3, DISABLED, null, null, false, false));
        entries.add(new PreferenceEntry("debugLogs", 3, VERBOSE, null, null, false, false));
        entries.add(new PreferenceEntry("scheduled", 3, DISABLED, null, null, false, false));
        entries.add(new PreferenceEntry("disableStopDetection", 3, DISABLED, null, null, false, false));
        entries.add(new PreferenceEntry("speedLimit", 1, ZERO_VALUE, null, null, false, false));
        entries.add(new PreferenceEntry("androidOPlus", 3, DISABLED, null, null, true, true));
        entries.add(new PreferenceEntry("serviceStarted", 3, DISABLED, null, null, true, true));
        entries.add(new PreferenceEntry("batteryLevel", 1, BATTERY_LOW_LEVEL, null, null, false, false));
        entries.add(new PreferenceEntry("motionActive", 3, DEFAULT_ACTIVE, null, null, true, true));
        entries.add(new PreferenceEntry("buildId", 0, EMPTY_PREFIX, null, null, false, false));
        entries.add(new PreferenceEntry("provider", 0, EMPTY_PREFIX, null, null, true, true));
        entries.add(new PreferenceEntry("hostname", 0, DEFAULT_HOST, null, null, false, false));
        entries.add(new PreferenceEntry("geoEnabled", 3, DISABLED, null, null, true, true));
        entries.add(new PreferenceEntry("platform", 0, EMPTY_PREFIX, null, null, false, false));
        entries.add(new PreferenceEntry("accuracy", 2, DEFAULT_ACCURACY, null, null, true, true));
        entries.add(new PreferenceEntry("userId", 0, EMPTY_PREFIX, null, null, false, false));
        entries.add(new PreferenceEntry("baseDistance", 2, DEFAULT_DISTANCE, null, null, true, true));
        entries.add(new PreferenceEntry("fallbackId", 0, EMPTY_PREFIX, null, null, false, false));
        // The only entry with a minimum: a JSON value of 500 is raised to 1000 by readFromJson,
        // while 20000 passes unchanged.
        entries.add(new PreferenceEntry("activityRecognitionInterval", 1, (int) DEFAULT_ACTIVITY_RECOGNITION_INTERVAL, (int) DEFAULT_MINIMUM_ACTIVITY_RECOGNITION_INTERVAL, null, false, false));
        entries.add(new PreferenceEntry("taskType", 0, EMPTY_PREFIX, null, null, false, false));
        entries.add(new PreferenceEntry("sensitivity", 2, 0f, null, null, false, false));
        entries.add(new PreferenceEntry("rules", 6, new JSONArray(), null, null, false, false));
        entries.add(new PreferenceEntry("lastActivityTime", 4, ZERO_MILLIS, null, null, false, false));
        entries.add(new PreferenceEntry("sessionId", 0, EMPTY_PREFIX, null, null, false, false));
        entries.add(new PreferenceEntry("startTime", 4, ZERO_MILLIS, null, null, false, false));
        entries.add(new PreferenceEntry("foreground", 3, DISABLED, null, null, false, false));
        entries.add(new PreferenceEntry("minDistance", 1, ZERO_VALUE, null, null, false, false));
        entries.add(new PreferenceEntry("deviceId", 0, EMPTY_PREFIX, null, null, false, false));
        entries.add(new PreferenceEntry("lastUpdate", 4, ZERO_MILLIS, null, null, false, false));
        entries.add(new PreferenceEntry("timeoutSeconds", 1, ZERO_VALUE, null, null, false, false));
        entries.add(new PreferenceEntry("usingGps", 3, USE_GPS, null, null, false, false));
        entries.add(new PreferenceEntry("multiplier", 2, DEFAULT_MULTIPLIER, null, null, false, false));
        entries.add(new PreferenceEntry("pausable", 3, DISABLED, null, null, false, false));
        entries.add(new PreferenceEntry("geofencingEnabled", 3, DISABLED, null, null, false, false));
        entries.add(new PreferenceEntry("logLevel", 1, DEFAULT_LOG_LEVEL, null, null, false, false));
        entries.add(new PreferenceEntry("logHistory", 1, DEFAULT_LOG_HISTORY, null, null, false, false));
    }
    // Keys read from the last JSON configuration
    public static ArrayList<String> savedKeys = new ArrayList<>();
    // Set true on reset()
    private static boolean forceRefresh = false;
    /**
     * Set by markInitialized once verifyPackageSignature obtains a digest, whether or not the
     * token then matches; refreshFromContext reads it.
     */
    private static boolean initialized = false;
    private static boolean permissionsGranted = false;
    private static boolean secureMode = false;
    /**
     * Set only by readMetaDataKey, when the manifest carries the expected meta-data string.
     */
    private static boolean packageKeyFound = false;
    /**
     * Refreshed on each verifyPackageSignature call; reportFailure reads it to choose what text it
     * emits.
     */
    private static boolean debuggable = false;
    // Settings loaded by loadFromJson
    private static boolean loaded = false;

    /**
     * Opens the settings, restores each one into its field, then checks the licence and refreshes.
     */
    public static void init(Context context) {
        // prefs must be assigned before the loop, because readPreference reads from it.
        prefs = context.getSharedPreferences(SettingsManager.class.getName(), Context.MODE_PRIVATE);
        for (int i=0; i<entries.size(); i++) {
            PreferenceEntry entry = entries.get(i);
            // For each entry, the stored value (or the default when nothing is stored) is run
            // through any converter and then written into the matching static field.
            setFieldValue(resolveDefault(readPreference(entry), entry), entry);
        }
        // This runs only after every field is restored, so the check and the refresh that follows
        // see the restored state. refreshFromContext may then reset entries that are not kept back
        // to their defaults.
        verifyPackage(context);
        refreshFromContext(context);
    }

    /**
     * On Android O and later the flag is forced true in memory only; on older releases the value
     * restored by init is returned.
     */
    private static boolean isAndroidOPlus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            androidOPlus = Boolean.TRUE;
        }
        return androidOPlus;
    }
    private static long getLastLocationTime() { return lastLocationTime; }
    /**
     * An empty key is reported as null, so callers only need to check for null.
     */
    private static String getApiKey() { return (!apiKey.isEmpty()) ? apiKey : null; }
    private static JSONObject getConfigJson() { return configJson; }
    private static String getSessionId() { return sessionId; }
    private static Integer getSpeedLimit() { return speedLimit; }
    private static String getTag() { return (tag == null) ? Application.decode("") : tag; }
    private static String getMetricsUrl() { return metricsUrl; }
    private static Integer getStopTimeout() { return stopTimeout; }
    private static boolean getMotionActive() { return motionActive; }
    private static String getApiHost() { return (!apiHost.isEmpty()) ? apiHost : null; }
    private static Integer getMinDistance() { return minDistance; }
    private static long getLastActivityTime() { return lastActivityTime; }

    /**
     * Accepts the current key only if it matches one of two fixed values, compared without case.
     * Any other value is logged and replaced in memory by a fixed value; storage keeps the old one
     * until the next write.
     */
    private static String getLicenseKey() {
        if (licenseKey.equalsIgnoreCase(Application.decode("")) || licenseKey.equalsIgnoreCase(Application.decode(""))) {
            return licenseKey;
        }
        TSLog.logger.warn(TSLog.warn(Application.decode("") + licenseKey));
        licenseKey = Application.decode("");
        return licenseKey;
    }

    private static int getLogLevel() { return logLevel; }
    private static int getLogHistory() { return logHistory; }
    private static int getDesiredAccuracy() { return desiredAccuracy; }
    private static int getSampleCount() { return sampleCount; }
    private static Integer getMaxRetries() { return maxRetries; }
    private static Integer getBatchSize() { return batchSize; }
    private static String getPlatform() { return platform; }
    private static Integer getActivityRecognitionInterval() { return activityRecognitionInterval; }
    private static Integer getMinimumActivityRecognitionInterval() { return minimumActivityRecognitionInterval; }
    private static String getUserId() { return userId; }
    private static boolean getEnableBackgroundLocation() { return enableBackgroundLocation; }
    private static Integer getBatteryLevel() { return batteryLevel; }
    private static String getTaskType() { return taskType; }
    /**
     * Falls back to userId when no fallback id is set, so an empty fallbackId never reaches the
     * caller.
     */
    private static String getFallbackId() { return (!fallbackId.isEmpty()) ? fallbackId : userId; }

    /**
     * Turns a requested distance into baseDistance plus one baseDistance*multiplier step for every
     * 5 units, rounded to the nearest step. For example, a request of 12 with baseDistance 10 and
     * multiplier 1 gives floor(2.4 + 0.5) = 2 steps, so 10 + 10*1*2 = 30. A request of 0 or less,
     * or GPS in use, returns baseDistance alone.
     */
    public static float scaleDistance(float requestedDistance) {
        if ((requestedDistance > 0) && !usingGps) {
            // Round to the nearest whole number of steps of 5.
            float steps = (float) Math.floor((requestedDistance / 5.0) + 0.5);
            if (steps < 0) {
                steps = 0f;
            }
            return baseDistance + (baseDistance * multiplier * steps);
        }
        return baseDistance;
    }

    private static boolean isUsingGps() { return usingGps; }
    private static long getMaxAge() { return maxAge; }
    private static Boolean isSavedKey(String key) { return savedKeys.contains(key); }

    /**
     * Give a PreferenceEntry, get its corresponding value from SharedPreferences.
     */
    private static Object readPreference(PreferenceEntry entry) {
        // Starts as null so that an unknown type code returns null, which resolveDefault then
        // swaps for the default.
        Object value = NULL_MARKER;
        try {
            switch (entry.type) {
                case 0: // String
                    // A String default is passed as text, so a missing key yields the default's
                    // string form.
                    value = prefs.getString(entry.key, (entry.defaultValue == null) ? null : entry.defaultValue.toString());
                    break;
                case 1: // Integer
                    value = prefs.getInt(entry.key, (Integer) entry.defaultValue);
                    break;
                case 2: // Float
                    value = prefs.getFloat(entry.key, (Float) entry.defaultValue);
                    break;
                case 3: // Boolean
                    value = prefs.getBoolean(entry.key, (Boolean) entry.defaultValue);
                    break;
                case 4: // Long
                    value = prefs.getLong(entry.key, (Long) entry.defaultValue);
                    break;
                case 5: // JSONObject
                    try {
                        // JSON settings are stored as serialized text and parsed back here; text
                        // that does not parse leaves the setting as an empty object rather than
                        // failing init.
                        value = new JSONObject(prefs.getString(entry.key, entry.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + entry.key));
                        e.printStackTrace();
                        value = new JSONObject();
                    }
                    break;
                case 6: // JSONArray
                    try {
                        value = new JSONArray(prefs.getString(entry.key, entry.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + entry.key));
                        e.printStackTrace();
                        value = new JSONArray();
                    }
                    break;
            }
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + entry.key + Application.decode("")));
            value = entry.defaultValue;
        }
        return value;
    }

    /**
     * Applies default-value and/or setter to a PreferenceEntry value, resolving value accordingly.
     */
    private static Object resolveDefault(Object value, PreferenceEntry entry) {
        // A null from readPreference or readFromJson becomes the default before any converter sees
        // it.
        value = (value == null) ? entry.defaultValue : value;

        if (entry.setter == null) return value;

        Method method = null;

        try {
            // The converter is found by name, with a parameter of the entry's boxed type. For
            // types 3, 5 and 6 no lookup is made, so method stays null and the entry default is
            // returned in place of the value.
            switch (entry.type) {
                case 0:
                    method = SettingsManager.class.getDeclaredMethod(entry.setter, String.class);
                    break;
                case 1:
                    method = SettingsManager.class.getDeclaredMethod(entry.setter, Integer.class);
                    break;
                case 2:
                    method = SettingsManager.class.getDeclaredMethod(entry.setter, Float.class);
                    break;
                case 4:
                    method = SettingsManager.class.getDeclaredMethod(entry.setter, Long.class);
                    break;
            }
            // A static method is invoked here, so the receiver argument plays no part; the
            // converter's return value, such as a priority or a list, becomes the field value.
            value = (method != null) ? method.invoke(SettingsManager.class, value) : entry.defaultValue;
        } catch (NoSuchMethodException |IllegalAccessException|InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            // On a reflection failure the result is null, and that null is what setFieldValue
            // stores in the field.
            value = null;
        }

        return value;
    }

    /**
     * Fetches a value from a JSONObject, coerced to the entry's type and raised to the entry's minimum value.
     */
    private static Object readFromJson(JSONObject cfg, PreferenceEntry entry) throws JSONException {
        // cfg.get throws if the key is absent; loadFromJson checks has first, so here the key is
        // present.
        Object value = cfg.get(entry.key);
        // Prevent crash if configuration has "null" value.
        if (value.equals(null)) return entry.defaultValue;

        // They provided a config option which is different type than internal.
        try {
            // org.json's typed getters also convert compatible values; for example a string "30"
            // read by getInt gives 30. Values that cannot be converted end in the catch below,
            // which returns the default.
            switch (entry.type) {
                case 0:
                    value = cfg.getString(entry.key);
                    break;
                case 1:
                    value = cfg.getInt(entry.key);
                    break;
                case 2:
                    value = (float) cfg.getDouble(entry.key);
                    break;
                case 3:
                    value = cfg.getBoolean(entry.key);
                    break;
                case 4:
                    value = cfg.getLong(entry.key);
                    break;
                case 5:
                    value = cfg.getJSONObject(entry.key);
                    break;
                case 6:
                    value = cfg.getJSONArray(entry.key);
                    break;
            }
        } catch (NumberFormatException | JSONException e) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + entry.key + Application.decode("") + value + Application.decode("") + entry.defaultValue + Application.decode("")));
            return entry.defaultValue;
        }

        // Minimums are applied only to Integer, Float and Long types. A value below the minimum is
        // replaced by the minimum and logged; a value at or above it is kept.
        if (entry.minValue != null) {
            Object lowValue = NULL_MARKER;
            switch (entry.type) {
                case 1:
                    lowValue = ((Integer) value < (Integer) entry.minValue) ? entry.minValue : NULL_MARKER;
                    break;
                case 2:
                    lowValue = ((Float) value < (Float) entry.minValue) ? entry.minValue : NULL_MARKER;
                    break;
                case 4:
                    lowValue = ((Long) value < (Long) entry.minValue) ? entry.minValue : NULL_MARKER;
                    break;

            }
            if (lowValue != null) {
                TSLog.logger.warn(TSLog.warn(Application.decode("") + entry.key + Application.decode("") + value + Application.decode("") + lowValue));
                value = lowValue;
            }
        }
        return value;
    }

    /**
     * Unlike plain field assignment, these three setters write straight to storage with an
     * immediate apply, so the value survives a restart without waiting for a full save.
     */
    private static void setLastLocationTime(long time) { lastLocationTime = time; prefs.edit().putLong(Application.decode(""), lastLocationTime).apply(); }
    private static void setMotionActive(Boolean value) { motionActive = value; prefs.edit().putBoolean(Application.decode(""), motionActive).apply(); }
    private static void setAccuracy(Float value) { accuracy = value;  prefs.edit().putFloat(Application.decode(""), accuracy).apply(); }
    /**
     * Updates memory only; storage keeps the earlier value until something writes this entry.
     */
    private static void setRetryLimit(Integer newValue) { retryLimit = newValue; }
    private static Integer getRetryLimit() { return retryLimit; }

    /**
     * Write a value to app shared-preferences
     */
    private static void writePreference(Object value, PreferenceEntry entry, SharedPreferences.Editor editor) {
        switch (entry.type) {
            case 0:
                // A null String is passed through, and SharedPreferences treats putString with
                // null as removing the key.
                editor.putString(entry.key, (value == null) ? null : value.toString());
                break;
            case 1:
                editor.putInt(entry.key, (Integer) value);
                break;
            case 2:
                editor.putFloat(entry.key, (Float) value);
                break;
            case 3:
                editor.putBoolean(entry.key, (Boolean) value);
                break;
            case 4:
                editor.putLong(entry.key, (Long) value);
                break;
            case 5:
            case 6:
                editor.putString(entry.key, value.toString()); // <-- JSON values are just stored as serialized strings.
                break;
        }
    }

    /**
     * When the app is debuggable, both texts are replaced by fixed ones. In every case the result
     * is logged as a boxed block and posted as a SettingsFailureEvent on the default EventBus for
     * any subscribers.
     */
    private static void reportFailure(String reason, String token) {
        if (debuggable) {
            reason = Application.decode("");
            token = Application.decode("");
        }

        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(reason));
        sb.append(TSLog.boxRow(token));
        Log.i(Application.decode(""), sb.toString());
        EventBus.getDefault().post(new SettingsFailureEvent(reason, token));
    }

    /**
     * Applies a JSON config over the current settings; init must have run first so that prefs
     * exists. Keys absent from cfg keep their current field and stored values.
     */
    public static void loadFromJson(JSONObject cfg) {
        savedKeys.clear();
        SharedPreferences.Editor editor = prefs.edit();
        for (int i=0; i<entries.size(); i++) {
            PreferenceEntry entry = entries.get(i);

            // Don't read restricted entries
            if (entry.skipJson) continue;

            if (cfg.has(entry.key)) {
                try {
                    // The key is recorded before reading, so a key whose value then throws is
                    // still listed in savedKeys.
                    savedKeys.add(entry.key);
                    Object value = readFromJson(cfg, entry);
                    // Apply any necessary pre-processing before setting the field; the raw value is persisted.
                    setFieldValue(resolveDefault(value, entry), entry);
                    // Storing the raw value, not the converted one, lets the next init run the
                    // converter again on it; storing a converted priority, for example, would have
                    // it converted a second time on restore.
                    writePreference(value, entry, editor);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Log settings are pushed to TSLog after the loop, so the new level and history from this
        // config take effect at once.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getLogHistory());
        // All changes from this call are applied in one batch, after the loop has finished.
        editor.apply();
        // Set even when some keys failed to read, since errors are only printed.
        loaded = true;
    }

    private static void setForceRefresh(boolean value) { forceRefresh = value; }
    private static boolean isForceRefresh() { return forceRefresh; }

    /**
     * True only when headless mode is on and maxRetries is non-zero.
     */
    private static boolean isHeadlessWithRetries() { return headlessEnabled && (maxRetries.intValue() != 0); }

    private static Integer getTimeoutSeconds() { return timeoutSeconds; }
    private static JSONArray getRules() { return rules; }
    private static String getDeviceId() { return deviceId; }
    private static boolean getGeofencingEnabled() { return geofencingEnabled; }
    private static long getLastUpdate() { return lastUpdate; }

    /**
     * True only when the stored provider equals one fixed value, compared without case.
     */
    private static boolean isProviderSet() { return provider.equalsIgnoreCase(Application.decode("")); }

    private static boolean isDebugLogs() { return debugLogs; }

    /**
     * Logs a header, the stored settings as JSON indented by 2, and a footer. If serializing
     * fails, the header and footer are still logged.
     */
    public static void dumpSettings() {
        StringBuffer sb = new StringBuffer(4096);
        sb.append(TSLog.header(Application.decode("")));
        try {
            sb.append(buildSettingsJson().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sb.append(Application.decode(""));
        TSLog.logger.info(sb.toString());
    }

    /**
     * Resets every entry that is not yet stored, or that is not marked keepStored, to its default
     * in both field and storage. Stored keepStored entries keep their values. Defaults still pass
     * through their converters, so converted fields get a proper value.
     */
    private static void saveSettings() {
        SharedPreferences.Editor editor = prefs.edit();

        for (int i=0; i<entries.size(); i++) {
            PreferenceEntry entry = entries.get(i);
            // For example, a stored motionActive keeps its value here, while a stored apiHost is
            // reset to its default.
            if (!prefs.contains(entry.key) || !entry.keepStored) {
                setFieldValue(resolveDefault(entry.defaultValue, entry), entry);
                writePreference(entry.defaultValue, entry, editor);
            }
        }
        editor.apply();
    }

    private static void markInitialized() { initialized = true; }

    /**
     * Looks up the static field named by the entry key. For a static field, Field.set ignores its
     * first argument, so the value goes to the class's field.
     */
    private static void setFieldValue(Object value, PreferenceEntry entry) {
        try {
            Field field = SettingsManager.class.getDeclaredField(entry.key);
            field.set(field, value);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + entry.key));
            e.printStackTrace();
        }
    }

    /**
     * Persists at once, like the other self-managed settings, so the chosen provider survives a
     * restart.
     */
    private static void setProvider(String method) {
        provider = method;
        prefs.edit().putString(Application.decode(""), provider).apply();
    }

    private static String getProvider() { return provider; }

    private static void setServiceStarted(boolean value) {
        serviceStarted = value;
        prefs.edit().putBoolean(Application.decode(""), value).apply();
    }

    private static boolean isServiceStarted() { return serviceStarted; }

    private static boolean isPausable() { return pausable; }

    /**
     * Reports false while forceRefresh is set, whatever locationEnabled holds.
     */
    private static boolean isLocationEnabled() { return locationEnabled && !forceRefresh; }

    private static Float getAccuracy() { return accuracy; }

    /**
     * Memory only; storage keeps its old value, and init or saveSettings can overwrite this one.
     */
    private static void setBaseDistance(float newDistance) { baseDistance = newDistance; }
    private static float getBaseDistance() { return baseDistance; }
    private static float getMultiplier() { return multiplier; }
    private static float getSensitivity() { return sensitivity; }

    private static Integer getMaxDistance() { return maxDistance; }
    private static String getHostname() { return hostname; }

    /**
     * Only keys present in storage are included, read back from prefs rather than from the fields,
     * so converted settings appear in raw form. For example, desiredAccuracy shows the stored
     * number, not the priority constant.
     */
    public static JSONObject buildSettingsJson() {
        JSONObject json = new JSONObject();
        for (int i=0; i<entries.size(); i++) {
            PreferenceEntry entry = entries.get(i);
            if (prefs.contains(entry.key)) {
                Object value = readPreference(entry);
                // Float values are reported as doubles.
                if (entry.type == 2) {
                    // Going through the float's text avoids widening noise: 0.1f widened directly
                    // becomes 0.10000000149011612, while Double.valueOf("0.1") gives 0.1.
                    value = Double.valueOf(value.toString());
                }
                try {
                    json.put(entry.key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    TSLog.logger.error(TSLog.error(Application.decode("") + entry.key + Application.decode("")), e);
                }
            }
        }
        return json;
    }

    private static JSONObject getPendingConfig() { return pendingConfig; }
    private static JSONObject getExtraConfig() { return extraConfig; }

    private static boolean isStopOnTerminate() { return stopOnTerminate; }

    /**
     * Persisted at once, so the flag survives a restart without a full save.
     */
    private static void setGeoEnabled(boolean enabled) {
        geoEnabled = enabled;
        prefs.edit().putBoolean(Application.decode(""), geoEnabled).apply();
    }

    private static boolean getGeoEnabled() { return geoEnabled; }

    private static boolean getMotionDetection() { return motionDetection; }

    private static boolean isAutoSync() { return autoSync; }
    private static boolean isPendingRestart() { return pendingRestart; }

    private static long getLastSyncTime() { return lastSyncTime; }
    private static long getStartTime() { return startTime; }
    private static ArrayList<Integer> getActivityTypes() { return activityTypes; }

    private static String getLastError() { return lastError; }
    private static void setLastError(String error) { lastError = error; }
    private static boolean isStartOnBoot() { return startOnBoot; }
    private static boolean isForeground() { return foreground; }
    private static boolean isAutoStartEnabled() { return autoStart; }

    private static boolean isScheduled() { return scheduled; }

    private static String getBuildId() { return buildId; }
    private static boolean isStationary() { return stationary; }
    private static boolean isFastestLocationUpdates() { return fastestLocationUpdates; }
    private static boolean isStopDetectionDisabled() { return disableStopDetection; }

    public static boolean isLoaded() { return loaded; }

    /**
     * Maps configured accuracy values to LocationRequest priorities: -2, -1 and 0 give high
     * accuracy, 100 gives low power, 1000 and 3000 give no power, and any other value, such as 10,
     * gives balanced power.
     */
    private static Integer toLocationPriority(Integer priority) {
        switch(priority) {
            case -2:
            case -1:
            case 0:
                priority = LocationRequest.getPRIORITY_HIGH_ACCURACY();
                break;
            case 100:
                priority = LocationRequest.getPRIORITY_LOW_POWER();
                break;
            case 1000:
            case 3000:
                priority = LocationRequest.getPRIORITY_NO_POWER();
                break;
            default:
                priority = LocationRequest.getPRIORITY_BALANCED_POWER_ACCURACY();
        }
        return priority;
    }

    private static Integer normalizePriority(Integer priority) {
        switch (priority) {
            case -2:
                return -2;
            case -1:
                return -1;
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            default:
        }
        return priority;
    }

    /**
     * Reads one string from the app's manifest meta-data. A missing package, missing meta-data or
     * missing entry gives null. A found entry also sets packageKeyFound.
     */
    private static String readMetaDataKey(Context context) {
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = app.metaData;
            String token = (meta == null) ? null : meta.getString(Application.decode(""));
            if (token == null) {
                return null;
            }
            packageKeyFound = true;
            return token;
        } catch (PackageManager.NameNotFoundException ignored) {}
        return null;
    }

    /**
     * Removes characters matching a fixed pattern, splits the rest, and maps each name, ignoring
     * case, to a DetectedActivity constant. Names not recognised are logged and skipped, and
     * duplicates are kept, so the list order follows the input.
     */
    private static ArrayList<Integer> parseActivityTypes(String text) {
        ArrayList<Integer> types = new ArrayList<>();
        List<String> aNames = Arrays.asList(text.replaceAll(Application.decode(""), "").split(Application.decode("")));
        for (String type : aNames) {
            Integer at;
            if (type.equalsIgnoreCase(Application.decode(""))) {
                at = DetectedActivity.getIN_VEHICLE();
            } else if (type.equalsIgnoreCase(Application.decode(""))) {
                at = DetectedActivity.getON_BICYCLE();
            } else if (type.equalsIgnoreCase(Application.decode(""))) {
                at = DetectedActivity.getON_FOOT();
            } else if (type.equalsIgnoreCase(Application.decode(""))) {
                at = DetectedActivity.getRUNNING();
            } else if (type.equalsIgnoreCase(Application.decode(""))) {
                at = DetectedActivity.getWALKING();
            } else {
                TSLog.logger.warn(TSLog.error(Application.decode("") + type));
                continue;
            }
            types.add(at);
        }
        return types;
    }

    /**
     * Verifies the license token of the application.
     * @return true: verified!, false: failed.
     */
    private static boolean verifyPackage(Context context) {
        return verifyPackageSignature(context);
    }

    public static boolean isGoogleServicesAvailable(Context context) {
        return PlayServicesHelper.isAvailable(context);
    }

    public static void initGoogleServices(Context context) {
        PlayServicesHelper.initialize(context);
    }

    /**
     * In secure mode the token check is rerun. Otherwise, on a build that is not debuggable,
     * missing initialization, permission or manifest key triggers saveSettings. For example, a
     * release build with no manifest entry has packageKeyFound false, so every setting not kept is
     * reset to its default.
     */
    private static void refreshFromContext(Context context) {
        if (secureMode) {
            // In secure-mode, always re-verify the license token.
            verifyPackageSignature(context);
        } else if (!isDebuggable(context) && (!initialized || !permissionsGranted || !packageKeyFound)) {
            saveSettings();
        }
    }

    private static void onReset() {
    }

    /**
     * Reads a static int constant of ApplicationInfo by name and tests it against this app's
     * flags. Any reflection or lookup failure yields false.
     */
    private static boolean isDebuggable(Context context) {
        String name = context.getPackageName();
        try {
            Field f = ApplicationInfo.class.getDeclaredField(Application.decode(""));
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(name, 0);
            int  flags = appInfo.flags;
            int  value = f.getInt(f);

            return ((flags & value) != 0);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return false;
    }

    /**
     * Validates the license token of the application against the value embedded in AndroidManifest.xml.
     */
    private static boolean verifyPackageSignature(Context context) {
        // Check whether debug mode is active.
        debuggable = isDebuggable(context);

        // The token reported defaults to the package name; only a missing manifest key replaces it
        // with a fixed text.
        String packageName = context.getPackageName();
        String byGoogle = readMetaDataKey(context);
        String token = packageName;
        String reason;

        if (byGoogle == null) {
            reason = Application.decode("");
            token = Application.decode("");
        } else {
            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance(Application.decode(""));
            } catch (Exception e) {
                // Without a digest the token cannot be checked; the failure is reported below.
            }
            if (md != null) {
                // Marked initialized as soon as a digest is available, before the comparison, so a
                // mismatch still leaves initialized true for refreshFromContext.
                markInitialized();
                try {
                    String toValidate = packageName + Application.decode("") + Application.decode("");
                    byte[] hash = md.digest(toValidate.getBytes(Application.decode("")));
                    // The signum of 1 makes the bytes a positive magnitude, and the format width
                    // is twice the digest length; for example, a 32-byte digest gives a width of
                    // 64.
                    BigInteger bigInt = new BigInteger(1, hash);
                    String byUs = String.format(Application.decode("") + (hash.length * 2) + Application.decode(""), bigInt);

                    // Compared without case, so a manifest value written in upper or lower case
                    // matches; a match returns before any failure is reported.
                    if (byUs.equalsIgnoreCase(byGoogle)) {
                        return true;
                    }
                } catch (Exception e) {
                    TSLog.logger.error(TSLog.error(Application.decode("")));
                }
            }
            // Reached on a mismatch, when no digest could be created, or when hashing threw; all
            // of these share one reason, and the failure is reported below.
            reason = Application.decode("");
        }
        reportFailure(reason, token);
        return false;
    }

}
