/*
 * Wraps the design's required "colors" object in a ColorMap; a missing key throws JSONException.
 */
package com.zenmebex.android.data.configuration;

import org.json.JSONException;
import org.json.JSONObject;

public class AppDesign {
    private final ColorMap colors;

    public AppDesign(JSONObject json) throws JSONException {
        colors = new ColorMap(json.getJSONObject("colors"));
    }

    public ColorMap getColors() {
        return colors;
    }
}
