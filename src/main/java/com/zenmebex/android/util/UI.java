/*
 * Static helpers for bitmaps and views. They decode a stream, turn a photo upright by its EXIF
 * orientation, colour text from the design's ColorMap, and judge or shift how light a colour is.
 * isLightColor gives the isLight flag that offsetColor takes.
 */
package com.zenmebex.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.support.media.ExifInterface;
import android.widget.TextView;

import com.zenmebex.android.data.configuration.ColorMap;

import java.io.InputStream;

public class UI {

    public static Bitmap decodeStream(InputStream input, Rect outPadding, BitmapFactory.Options options) {
        return BitmapFactory.decodeStream(input, outPadding, options);
    }

    /**
     * Turns a bitmap upright by its EXIF orientation. Normal and unknown orientations give the
     * bitmap itself.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        // Each case sets the matrix that undoes its orientation; transpose and transverse each
        // combine a quarter turn with a horizontal mirror.
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                // Returns before the null check, so for an unhandled orientation even a null
                // bitmap comes back unchanged.
                return bitmap;
        }
        if (bitmap == null) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static void setTextColor(ColorMap colors, TextView textView, ColorMap.TextColor textColor) {
        textView.setTextColor(colors.getColor(textColor));
    }

    /**
     * Moves a colour by offset (0 to 1) towards black when it is light, towards white when dark.
     */
    public static int offsetColor(int color, float offset, boolean isLight) {
        int target = isLight ? 0 : 255;
        // Moves each channel the same fraction of the way towards the target and keeps alpha. E.g.
        // (200, 100, 0) with offset 0.5 gives (100, 50, 0) when light, and (228, 178, 128) when
        // dark, since 227.5 and the other halves round up.
        return Color.argb(Color.alpha(color),
                Math.round(Color.red(color) + (target - Color.red(color)) * offset),
                Math.round(Color.green(color) + (target - Color.green(color)) * offset),
                Math.round(Color.blue(color) + (target - Color.blue(color)) * offset));
    }

    public static boolean isLightColor(int color) {
        // Weighted luma using the channel weights 0.299, 0.587 and 0.114, scaled to 0..1. E.g.
        // pure green gives 0.587 and is light, pure blue gives 0.114 and is dark, and exactly 0.5
        // counts as dark.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5;
    }
}
