/*
 * Resolves colour names against the design's JSON each time one is asked for, rather than parsing
 * all of them up front, so a malformed value fails only when that name is read.
 */
package com.zenmebex.android.data.configuration;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.json.JSONObject;

/**
 * The design's named colours, given as "#RRGGBB" or "#AARRGGBB". A name the design lacks is black.
 */
public class ColorMap {
    /**
     * Typed keys for text colours, so UI.setTextColor takes one of these instead of a raw key
     * string.
     */
    public enum TextColor {
        PRIMARY("text_primary"),
        SECONDARY("text_secondary"),
        TERTIARY("text_tertiary"),
        BUTTON("button_text");

        public final String colorName;

        TextColor(String colorName) {
            this.colorName = colorName;
        }
    }

    private final JSONObject colors;

    public ColorMap(JSONObject colors) {
        this.colors = colors;
    }

    public int getColor(String name) {
        String value = colors.optString(name, null);
        // Color.parseColor throws IllegalArgumentException for a value that is in neither form.
        return value == null ? Color.BLACK : Color.parseColor(value);
    }

    public int getColor(TextColor textColor) {
        return getColor(textColor.colorName);
    }

    public ColorDrawable getDrawable(String name) {
        return new ColorDrawable(getColor(name));
    }
}
