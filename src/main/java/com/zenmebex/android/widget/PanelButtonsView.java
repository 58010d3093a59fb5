/*
 * Builds one filled row of buttons from the content's "buttons" array. Each entry's "feature_id"
 * is looked up among the active gathering's features, and intentFor turns that feature's type into
 * a screen intent. Only entries that yield an intent get a button, labelled with the entry's
 * "label", so the row can end up with fewer buttons than entries.
 */
package com.zenmebex.android.widget;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenmebex.android.activities.ImageActivity;
import com.zenmebex.android.activities.SocialListActivity;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.configuration.Feature;
import com.zenmebex.android.data.configuration.Gathering;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The panel's "buttons", each opening the feature its "feature_id" names. A button naming a feature
 * without a screen here is left out.
 */
public class PanelButtonsView extends PanelView {

    public PanelButtonsView(Context context, PhonePanel panel, ViewGroup parent, ColorMap colors) {
        super(context, panel, colors);
        Gathering.Features features = activity().getActiveGathering().getConfiguration().getFeatures();
        LinearLayout row = row();
        JSONArray buttons = panel.content.optJSONArray("buttons");
        // The null test in the loop condition lets a missing or non-array "buttons" produce an
        // empty row, which is still added.
        for (int i = 0; buttons != null && i < buttons.length(); i++) {
            JSONObject spec = buttons.optJSONObject(i);
            Intent intent = intentFor(features.get(spec.optLong("feature_id")));
            if (intent != null) {
                row.addView(button(spec.optString("label"), view -> context.startActivity(intent)));
            }
        }
        add(parent, row, true);
    }

    /**
     * Returns null for a missing feature and for any type other than the two handled, and the
     * caller drops those buttons. The photos case passes the feature id as a one-element string
     * array and opens fragment index 1.
     */
    private Intent intentFor(Feature feature) {
        if (feature == null) {
            return null;
        }
        switch (feature.getType()) {
            case "activity_feed":
                return new Intent(context, SocialListActivity.class).putExtra("feature_id", feature.getId());
            case "photos":
                return new Intent(context, ImageActivity.class)
                        .putExtra("featureIds", new String[]{String.valueOf(feature.getId())})
                        .putExtra("com.zenmebex.android.FRAGMENT_INDEX", 1);
            default:
                return null;
        }
    }
}
