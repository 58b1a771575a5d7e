/*
 * Maps each URI to a table of PusherContract.Contract through a UriMatcher filled from the enum,
 * then runs the SQL through PusherDatabase. For a single-row URI, the id from the path is added as
 * an "_id = ?" condition on query and delete, and becomes the row's _id on insert. The helper is
 * created in onCreate, and each call asks it for the database. update always throws.
 */
package com.solvania.pusher;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Content provider of pusher.db (authority com.solvania.pusher.provider).
 * Each table of PusherContract.Contract has "/t_xxx" (all rows) and "/t_xxx/#" (one row by _id).
 */
public class PusherProvider extends ContentProvider {

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (PusherDatabase.PusherContract.Contract contract : PusherDatabase.PusherContract.Contract.values()) {
            // Each constant needs allCode and byIdCode values unique across the enum, because
            // getType and getContract take the first constant whose code matches.
            sUriMatcher.addURI(PusherDatabase.PusherContract.CONTENT_AUTHORITY, contract.tableName, contract.allCode);
            // The # wildcard matches only a numeric path segment, so a non-numeric id matches no
            // table.
            sUriMatcher.addURI(PusherDatabase.PusherContract.CONTENT_AUTHORITY, contract.tableName + "/#", contract.byIdCode);
        }
    }

    private PusherDatabase mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new PusherDatabase(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        final int code = sUriMatcher.match(uri);
        // Unknown URIs give null here instead of the exception the data methods throw.
        for (PusherDatabase.PusherContract.Contract contract : PusherDatabase.PusherContract.Contract.values()) {
            if (code == contract.allCode) {
                return contract.mimeTypeForMany;
            }
            if (code == contract.byIdCode) {
                return contract.mimeTypeForOne;
            }
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final int code = sUriMatcher.match(uri);
        final PusherDatabase.PusherContract.Contract contract = getContract(uri, code);
        if (code == contract.byIdCode) {
            // concatenateWhere puts both parts in parentheses joined by AND, so an OR in the
            // caller's selection cannot widen the id match. The id is bound as an argument placed
            // after the caller's own arguments.
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[] { String.valueOf(ContentUris.parseId(uri)) });
        }
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // The cursor is returned open, and the caller must close it.
        return db.query(contract.tableName, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * "/t_xxx/#" replaces the row of that _id (UserHelper writes the whole row again);
     * "/t_xxx" adds a row.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final int code = sUriMatcher.match(uri);
        final PusherDatabase.PusherContract.Contract contract = getContract(uri, code);
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final long rowId;
        if (code == contract.byIdCode) {
            // The copy leaves the caller's values untouched. With CONFLICT_REPLACE an existing row
            // with that _id is deleted and the new one inserted, so columns missing from values
            // take their defaults.
            final ContentValues row = new ContentValues(values);
            row.put("_id", ContentUris.parseId(uri));
            rowId = db.insertWithOnConflict(contract.tableName, null, row, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            // insert returns -1 when the row cannot be added, and that -1 is appended to the
            // returned URI like any other id.
            rowId = db.insert(contract.tableName, null, values);
        }
        // The returned URI is built from contract.contentUri, whatever form the request URI had.
        return ContentUris.withAppendedId(contract.contentUri, rowId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final int code = sUriMatcher.match(uri);
        final PusherDatabase.PusherContract.Contract contract = getContract(uri, code);
        if (code == contract.byIdCode) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[] { String.valueOf(ContentUris.parseId(uri)) });
        }
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Returns the number of rows removed. A null selection on the all-rows URI removes every
        // row of the table.
        return db.delete(contract.tableName, selection, selectionArgs);
    }

    /**
     * Rows are only added, replaced and deleted.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update is not supported: " + uri);
    }

    /**
     * Throws rather than returning null, so callers can read the contract's fields without a
     * check.
     */
    private static PusherDatabase.PusherContract.Contract getContract(Uri uri, int code) {
        for (PusherDatabase.PusherContract.Contract contract : PusherDatabase.PusherContract.Contract.values()) {
            if (code == contract.allCode || code == contract.byIdCode) {
                return contract;
            }
        }
        throw new IllegalArgumentException("Unknown uri: " + uri);
    }
}
