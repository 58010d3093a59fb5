package com.zenmebex.android.data.configuration;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One feature of a gathering, such as its events or its activity feed.
 */
public class Feature {
    private final long id;
    private final String type;
    private final String label;
    private final String icon;

    public Feature(JSONObject json) throws JSONException {
        id = json.getLong("id");
        type = json.getString("type");
        label = json.optString("label");
        icon = json.optString("icon");
    }

    static Feature create(JSONObject json) throws JSONException {
        switch (json.getString("type")) {
            case "home":
                return new HomeFeature(json);
            case "activity_feed":
                return new SocialFeature(json);
            default:
                return new Feature(json);
        }
    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    /**
     * The drawable named by the feature's icon, or 0 when there is none.
     */
    public int getIconDrawableId(Context context) {
        return context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
    }
}
