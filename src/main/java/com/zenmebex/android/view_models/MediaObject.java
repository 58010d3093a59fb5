package com.zenmebex.android.view_models;

import android.database.Cursor;

import org.jetbrains.annotations.NotNull;

/**
 * View model for one media_objects row.
 */
public class MediaObject {
    public Long id;
    public Long socialObjectId;
    public String smallImageUrl;
    public String largeImageUrl;
    public String videoUrl;

    /**
     * Reads the cursor's current row, which must come from media_objects.
     */
    public MediaObject(@NotNull Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("_id"));
        socialObjectId = cursor.getLong(cursor.getColumnIndex("social_object_id"));
        smallImageUrl = cursor.getString(cursor.getColumnIndex("small_image_url"));
        largeImageUrl = cursor.getString(cursor.getColumnIndex("large_image_url"));
        videoUrl = cursor.getString(cursor.getColumnIndex("video_url"));
    }
}
