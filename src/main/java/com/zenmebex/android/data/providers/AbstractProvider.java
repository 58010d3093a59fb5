/*
 * Implements query, insert, bulk insert, update and delete once for the gathering providers; a
 * subclass supplies only its UriMatcher and the table it serves. Each operation first checks that
 * the URI is the collection URI and reads the gathering id from it. It then gets that gathering's
 * database from a static cache, which opens the file and creates the tables on first use, and acts
 * on the subclass's table. Changes notify the collection URI, or the new row's URI for a single
 * insert, so cursors returned by query reload.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import net.sqlcipher.database.SQLiteDatabase;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base of the gathering providers. Each URI carries a gathering id, and each gathering has its own
 * database file holding all three tables. Every provider matches its collection URI as 1 and its
 * item URI as 2; only the collection URI is served.
 */
public abstract class AbstractProvider extends ContentProvider
{
    /**
     * Match code of the collection URI; checkCollection rejects every other code, including -1 for
     * a URI that matches nothing.
     */
    static final int COLLECTION = 1;

    /**
     * Run on the first open of each file in a process; IF NOT EXISTS keeps existing tables and
     * their data, and only missing tables are created.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE IF NOT EXISTS social_objects (_id INTEGER, kind TEXT, feature_id INTEGER, "
                    + "resource_id INTEGER, resource_type TEXT, author_photo_url TEXT, author_id INTEGER, "
                    + "author_kind TEXT, author_name TEXT, author_link TEXT, title TEXT, created_at TEXT, "
                    + "short_text TEXT, text TEXT, comment_count INTEGER, like_count INTEGER, "
                    + "approved INTEGER, PRIMARY KEY(_id, kind))",
            "CREATE TABLE IF NOT EXISTS media_objects (_id INTEGER PRIMARY KEY, social_object_id INTEGER, "
                    + "small_image_url TEXT, large_image_url TEXT, video_url TEXT)",
            "CREATE TABLE IF NOT EXISTS likes (entity_id INTEGER, kind TEXT, dirty_at TEXT, "
                    + "removed_at TEXT, PRIMARY KEY(entity_id, kind))"
    };

    // Shared by the three providers, keyed by file path, so each gathering has one connection.
    private static final Map<String, SQLiteDatabase> DATABASES = new HashMap<>();

    abstract UriMatcher getUriMatcher();

    abstract String getPrimaryTableName();

    @Override
    public boolean onCreate()
    {
        return true;
    }

    SQLiteDatabase getDatabase(long gatheringId) {
        // For gathering 42 this is gathering_42.db in the app's database directory.
        File file = getContext().getDatabasePath("gathering_" + gatheringId + ".db");
        // The lock makes concurrent callers from different providers or threads share one
        // connection instead of each opening the file.
        synchronized (DATABASES) {
            SQLiteDatabase db = DATABASES.get(file.getPath());
            if (db == null) {
                // Creates the database directory if it is absent, since the file can't be created
                // inside a missing directory.
                file.getParentFile().mkdirs();
                db = SQLiteDatabase.openOrCreateDatabase(file);
                for (String sql : SCHEMA) {
                    db.execSQL(sql);
                }
                DATABASES.put(file.getPath(), db);
            }
            return db;
        }
    }

    long getGatheringId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // Takes the segment after "gatherings", e.g. .../gatherings/42/likes gives 42; a
        // non-numeric segment throws NumberFormatException.
        return Long.parseLong(segments.get(segments.indexOf("gatherings") + 1));
    }

    /**
     * Limits a selection to rows without a pending upload (dirty_at IS NULL).
     */
    String addDirtyAtCondition(String selection) {
        if (TextUtils.isEmpty(selection)) {
            return "dirty_at IS NULL";
        }
        // The parentheses keep an OR in the caller's selection from escaping the filter: "a = 1 OR
        // b = 2" becomes "(a = 1 OR b = 2) AND dirty_at IS NULL".
        return "(" + selection + ") AND dirty_at IS NULL";
    }

    private void checkCollection(int uriMatcherValue, Uri uri) {
        if (uriMatcherValue != COLLECTION) {
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    long insert(int uriMatcherValue, Uri uri, ContentValues values) {
        checkCollection(uriMatcherValue, uri);
        // Returns the new row id, or -1 when SQLite rejects the row, for example on a duplicate
        // primary key.
        return getDatabase(getGatheringId(uri)).insert(getPrimaryTableName(), null, values);
    }

    long replace(int uriMatcherValue, Uri uri, ContentValues values) {
        checkCollection(uriMatcherValue, uri);
        // Unlike insert, a row with an existing primary key replaces the old row instead of
        // failing.
        return getDatabase(getGatheringId(uri)).replace(getPrimaryTableName(), null, values);
    }

    /**
     * Inserts every row in one transaction; a row that fails rolls them all back.
     */
    int bulkInsert(int uriMatcherValue, Uri uri, ContentValues[] valuesArray) {
        checkCollection(uriMatcherValue, uri);
        SQLiteDatabase db = getDatabase(getGatheringId(uri));
        db.beginTransaction();
        try {
            for (ContentValues values : valuesArray) {
                // Calls the package-private insert, which sends no notification for each row; the
                // public bulkInsert sends one notification for the whole batch afterwards.
                if (insert(uriMatcherValue, uri, values) < 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return valuesArray.length;
    }

    Uri notifyInserted(int uriMatcherValue, Uri uri, long rowId) {
        Uri itemUri = ContentUris.withAppendedId(uri, rowId);
        getContext().getContentResolver().notifyChange(itemUri, null);
        return itemUri;
    }

    /**
     * The sort order may end with "LIMIT n", which is passed on as the query's limit.
     */
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder)
    {
        checkCollection(getUriMatcher().match(uri), uri);
        String limit = null;
        if (sortOrder != null) {
            // Searching the upper-cased copy means "limit " also matches, and the index found
            // there is used on the original string. E.g. "created_at DESC LIMIT 20" splits into
            // the order "created_at DESC" and the limit "20".
            int index = sortOrder.toUpperCase(Locale.US).lastIndexOf("LIMIT ");
            if (index >= 0) {
                limit = sortOrder.substring(index + "LIMIT ".length()).trim();
                sortOrder = sortOrder.substring(0, index).trim();
            }
        }
        Cursor cursor = getDatabase(getGatheringId(uri)).query(getPrimaryTableName(), projection,
                selection, selectionArgs, null, null, sortOrder, limit);
        // Registers the collection URI, so the notifyChange calls in the methods below make this
        // cursor's observers reload, including the item URI from notifyInserted.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values)
    {
        int match = getUriMatcher().match(uri);
        long rowId = insert(match, uri, values);
        // SQLite returns -1 on failure, which gives null and sends no notification.
        if (rowId > 0) {
            return notifyInserted(match, uri, rowId);
        }
        return null;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values)
    {
        int count = bulkInsert(getUriMatcher().match(uri), uri, values);
        // Skips notifying when nothing was inserted, as update and delete do when no row changed.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        checkCollection(getUriMatcher().match(uri), uri);
        int count = getDatabase(getGatheringId(uri)).update(getPrimaryTableName(), values, selection,
                selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs)
    {
        checkCollection(getUriMatcher().match(uri), uri);
        int count = getDatabase(getGatheringId(uri)).delete(getPrimaryTableName(), selection,
                selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(@NonNull Uri uri)
    {
        return null;
    }
}
