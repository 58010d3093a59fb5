/*
 * Shows the content's "message" as primary-coloured text on the "bg" colour. optString yields an
 * empty string when the key is absent, so the panel is still added.
 */
package com.zenmebex.android.widget;

import android.content.Context;
import android.view.ViewGroup;

import com.zenmebex.android.data.configuration.ColorMap;

/**
 * The panel's "message" text.
 */
public class PanelMessageView extends PanelView {

    public PanelMessageView(Context context, PhonePanel panel, ViewGroup parent, ColorMap colors) {
        super(context, panel, colors);
        add(parent, text(panel.content.optString("message"), ColorMap.TextColor.PRIMARY), true);
    }
}
