/*
 * Creates the SQLite schema of three tables: a users table with one row per uuid, and two queues
 * of JSON content rows stamped with a creation time. The nested contract derives each table's
 * name, content URI, MIME types and match codes from its enum constant, so constant names must
 * stay in step with the names in Tables and in onCreate. An upgrade cancels sync for the provider
 * authority, drops all three tables and recreates them empty.
 */
package com.solvania.pusher;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Helper to manage {@link SQLiteDatabase} that stores the users and the queued tracking data.
 */
class PusherDatabase extends SQLiteOpenHelper {

    static final String DATABASE_NAME = "pusher.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, which discards every
     * stored row.
     */
    final static int DB_VERSION = 1;

    /**
     * These names must equal the CREATE TABLE names and the names Contract derives, e.g.
     * BEACON_QUEUES gives t_beacon_queues.
     */
    interface Tables {
        String USERS = "t_users";
        String BEACONS = "t_beacon_queues";
        String NOTIFICATION_OPENINGS = "t_open_notification_queues";
    }

    private final Context mContext;

    interface DeprecatedTables {
    }

    public PusherDatabase(final Context context) {
        super(context, DATABASE_NAME, null, DB_VERSION);
        mContext = context;
    }

    public static void deleteDatabase(final Context context) {
        context.deleteDatabase(DATABASE_NAME);
    }

    static class PusherContract {

        /*
         * The authority for the provider.
         */
        public static final String CONTENT_AUTHORITY = "com.solvania.pusher.provider";

        interface UsersColumns {
            String USER_ID = "uuid";
            String USER_DEVICE_TOKEN = "device_token";
            String USER_LAST_PUSH_ID = "last_push_id";
            String USER_CREATED_AT = "created_at";
        }

        interface BeaconsColumns {
            String BEACON_CONTENT = "content";
            String BEACON_CREATED_AT = "created_at";
        }

        interface NotificationOpeningsColumns {
            String NOTIFICATION_OPENING_CONTENT = "content";
            String NOTIFICATION_OPENING_CREATED_AT = "created_at";
        }

        enum Contract {
            USERS("_id", UsersColumns.USER_ID, UsersColumns.USER_DEVICE_TOKEN, UsersColumns.USER_LAST_PUSH_ID, UsersColumns.USER_CREATED_AT),
            BEACON_QUEUES("_id", BeaconsColumns.BEACON_CONTENT, BeaconsColumns.BEACON_CREATED_AT),
            OPEN_NOTIFICATION_QUEUES("_id", NotificationOpeningsColumns.NOTIFICATION_OPENING_CONTENT, NotificationOpeningsColumns.NOTIFICATION_OPENING_CREATED_AT);

            final String tableName;
            public final Uri contentUri;
            public final List<String> columns;
            public final String mimeTypeForOne;
            public final String mimeTypeForMany;

            final int allCode;
            final int byIdCode;

            Contract(String... columns) {
                // Prefixes "t_" to the lowercased constant name, e.g. OPEN_NOTIFICATION_QUEUES
                // becomes t_open_notification_queues; Locale.US keeps the result the same on
                // devices whose locale lowercases letters differently.
                tableName = "t_" + this.name().toLowerCase(Locale.US);
                contentUri = Uri.parse("content://" + CONTENT_AUTHORITY + "/" + this.tableName);
                this.columns = Collections.unmodifiableList(Arrays.asList(columns));
                mimeTypeForOne = "vnd.android.cursor.item/vnd.solvania.pusher." + this.tableName;
                mimeTypeForMany = "vnd.android.cursor.dir/vnd.solvania.pusher." + this.tableName;

                // Codes come from the ordinal: USERS gets 0 and 1, BEACON_QUEUES 100 and 101,
                // OPEN_NOTIFICATION_QUEUES 200 and 201, so reordering the constants changes every
                // code.
                allCode = this.ordinal() * 100;
                byIdCode = this.ordinal() * 100 + 1;
            }
        }

        public static boolean hasCallerIsSyncAdapterParameter(final Uri uri) {
            // True only when the caller_is_syncadapter parameter is exactly "true"; a missing
            // parameter yields null, which TextUtils.equals treats as unequal.
            return TextUtils.equals("true", uri.getQueryParameter("caller_is_syncadapter"));
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ON CONFLICT REPLACE means inserting an existing uuid deletes the old row first, so the
        // table keeps one row per uuid.
        db.execSQL("CREATE TABLE t_users ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uuid TEXT NOT NULL,"
                + "device_token TEXT,"
                + "last_push_id TEXT,"
                + "created_at INTEGER NOT NULL,"
                + "UNIQUE (uuid) ON CONFLICT REPLACE"
                + ")");
        db.execSQL("CREATE TABLE t_beacon_queues ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "content TEXT NOT NULL,"
                + "created_at INTEGER NOT NULL"
                + ")");

        db.execSQL("CREATE TABLE t_open_notification_queues ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "content TEXT NOT NULL,"
                + "created_at INTEGER NOT NULL"
                + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Sync for this authority on the account is cancelled before the tables are dropped.
        ContentResolver.cancelSync(PusherSyncUtils.GetAccount(PusherSyncUtils.ACCOUNT_TYPE), PusherContract.CONTENT_AUTHORITY);

        db.execSQL("DROP TABLE IF EXISTS " + Tables.USERS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.BEACONS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.NOTIFICATION_OPENINGS);
        // Recreates all three tables in the current schema, so after an upgrade every queue and
        // user row is gone.
        onCreate(db);
    }
}
