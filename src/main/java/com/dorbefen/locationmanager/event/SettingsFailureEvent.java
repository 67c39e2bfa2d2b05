/*
 * Carries the reason and token of a failed licence check to EventBus subscribers, as immutable
 * public fields.
 */
package com.dorbefen.locationmanager.event;

/**
 * Posted on EventBus when the settings fail their licence check.
 */
public class SettingsFailureEvent {
    public final String reason;
    public final String token;

    public SettingsFailureEvent(String reason, String token) {
        this.reason = reason;
        this.token = token;
    }
}
