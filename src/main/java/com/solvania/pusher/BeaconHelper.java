/*
 * Stores tracking payloads as rows in the beacon queue table of the library's content provider and
 * reads them back. queueTrack inserts a row holding the content and its creation time in epoch
 * milliseconds. The findAll overloads copy every row of the queue into a list with one
 * ContentValues per row, using the columns the provider returns, and count returns the number of
 * rows. Callers holding a ContentProviderClient use the overload that catches RemoteException.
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

public class BeaconHelper {
    private BeaconHelper() {
        /* private constructor */
    }

    static void queueTrack(Context context, String content, Calendar calendar) {
        ContentValues values = new ContentValues();
        values.put("content", content);
        // The time is taken from the given Calendar, so the caller decides the timestamp.
        values.put("created_at", calendar.getTimeInMillis());

        context.getContentResolver().insert(PusherDatabase.PusherContract.Contract.BEACON_QUEUES.contentUri, values);
    }

    /**
     * Returns an empty list when the provider call throws RemoteException.
     */
    static ArrayList<ContentValues> findAll(ContentProviderClient providerClient) {
        ArrayList<ContentValues> result = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = providerClient.query(PusherDatabase.PusherContract.Contract.BEACON_QUEUES.contentUri, null, null, null, null);
        } catch (RemoteException e) {
            return result;
        }

        // Each row is copied into a fresh ContentValues, and the cursor is closed once the loop
        // ends.
        while (cursor.moveToNext()) {
            ContentValues cv = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, cv);
            result.add(cv);
        }
        cursor.close();
        return result;
    }

    static ArrayList<ContentValues> findAll(Context context) {
        return findAll(context.getContentResolver());
    }

    /**
     * Unlike the ContentProviderClient overload, this one lets exceptions from the resolver query
     * reach the caller.
     */
    static ArrayList<ContentValues> findAll(ContentResolver resolver) {
        Cursor cursor = resolver.query(PusherDatabase.PusherContract.Contract.BEACON_QUEUES.contentUri, null, null, null, null);
        ArrayList<ContentValues> result = new ArrayList<>();

        while (cursor.moveToNext()) {
            ContentValues cv = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, cv);
            result.add(cv);
        }
        cursor.close();
        return result;
    }

    /**
     * Loads the whole queue only to count it.
     */
    static int count(ContentResolver resolver) {
        Cursor cursor = resolver.query(PusherDatabase.PusherContract.Contract.BEACON_QUEUES.contentUri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
