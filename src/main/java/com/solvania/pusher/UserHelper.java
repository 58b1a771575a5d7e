/*
 * Reads and writes the single Pusher user record through a ContentResolver, always at row ID 1 of
 * the USERS content URI. Each store method first loads the whole current row, changes one key and
 * inserts the result, so every other column already stored is written back with it. Each read
 * method projects one column by its index in the contract's USERS column list and returns its
 * value, or null when no row exists.
 */
package com.solvania.pusher;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.HashMap;

/**
 * @class UserHelper
 * @brief ユーザー情報の取得
 */
public class UserHelper {

    /**
     * Every query and insert targets this one row.
     */
    private static final long ROW_ID = 1;

    /**
     * @constructor
     */
    private UserHelper() {}

    /**
     * @param Context UUIDの保存に利用する context
     * @param String UUIDの保存に利用する uuid
     */
    static void storeUuid(Context context, String uuid) {
        // Starts from the current row so the insert keeps every other stored column; created_at is
        // set to the current time from PusherHelper.
        ContentValues values = getCurrentUserAsContentValues(context);
        values.put("uuid", uuid);
        values.put("created_at", PusherHelper.getCalendar().getTimeInMillis());
        context.getContentResolver().insert(ContentUris.withAppendedId(PusherDatabase.PusherContract.Contract.USERS.contentUri, ROW_ID), values);
    }

    /**
     * @param Context 現在のRegistration IDの保存に利用する context
     * @param String 現在のRegistration IDの保存に利用する registrationid
     */
    static void storeCurrentRegistrationId(Context context, String registrationid) {
        ContentValues values = getCurrentUserAsContentValues(context);
        values.put("device_token", registrationid);
        context.getContentResolver().insert(ContentUris.withAppendedId(PusherDatabase.PusherContract.Contract.USERS.contentUri, ROW_ID), values);
    }

    /**
     * @param Context 最後のPush IDを保存に利用する context
     * @param String 最後のPush IDを保存に利用する lastPushId
     */
    static void storeLastPushId(Context context, String lastPushId) {
        ContentValues values = getCurrentUserAsContentValues(context);
        values.put("last_push_id", lastPushId);
        context.getContentResolver().insert(ContentUris.withAppendedId(PusherDatabase.PusherContract.Contract.USERS.contentUri, ROW_ID), values);
    }

    /**
     * 現在のユーザーのUUIDを暗号化した状態で取得します
     * @param Context uuidを暗号化する利用する context
     * @return String UUIDの暗号化したもの
     */
    static String getEncryptedCurrentUuid(Context context) {
        // Passes the stored UUID and the API key from PusherHelper to PusherEncrypter.encrypt.
        return PusherEncrypter.encrypt(getCurrentUuid(context), PusherHelper.getApiKey(context));
    }

    /**
     * 現在のユーザーのUUIDを取得します
     * @param Context uuidを取得のために利用する context
     * @return String uuid UUID
     */
    static String getCurrentUuid(Context context) {
        // Projects the column at index 1 of the USERS column list.
        String[] projection = { PusherDatabase.PusherContract.Contract.USERS.columns.get(1) };
        Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(PusherDatabase.PusherContract.Contract.USERS.contentUri, ROW_ID), projection, null, null, null);
        // Only the first row is read; an empty cursor gives null.
        String uuid = cursor.moveToNext() ? cursor.getString(0) : null;
        cursor.close();
        return uuid;
    }

    /**
     * 現在のユーザーのRegistration IDを取得します
     * @param Context Registration IDの取得のために利用する context
     * @return String 現在のユーザーのRegistration ID
     */
    static String getCurrentRegistrationId(Context context) {
        // Projects the column at index 2 of the USERS column list.
        String[] projection = { PusherDatabase.PusherContract.Contract.USERS.columns.get(2) };
        Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(PusherDatabase.PusherContract.Contract.USERS.contentUri, ROW_ID), projection, null, null, null);
        String registrationId = c.moveToNext() ? c.getString(0) : null;
        c.close();
        return registrationId;
    }

    /**
     * 最後のPush IDを取得します
     * @param Context Push IDの取得のために利用する context
     * @return String Push ID
     */
    static String getLastPushId(Context context) {
        // Projects the column at index 3 of the USERS column list.
        String[] projection = { PusherDatabase.PusherContract.Contract.USERS.columns.get(3) };
        Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(PusherDatabase.PusherContract.Contract.USERS.contentUri, ROW_ID), projection, null, null, null);
        String lastPushId = c.moveToNext() ? c.getString(0) : null;
        c.close();
        return lastPushId;
    }

    /**
     * Copies the first row into ContentValues; a null or empty cursor gives empty values rather
     * than an error.
     */
    private static ContentValues getCurrentUserAsContentValues(Context context) {
        Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(PusherDatabase.PusherContract.Contract.USERS.contentUri, ROW_ID), null, null, null, null);
        ContentValues result = new ContentValues();
        if(c != null && c.moveToNext()) {
            DatabaseUtils.cursorRowToContentValues(c, result);
        }
        if(c != null) {
            c.close();
        }
        return result;
    }

    /**
     * Copies the row's values into a HashMap, so an empty row gives an empty map.
     */
    static HashMap<String, Object> getCurrentUser(Context context) {
        HashMap<String, Object> currentUser = new HashMap<String, Object>();
        ContentValues contentValues = getCurrentUserAsContentValues(context);

        for(String key:contentValues.keySet()) {
            currentUser.put(key, contentValues.get(key));
        }
        return currentUser;
    }
}
