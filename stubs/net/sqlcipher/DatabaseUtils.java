/*
 * Stand-in for SQLCipher's DatabaseUtils: its native engine cannot load here, so InsertHelper hands
 * its rows on to Android's own SQLite through the SQLiteDatabase stand-in. No encryption, no keys.
 */
package net.sqlcipher;

import android.content.ContentValues;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseUtils {

    public static class InsertHelper {
        private final SQLiteDatabase db;
        private final String table;

        public InsertHelper(SQLiteDatabase db, String table) {
            this.db = db;
            this.table = table;
        }

        /**
         * Inserts the row, replacing one whose key clashes. A failing row throws, so a caller's
         * transaction can roll back.
         */
        public long replace(ContentValues values) {
            return db.replaceOrThrow(table, null, values);
        }

        public void close() {
        }
    }
}
