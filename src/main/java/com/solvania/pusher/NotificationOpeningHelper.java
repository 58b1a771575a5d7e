/*
 * Keeps a queue of notification-opening records in the provider's open-notification table.
 * queueNotificationOpening inserts the content with its creation time in epoch milliseconds, taken
 * from the given Calendar. findAll copies every queued row into its own ContentValues, and count
 * returns how many rows are queued.
 */
package com.solvania.pusher;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Calendar;

class NotificationOpeningHelper {
    private NotificationOpeningHelper() {
        /* private constructor */
    }

    static void queueNotificationOpening(Context context, String content, Calendar calendar) {
        ContentValues values = new ContentValues();
        values.put("content", content);
        values.put("created_at", calendar.getTimeInMillis());

        context.getContentResolver().insert(PusherDatabase.PusherContract.Contract.OPEN_NOTIFICATION_QUEUES.contentUri, values);
    }

    /**
     * Provider failures give an empty list rather than an exception.
     */
    static ArrayList<ContentValues> findAll(ContentProviderClient providerClient) {
        // Created before the query so that the RemoteException path can return it empty.
        ArrayList<ContentValues> result = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = providerClient.query(PusherDatabase.PusherContract.Contract.OPEN_NOTIFICATION_QUEUES.contentUri, null, null, null, null);
        } catch (RemoteException e) {
            return result;
        }

        // The cursor is closed only after all rows have been copied; column names and types follow
        // the provider's table.
        while (cursor.moveToNext()) {
            ContentValues cv = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, cv);
            result.add(cv);
        }
        cursor.close();
        return result;
    }

    /**
     * Counts by loading every row.
     */
    static int count(ContentResolver resolver) {
        Cursor cursor = resolver.query(PusherDatabase.PusherContract.Contract.OPEN_NOTIFICATION_QUEUES.contentUri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
