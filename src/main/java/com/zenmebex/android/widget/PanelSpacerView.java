/*
 * add returns the view with WRAP_CONTENT params, and their height is then replaced by dp() of
 * "height". For example, 16 at density 2 gives 32 px, and a missing key gives 0.
 */
package com.zenmebex.android.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zenmebex.android.data.configuration.ColorMap;

/**
 * Blank space of the panel's "height" in dp.
 */
public class PanelSpacerView extends PanelView {

    public PanelSpacerView(Context context, PhonePanel panel, ViewGroup parent, ColorMap colors) {
        super(context, panel, colors);
        View spacer = add(parent, new View(context), false);
        spacer.getLayoutParams().height = dp(panel.content.optInt("height"));
    }
}
