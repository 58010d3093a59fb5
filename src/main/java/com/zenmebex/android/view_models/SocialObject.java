/*
 * Turns one social_objects cursor row into a view model and formats its creation time for display.
 * It can also attach matching media and comment rows from other cursors. updateLikeCount flips the
 * user's like in memory, records it through the like and social object providers, then schedules
 * an upload. The constructor reads the cursor's current row, so callers must position the cursor
 * first.
 */
package com.zenmebex.android.view_models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenmebex.android.Activity;
import com.zenmebex.android.data.providers.LikeProvider;
import com.zenmebex.android.data.providers.SocialObjectProvider;
import com.zenmebex.android.util.DateFormats;
import com.zenmebex.android.util.UploadManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class SocialObject {
    public Long entityId;
    public Long featureId;
    public String kind;
    public Long resourceId;
    public String resourceType;
    public String authorImageUrl;
    public Long authorId;
    public String authorKind;
    public String authorName;
    public String authorLink;
    public String title;
    public String createdAt;
    public String shortText;
    public String text;
    public Integer commentCount;
    public Integer likeCount;
    public Boolean liked;
    public Boolean allowLikes;
    public ArrayList<SocialObject> comments;
    public ArrayList<MediaObject> mediaObjects;

    public SocialObject(@NotNull Cursor cursor) {
        // Likes are allowed by default; a list adapter may turn them off after construction.
        allowLikes = true;
        comments = new ArrayList<>(0);
        mediaObjects = new ArrayList<>(0);

        // Each named column must be in the query's projection, since getColumnIndex returns -1 for
        // a missing one; the comment query adds a constant liked column for this reason.
        entityId = cursor.getLong(cursor.getColumnIndex("_id"));
        featureId = cursor.getLong(cursor.getColumnIndex("feature_id"));
        kind = cursor.getString(cursor.getColumnIndex("kind"));
        resourceId = cursor.getLong(cursor.getColumnIndex("resource_id"));
        resourceType = cursor.getString(cursor.getColumnIndex("resource_type"));
        authorImageUrl = cursor.getString(cursor.getColumnIndex("author_photo_url"));
        authorId = cursor.getLong(cursor.getColumnIndex("author_id"));
        authorKind = cursor.getString(cursor.getColumnIndex("author_kind"));
        authorName = cursor.getString(cursor.getColumnIndex("author_name"));
        authorLink = cursor.getString(cursor.getColumnIndex("author_link"));
        title = cursor.getString(cursor.getColumnIndex("title"));
        createdAt = cursor.getString(cursor.getColumnIndex("created_at"));
        shortText = cursor.getString(cursor.getColumnIndex("short_text"));
        text = cursor.getString(cursor.getColumnIndex("text"));
        commentCount = cursor.getInt(cursor.getColumnIndex("comment_count"));
        likeCount = cursor.getInt(cursor.getColumnIndex("like_count"));
        // A liked value above zero counts as liked.
        liked = cursor.getInt(cursor.getColumnIndex("liked")) > 0;

        if (createdAt != null) {
            long date = DateFormats
                    .getDateInMillis(createdAt, DateFormats.getServerFormat());

            // For example, a row created 5 hours ago is shown in the absolute pattern below, while
            // one from 2 hours ago gets the relative text from getTimeAgo.
            if (DateFormats.getHoursAgo(date) >= 4) {
                try {
                    createdAt = DateFormats.parseAndFormat(DateFormats.getServerFormat(),
                            createdAt, "h:mm a - d MMM yyyy");
                } catch (ParseException exception) {
                    // ignore
                }
            } else {
                createdAt = DateFormats.getTimeAgo(date);
            }
        }
    }

    public void attachMedia(@NotNull Cursor cursor) {
        // Rewinds first, so an earlier scan of the shared cursor does not make this one skip rows;
        // the cursor is left moved when the method returns.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            MediaObject mediaObject = new MediaObject(cursor);
            // Only the first media row whose social_object_id equals this object's id is kept.
            if ((entityId != null) && entityId.equals(mediaObject.socialObjectId)) {
                mediaObjects.add(mediaObject);
                break;
            }
        }
    }

    public void attachComments(@NotNull Cursor cursor) {
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            // Each comment row goes through the full constructor, so its createdAt is formatted
            // too. A comment matches when its resource id and resource type equal this object's id
            // and kind.
            SocialObject socialObject = new SocialObject(cursor);
            if ((entityId != null) && entityId.equals(socialObject.resourceId)
                    && kind.equals(socialObject.resourceType)) {
                comments.add(socialObject);
            }
        }
    }

    public void updateLikeCount(Context context) {
        String date = DateFormats.getServerFormat().format(new Date());

        ContentValues values = new ContentValues(4);
        values.put("dirty_at", date);
        values.put("entity_id", entityId);
        values.put("kind", kind);

        // Unliking subtracts one but never goes below zero, so a count of 0 stays 0; liking adds
        // one.
        if (this.liked) {
            this.likeCount = Math.max(0, this.likeCount - 1);
        } else {
            this.likeCount++;
        }

        if (this.liked) {
            this.liked = false;
            // A removed_at timestamp marks the like as withdrawn and NULL marks it active; the
            // photo query's liked subquery looks for removed_at IS NULL.
            values.put("removed_at", date);
        } else {
            this.liked = true;
            values.putNull("removed_at");
        }

        ContentResolver resolver = context.getContentResolver();
        // The context must be the app's Activity subclass, which provides the active gathering id.
        long gatheringId = ((Activity) context).getGDApplication().getActiveGathering().getId();
        // The like row is written with dirty_at stamping the change; the stored like_count is
        // updated next, then an upload is scheduled.
        resolver.insert(LikeProvider.getContentUri(gatheringId), values);

        ContentValues likeValues = new ContentValues(1);
        likeValues.put("like_count", likeCount);

        String selection = "_id = ? AND kind = ?";
        String[] selectionArgs = {String.valueOf(entityId), kind};

        // The row is matched by both its id and its kind.
        resolver.update(SocialObjectProvider.getContentUri(gatheringId),
                likeValues, selection, selectionArgs);

        UploadManager.scheduleUpload(context);
    }
}
