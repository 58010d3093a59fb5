/*
 * Content provider for the social objects of a gathering, addressed as gatherings/<gathering
 * id>/social_objects with an optional object id. It writes the same way as the media provider:
 * replace for single inserts, with notification only on a positive row id, and one transaction per
 * bulk insert. Columns holds projection fragments that give each row a liked column.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;

public class SocialObjectProvider extends AbstractProvider
{
    public static String AUTHORITY = "com.bose.gd.events.SocialObjectProvider";
    public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    public static final int SOCIAL_OBJECTS = 1;
    public static final int SOCIAL_OBJECT_ID = 2;

    static {
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/social_objects", SOCIAL_OBJECTS);
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/social_objects/#", SOCIAL_OBJECT_ID);
    }

    public static Uri getContentUri(long gatheringId) {
        return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/social_objects");
    }
    public static Uri getContentUri(long gatheringId, long socialObjectId) {
        return ContentUris.withAppendedId(getContentUri(gatheringId), socialObjectId);
    }

    @Override
    UriMatcher getUriMatcher() {
        return URI_MATCHER;
    }


    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values)
    {
        int match = getUriMatcher().match(uri);

        // A row id of 0 or less, for example -1 on failure, returns null with no notification.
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
            case SOCIAL_OBJECTS:
                SQLiteDatabase db = getDatabase(getGatheringId(uri));
                DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(db, getPrimaryTableName());
                // If any replace throws, the transaction is never marked successful and every row
                // in the batch is rolled back; an empty array still returns 0.
                db.beginTransaction();
                try {
                    for (ContentValues values : valuesArray) {
                        inserter.replace(values);
                    }
                    result = valuesArray.length;
                    db.setTransactionSuccessful();
                } finally {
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
        return "social_objects";
    }


    public interface Columns extends BaseColumns {
        /**
         * Correlated subquery that only works in a query whose FROM is social_objects. It yields
         * the entity_id of a like with no removed_at whose entity_id and kind match the row's _id
         * and kind, else NULL. Example: a row with _id 7 and kind k, plus a like row with
         * entity_id 7, kind k and removed_at NULL, gives liked 7; once removed_at is set it gives
         * NULL.
         */
        String LIKED = "(" +
                "SELECT entity_id FROM likes " +
                "WHERE likes.removed_at IS NULL " +
                "AND likes.entity_id = social_objects._id " +
                "AND likes.kind = social_objects.kind " +
                "LIMIT 1) AS liked";
        /**
         * Constant 0 in place of the subquery, giving the same liked column without reading likes.
         */
        String NOT_LIKED = "0 AS liked";
    }
}
