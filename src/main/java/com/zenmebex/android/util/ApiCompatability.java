/*
 * Loads a drawable through ResourcesCompat, which picks the resource call that the running Android
 * version supports, with or without a theme.
 */
package com.zenmebex.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;

public class ApiCompatability {

    public static Drawable getDrawable(Context context, int id, Resources.Theme theme) {
        return ResourcesCompat.getDrawable(context.getResources(), id, theme);
    }
}
