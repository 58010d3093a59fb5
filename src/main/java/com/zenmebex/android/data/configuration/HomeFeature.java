/*
 * Adds a home screen's background settings and its panels to the common feature fields. Each panel
 * is built by PhonePanel from one JSON object. The list stays in configuration order and is sorted
 * only on request, into a fresh copy.
 */
package com.zenmebex.android.data.configuration;

import com.zenmebex.android.widget.PhonePanel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HomeFeature extends Feature {
    private final Image homeBackgroundImage;
    private final boolean homeBackgroundFill;
    private final List<PhonePanel> panels = new ArrayList<>();

    public HomeFeature(JSONObject json) throws JSONException {
        super(json);
        // An Image is always made, so getHomeBackgroundImage never returns null, but getUrl is
        // null when the key is absent.
        homeBackgroundImage = new Image(json.optString("background_image_url", null));
        // Defaults to false when absent; the panels array, by contrast, is required.
        homeBackgroundFill = json.optBoolean("background_fill");
        JSONArray panelsJson = json.getJSONArray("panels");
        for (int i = 0; i < panelsJson.length(); i++) {
            panels.add(new PhonePanel(panelsJson.getJSONObject(i)));
        }
    }

    public Image getHomeBackgroundImage() {
        return homeBackgroundImage;
    }

    public boolean getHomeBackgroundFill() {
        return homeBackgroundFill;
    }

    /**
     * The panels by their order; panels of equal order keep the configuration's order.
     */
    public List<PhonePanel> getSortedPanels() {
        List<PhonePanel> sorted = new ArrayList<>(panels);
        // Integer.compare avoids the overflow that subtracting two large orders could cause, and
        // sorting a copy leaves the stored list as configured.
        Collections.sort(sorted, (a, b) -> Integer.compare(a.order, b.order));
        return sorted;
    }

    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
