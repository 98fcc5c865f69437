/*
 * Reads update prompt details from JSON with opt getters, so missing fields become "", 0 or false
 * instead of throwing, and no field is left null.
 */
package uk.co.elvilia.androidapp.model;

import org.json.JSONObject;

public class VersionUpdateInfo {

    public String title;
    public String description;
    public String storeUrl;
    public String newVersion;
    public Integer reminderInterval;
    public Boolean forceUpdate;

    public VersionUpdateInfo(JSONObject data) {
        this.title = data.optString("title");
        this.description = data.optString("description");
        this.reminderInterval = data.optInt("reminderInterval");
        this.storeUrl = data.optString("storeUrl");
        this.newVersion = data.optString("newVersion");
        this.forceUpdate = data.optBoolean("forceUpdate");
    }
}
