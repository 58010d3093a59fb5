/*
 * Builds the whole read-only configuration tree from one JSON object: the constructor passes each
 * sub-object to the matching class's constructor, and that constructor reads its own keys in turn.
 * A missing required key anywhere makes the constructor that needs it throw JSONException, which
 * propagates up, so no partly built configuration is returned. Gatherings keep their JSON order,
 * and getGathering picks one out using an intent's extras.
 */
package com.zenmebex.android.data.configuration;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's configuration: its design, its gatherings, the server and the media upload settings.
 */
public class AppConfiguration {
    private final AppDesign design;
    private final List<Gathering> gatherings = new ArrayList<>();
    private final MediaUpload mediaUpload;
    private final String serverUrl;
    private final String socketUrl;

    public AppConfiguration(JSONObject json) throws JSONException {
        design = new AppDesign(json.getJSONObject("design"));
        JSONArray gatheringsJson = json.getJSONArray("gatherings");
        // Array order is kept, so when two gatherings share an id, getGathering returns the
        // earlier one.
        for (int i = 0; i < gatheringsJson.length(); i++) {
            gatherings.add(new Gathering(gatheringsJson.getJSONObject(i)));
        }
        mediaUpload = new MediaUpload(json.getJSONObject("media_upload"));
        serverUrl = json.getString("server_url");
        socketUrl = json.getString("socket_url");
    }

    public AppDesign getDesign() {
        return design;
    }

    /**
     * Returns the list itself, so a caller's changes to it are seen by getGathering.
     */
    public List<Gathering> getGatherings() {
        return gatherings;
    }

    /**
     * The gathering named by a "gathering_id" extra, or null.
     */
    public Gathering getGathering(Bundle extras) {
        if (extras == null || !extras.containsKey("gathering_id")) {
            return null;
        }
        // Reading only after the containsKey check means a missing extra gives null rather than
        // the gathering with id 0.
        long id = extras.getLong("gathering_id");
        for (Gathering gathering : gatherings) {
            if (gathering.getId() == id) {
                return gathering;
            }
        }
        return null;
    }

    public MediaUpload getMediaUpload() {
        return mediaUpload;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getSocketUrl() {
        return socketUrl;
    }
}
