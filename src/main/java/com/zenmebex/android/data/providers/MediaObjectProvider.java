/*
 * Content provider for the media objects of a gathering, with URIs of the form
 * gatherings/<gathering id>/media_objects and an optional object id. Single inserts go through
 * replace and notify only on success. Bulk inserts write every row into that gathering's SQLCipher
 * database inside one transaction.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.net.Uri;
import android.support.annotation.NonNull;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;

public class MediaObjectProvider extends AbstractProvider
{
    public static String AUTHORITY = "com.bose.gd.events.MediaObjectProvider";
    public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    public static final int MEDIA_OBJECTS = 1;
    public static final int MEDIA_OBJECT_ID = 2;

    static {
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/media_objects", MEDIA_OBJECTS);
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/media_objects/#", MEDIA_OBJECT_ID);
    }

    public static Uri getContentUri(long gatheringId) {
        return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/media_objects");
    }
    public static Uri getContentUri(long gatheringId, long mediaObjectId) {
        return ContentUris.withAppendedId(getContentUri(gatheringId), mediaObjectId);
    }

    @Override
    UriMatcher getUriMatcher() {
        return URI_MATCHER;
    }


    /**
     * replace yields the new row id; any value of 0 or less, such as -1 when the write fails,
     * returns null and sends no notification.
     */
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values)
    {
        int match = getUriMatcher().match(uri);

        long rowId = replace(match, uri, values);

        if (rowId > 0) {
            return notifyInserted(match, uri, rowId);
        }
        return null;

    }

    @Override
    int bulkInsert(int uriMatcherValue, Uri uri, ContentValues[] valuesArray) {
        int result = 0;
        switch(uriMatcherValue) {
            case MEDIA_OBJECTS:
                SQLiteDatabase db = getDatabase(getGatheringId(uri));
                DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(db, getPrimaryTableName());
                // One transaction covers the whole array: if any replace throws,
                // setTransactionSuccessful is skipped and endTransaction rolls back every row.
                db.beginTransaction();
                try {
                    for (ContentValues values : valuesArray) {
                        inserter.replace(values);
                    }
                    // The count is the array length, not the number of rows changed; an empty
                    // array commits nothing and returns 0.
                    result = valuesArray.length;
                    db.setTransactionSuccessful();
                } finally {
                    // Runs on success and failure alike, so the transaction is always ended and
                    // the helper's statements are released.
                    db.endTransaction();
                    inserter.close();
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI for insertion: " + uri);
        }
        return result;
    }

    @Override
    String getPrimaryTableName() {
        return "media_objects";
    }
}
