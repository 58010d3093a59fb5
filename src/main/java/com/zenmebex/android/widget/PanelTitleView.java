/*
 * Makes tertiary-coloured text from the content's "title", then sets the size to the
 * home_title_text dimension in pixels, since getDimension has already resolved its unit. The text
 * is set bold and added filled.
 */
package com.zenmebex.android.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.ColorMap;

/**
 * The panel's "title", large and bold.
 */
public class PanelTitleView extends PanelView {

    public PanelTitleView(Context context, PhonePanel panel, ViewGroup parent, ColorMap colors) {
        super(context, panel, colors);
        TextView title = text(panel.content.optString("title"), ColorMap.TextColor.TERTIARY);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.home_title_text));
        title.setTypeface(Typeface.DEFAULT_BOLD);
        add(parent, title, true);
    }
}
