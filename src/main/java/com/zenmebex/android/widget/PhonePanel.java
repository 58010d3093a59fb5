package com.zenmebex.android.widget;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One home panel as the configuration gives it: its kind (id), its place, whether it is pinned,
 * and its content, which each panel view reads for itself.
 */
public class PhonePanel {
    public String id;
    public boolean pinned;
    public int order;
    public JSONObject content;

    public PhonePanel(JSONObject json) throws JSONException {
        id = json.getString("id");
        pinned = json.optBoolean("pinned");
        order = json.optInt("order");
        content = json;
    }
}
