/*
 * Exercises the social object, like and media providers directly through a ContentResolver.
 * Inserting a row whose _id already exists replaces it and notifies that row's item URI. Queries
 * can ask for a computed liked flag taken from the stored likes, and a LIMIT can ride at the end
 * of the sort order. A bulk insert rolls back entirely when one row fails, item URIs refuse
 * inserts, and deleting likes spares those with a dirty_at time. row and like build minimal values
 * for the two tables.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Both URIs are for gathering 7; gathering 8 is used below to show a separate database.
     */
    private final Uri objects = SocialObjectProvider.getContentUri(7);
    private final Uri likes = LikeProvider.getContentUri(7);

    /**
     * created_at is ISO-style text, so text order matches time order in the "created_at DESC"
     * sorts.
     */
    private static ContentValues row(long id, String createdAt, int likeCount) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("kind", "post");
        values.put("created_at", createdAt);
        values.put("like_count", likeCount);
        return values;
    }

    private static ContentValues like(long id, String dirtyAt, String removedAt) {
        ContentValues values = new ContentValues();
        values.put("entity_id", id);
        values.put("kind", "post");
        values.put("dirty_at", dirtyAt);
        values.put("removed_at", removedAt);
        return values;
    }

    private int count(Uri uri) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void replacesRowsMarksLikedAndLimits() {
        List<Uri> changes = new ArrayList<>();
        // The true flag also delivers changes to child URIs, which is how item-URI notifications
        // reach this observer.
        resolver.registerContentObserver(objects, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });
        resolver.insert(objects, row(1, "2024-01-01T00:00:00Z", 0));
        // The same _id with like_count 5 replaces the first row instead of adding one, which the
        // later count of 2 and like_count 5 confirm.
        resolver.insert(objects, row(1, "2024-01-01T00:00:00Z", 5));
        resolver.insert(objects, row(2, "2024-01-02T00:00:00Z", 0));
        // The first notification names row 1's item URI, not the table URI.
        assertEquals(SocialObjectProvider.getContentUri(7, 1), changes.get(0));
        // Post 1 gets a live like, while post 2's like has a removed_at time.
        resolver.insert(likes, like(1, "x", null));
        resolver.insert(likes, like(2, "x", "x"));

        // Asks for all stored columns plus the provider's computed liked flag.
        String[] projection = {"*", SocialObjectProvider.Columns.LIKED};
        try (Cursor cursor = resolver.query(objects, projection, null, null, "created_at DESC")) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            // Newest first puts row 2 first; its only like is removed, so liked is null, while row
            // 1's live like gives 1.
            assertTrue(cursor.isNull(cursor.getColumnIndex("liked")));
            cursor.moveToNext();
            assertEquals(1, cursor.getLong(cursor.getColumnIndex("liked")));
            assertEquals(5, cursor.getInt(cursor.getColumnIndex("like_count")));
        }
        // LIMIT 1 appended to the sort order returns only the newest row, id 2.
        try (Cursor cursor = resolver.query(objects, null, null, null, "created_at DESC LIMIT 1")) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(2, cursor.getLong(cursor.getColumnIndex("_id")));
            // Cursors are set to notify on the table URI.
            assertEquals(objects, cursor.getNotificationUri());
        }
        // Another gathering has its own database.
        assertEquals(0, count(SocialObjectProvider.getContentUri(8)));
    }

    @Test
    public void bulkInsertIsAllOrNothing() {
        // A null created_at is accepted; the unknown column is what makes this row fail.
        ContentValues bad = row(3, null, 0);
        bad.put("no_such_column", 1);
        ContentValues badLike = like(3, null, null);
        badLike.put("no_such_column", 1);
        for (Uri uri : new Uri[]{objects, likes}) {
            ContentValues first = uri == objects ? row(1, null, 0) : like(1, null, null);
            ContentValues last = uri == objects ? bad : badLike;
            // The valid first row must not survive the failed second one, so the count stays 0 for
            // both tables.
            assertThrows(Exception.class, () -> resolver.bulkInsert(uri, new ContentValues[]{first, last}));
            assertEquals(0, count(uri));
        }
        // A valid batch returns the number of rows inserted.
        assertEquals(2, resolver.bulkInsert(objects, new ContentValues[]{row(1, null, 0), row(2, null, 0)}));
        assertEquals(2, count(objects));
    }

    @Test
    public void refusesItemUrisAndDeleteKeepsPendingLikes() {
        // Inserting at an item URI throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> resolver.insert(MediaObjectProvider.getContentUri(7, 1), new ContentValues()));

        resolver.insert(likes, like(1, null, null));
        resolver.insert(likes, like(2, "2024-01-01T00:00:00Z", null));
        // Only the like with no dirty_at is deleted, so delete returns 1 and like 2 remains.
        assertEquals(1, resolver.delete(likes, null, null));
        try (Cursor cursor = resolver.query(likes, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(2, cursor.getLong(cursor.getColumnIndex("entity_id")));
        }
    }
}
