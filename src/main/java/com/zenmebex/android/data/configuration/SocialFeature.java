/*
 * Reads the feed's settings on top of the common feature fields. Both flags default to false when
 * absent, and the feature_ids array is required.
 */
package com.zenmebex.android.data.configuration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity feed: which features it gathers, and whether visitors may post and like.
 */
public class SocialFeature extends Feature {
    private final boolean allowCreating;
    private final boolean allowLiking;
    private final String[] featureIds;

    public SocialFeature(JSONObject json) throws JSONException {
        super(json);
        allowCreating = json.optBoolean("allow_creating");
        allowLiking = json.optBoolean("allow_liking");
        JSONArray ids = json.getJSONArray("feature_ids");
        featureIds = new String[ids.length()];
        for (int i = 0; i < ids.length(); i++) {
            // Each id is read as a number and kept as its decimal text, e.g. [12, 15] becomes
            // {"12", "15"}; a non-numeric entry throws JSONException.
            featureIds[i] = String.valueOf(ids.getLong(i));
        }
    }

    public boolean allowCreating() {
        return allowCreating;
    }

    public boolean allowLiking() {
        return allowLiking;
    }

    public String[] featureIds() {
        return featureIds;
    }
}
