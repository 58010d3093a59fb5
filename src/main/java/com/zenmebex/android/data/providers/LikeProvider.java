/*
 * Content provider for the likes of a gathering, addressed as gatherings/<gathering id>/likes with
 * an optional like id. Calls are routed through URI_MATCHER. Inserts use replace, so a row that
 * collides on a unique key overwrites the old one. Deletes have their selection amended before the
 * base delete runs.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.net.Uri;
import android.support.annotation.NonNull;

public class LikeProvider extends AbstractProvider
{
    public static String AUTHORITY = "com.bose.gd.events.LikeProvider";
    public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    public static final int LIKES = 1;
    public static final int LIKE_ID = 2;

    static {
        // In both patterns "#" matches only a numeric segment, so a non-numeric gathering id gives
        // NO_MATCH.
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/likes", LIKES);
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/likes/#", LIKE_ID);
    }

    public static Uri getContentUri(long gatheringId) {
        return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/likes");
    }
    public static Uri getContentUri(long gatheringId, long likeId) {
        return ContentUris.withAppendedId(getContentUri(gatheringId), likeId);
    }

    @Override
    UriMatcher getUriMatcher() {
        return URI_MATCHER;
    }


    @Override
    long insert(int uriMatcherValue, Uri uri, ContentValues values) {
        switch(uriMatcherValue) {
            case LIKES:
                // Only the collection URI is accepted; an insert on a single-like URI reaches the
                // default branch and throws.
                return getDatabase(getGatheringId(uri)).replace(getPrimaryTableName(), null, values);
            default:
                throw new IllegalArgumentException("Unsupported URI for insertion: " + uri);
        }

    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs)
    {
        return super.delete(uri, addDirtyAtCondition(selection), selectionArgs);
    }

    @Override
    String getPrimaryTableName() {
        return "likes";
    }
}
