/*
 * Adds a WebImageView for the content's "image_url", unfilled so no "bg" colour is behind it.
 * adjustViewBounds keeps the aspect ratio at full width, and a missing key passes null, which
 * leaves the view empty.
 */
package com.zenmebex.android.widget;

import android.content.Context;
import android.view.ViewGroup;

import com.zenmebex.android.data.configuration.ColorMap;

/**
 * The image at the panel's "image_url", at full width.
 */
public class PanelImageView extends PanelView {

    public PanelImageView(Context context, PhonePanel panel, ViewGroup parent, ColorMap colors) {
        super(context, panel, colors);
        WebImageView image = new WebImageView(context);
        image.setAdjustViewBounds(true);
        image.setImageURL(panel.content.optString("image_url", null));
        add(parent, image, false);
    }
}
