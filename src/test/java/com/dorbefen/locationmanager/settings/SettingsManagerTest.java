/*
 * Exercises SettingsManager under Robolectric. The tests cover reading stored preferences at init,
 * the licence check reported on EventBus, and JSON loading with coercion and floors. They also
 * cover the JSON and log reports, distance scaling and the Play services probe. Each test
 * registers this instance on the default EventBus and unregisters it afterwards, collecting
 * failure events in a list that the licence test counts.
 */
package com.dorbefen.locationmanager.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<SettingsFailureEvent> failures = new ArrayList<>();

    @Subscribe
    public void onFailure(SettingsFailureEvent event) { failures.add(event); }

    @Before
    public void register() { EventBus.getDefault().register(this); }

    @After
    public void unregister() { EventBus.getDefault().unregister(this); }

    @Test
    public void startRestoresKeptStateAndPutsConfiguredSettingsBackToDefaults() {
        // Seeds the preferences file SettingsManager reads, named after its class. It holds one
        // value expected to be kept, one stored under the wrong type and one expected to be reset.
        context.getSharedPreferences(SettingsManager.class.getName(), Context.MODE_PRIVATE).edit()
                .putFloat("accuracy", 42f)
                .putString("motionActive", "not a boolean")
                .putInt("batchSize", 7)
                .commit();

        SettingsManager.init(context);

        // accuracy keeps its stored 42, motionActive falls back to its default because a String
        // sits where a boolean is expected, and batchSize is not kept at 7.
        assertEquals(42f, SettingsManager.accuracy, 0f);
        assertEquals(SettingsManager.DEFAULT_ACTIVE, SettingsManager.motionActive);
        assertEquals(SettingsManager.MAX_RECORDS, SettingsManager.batchSize);
        assertEquals(100, (int) SettingsManager.desiredAccuracy);
    }

    @Test
    public void licenceCheckFailsWithoutTokenAndWithAWrongOne() {
        // With no token in the manifest metadata, init posts exactly one failure event.
        SettingsManager.init(context);
        assertEquals(1, failures.size());

        Bundle meta = new Bundle();
        meta.putString("", "0123456789abcdef");
        // Edits the package metadata in place through the Robolectric shadow, so the second init
        // reads a token that fails the check and posts a second event.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.applicationInfo.metaData = meta;
        SettingsManager.init(context);
        assertEquals(2, failures.size());
    }

    @Test
    public void loadFromJsonCoercesRaisesAndSkips() throws Exception {
        SettingsManager.init(context);
        // Moves multiplier and speedLimit away from their starting values first, so the assertions
        // show that the unusable JSON values replace them.
        SettingsManager.multiplier = 3f;
        SettingsManager.speedLimit = 5;

        SettingsManager.loadFromJson(new JSONObject()
                .put("batchSize", "42")
                .put("activityRecognitionInterval", 10)
                .put("multiplier", JSONObject.NULL)
                .put("speedLimit", "fast")
                .put("userId", 12345)
                .put("rules", "none")
                .put("accuracy", 5)
                .put("desiredAccuracy", 100)
                .put("logLevel", 3));

        // The string "42" becomes 42 and interval 10 is raised to 1000. Null gives multiplier 1,
        // "fast" gives ZERO_VALUE, and the number 12345 becomes a String. "none" gives an empty
        // rules array, accuracy 5 ends at 100, desiredAccuracy 100 ends at 104, and logLevel 3
        // reaches the logger as INFO.
        assertEquals(42, (int) SettingsManager.batchSize);
        assertEquals(1000, (int) SettingsManager.activityRecognitionInterval);
        assertEquals(1f, SettingsManager.multiplier, 0f);
        assertEquals(SettingsManager.ZERO_VALUE, SettingsManager.speedLimit);
        assertEquals("12345", SettingsManager.userId);
        assertEquals(0, SettingsManager.rules.length());
        assertEquals(100f, SettingsManager.accuracy, 0f);
        assertEquals(104, (int) SettingsManager.desiredAccuracy);
        assertEquals(Level.INFO, ((Logger) TSLog.logger).getLevel());
        assertTrue(SettingsManager.isLoaded());
    }

    @Test
    public void buildSettingsJsonAndDumpSettingsReportWhatIsStored() throws Exception {
        SettingsManager.init(context);
        SettingsManager.loadFromJson(new JSONObject().put("sensitivity", 0.5).put("batchSize", 42));

        // The built JSON holds the values just loaded, with 0.5 as a Double and 42 as an Integer.
        JSONObject json = SettingsManager.buildSettingsJson();
        assertEquals(0.5, json.get("sensitivity"));
        assertEquals(42, json.get("batchSize"));

        // A started ListAppender is attached to the shared logger only around dumpSettings, so the
        // first captured event is the dump, which must contain the sensitivity entry.
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        ((Logger) TSLog.logger).addAppender(appender);
        SettingsManager.dumpSettings();
        ((Logger) TSLog.logger).detachAppender(appender);
        assertTrue(appender.list.get(0).getFormattedMessage().contains("\"sensitivity\": 0.5"));
    }

    @Test
    public void scaleDistanceStepsFromTheBaseDistance() {
        SettingsManager.init(context);
        // 12 scales to 30 and 0 scales to 10, so a zero input still yields a positive distance.
        assertEquals(30f, SettingsManager.scaleDistance(12f), 0f);
        assertEquals(10f, SettingsManager.scaleDistance(0f), 0f);
    }

    @Test
    public void googleServicesAreAvailableOnceInstalled() {
        // Before the package is installed and before initGoogleServices runs, the check reports
        // false.
        assertFalse(SettingsManager.isGoogleServicesAvailable(context));

        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Installs a package under the Play services name through the shadow, then calls
        // initGoogleServices before asking again.
        shadowOf(context.getPackageManager()).installPackage(gms);
        SettingsManager.initGoogleServices(context);

        assertTrue(SettingsManager.isGoogleServicesAvailable(context));
    }
}
