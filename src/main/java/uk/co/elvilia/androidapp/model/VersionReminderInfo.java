/*
 * Holds a version string with a time value, built directly or from JSON, where missing keys give
 * "" and 0.
 */
package uk.co.elvilia.androidapp.model;

import org.json.JSONObject;

public class VersionReminderInfo {
    public String version;
    public Long time;

    public VersionReminderInfo(final String version, final Long time) {
        this.version = version;
        this.time = time;
    }

    public VersionReminderInfo(JSONObject data) {
        this.version = data.optString("version");
        this.time = data.optLong("time");
    }
}
