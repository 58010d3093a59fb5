package com.zenmebex.android.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmebex.android.Activity;
import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.util.UI;

/**
 * One home panel. Each subclass builds its view from the panel's content in the design's colours
 * and adds it to the parent it is given.
 */
public abstract class PanelView {
    protected final Context context;
    protected final PhonePanel panel;
    protected final ColorMap colors;

    protected PanelView(Context context, PhonePanel panel, ColorMap colors) {
        this.context = context;
        this.panel = panel;
        this.colors = colors;
    }

    /**
     * Adds view to parent at full width. A filled panel sits on the design's "bg" colour, so it
     * stays readable over the background image.
     */
    protected <T extends View> T add(ViewGroup parent, T view, boolean filled) {
        if (filled) {
            view.setBackgroundColor(colors.getColor("bg"));
        }
        parent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    protected TextView text(CharSequence text, ColorMap.TextColor color) {
        TextView view = new TextView(context);
        int padding = padding();
        view.setPadding(padding, padding / 2, padding, padding / 2);
        view.setText(text);
        UI.setTextColor(colors, view, color);
        return view;
    }

    /**
     * A button in the design's button colours, sharing its row's width with its siblings.
     */
    protected Button button(CharSequence label, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setText(label);
        button.setTextColor(colors.getColor(ColorMap.TextColor.BUTTON));
        button.setBackgroundColor(colors.getColor("button_bg"));
        button.setOnClickListener(listener);
        int margin = padding() / 4;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(margin, margin, margin, margin);
        button.setLayoutParams(params);
        return button;
    }

    /**
     * A horizontal row for buttons, padded like the panels' text.
     */
    protected LinearLayout row() {
        LinearLayout row = new LinearLayout(context);
        int padding = padding() / 2;
        row.setPadding(padding, padding / 2, padding, padding / 2);
        return row;
    }

    protected int padding() {
        return context.getResources().getDimensionPixelSize(R.dimen.home_panel_padding);
    }

    protected int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Panels are built by the home screen, so their context is the app's Activity.
     */
    protected Activity activity() {
        return (Activity) context;
    }
}
