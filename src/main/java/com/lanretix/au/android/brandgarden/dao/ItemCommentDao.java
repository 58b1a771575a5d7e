/*
 * Stores item comments in the local SQLite comment table and reads them back for one model code.
 * Both public save paths first clear the whole table inside one transaction, then write each
 * ItemComment.Comment through the shared private save. As a result the table holds only the most
 * recently saved batch. getItemComment queries by model_cd and maps each row by column position
 * with getComment into a new ItemComment.
 */
package com.lanretix.au.android.brandgarden.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanretix.au.android.brandgarden.api.ItemCommentAPI;
import com.lanretix.au.android.brandgarden.model.ItemComment;

import java.util.ArrayList;
import java.util.List;

public class ItemCommentDao extends BaseDao<ItemComment> {

    public ItemCommentDao(Context context) {
        super(context);
    }

    /**
     * Replaces the table contents with every comment of every ItemComment in the list. A null or
     * empty list returns before the database is opened, so the existing rows stay untouched.
     */
    public void saveItemCommentList(List<ItemComment> itemCommentList, ItemCommentAPI api) {
        if (itemCommentList == null || itemCommentList.size() == 0) return;

        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            db.beginTransaction();
            // The delete runs in the same transaction as the writes, so if a save throws or api
            // reports cancellation, endTransaction rolls back and the old rows survive.
            deleteaAll(db);

            // 保存SQLによる処理
            for (ItemComment ic : itemCommentList) {
                saveItemComment(db, ic);
            }
            // Success is marked only when the request was not cancelled; without that flag
            // endTransaction discards both the delete and the writes.
            if (!api.isCancelled()) db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Same replace-all flow for a single ItemComment: the comments of every model are removed, not
     * only this one's, and then this item's comments are written. Null or empty comments return
     * early, before the delete.
     */
    public void saveItemComment(ItemComment ic){
        List<ItemComment.Comment> commentList = ic.getComments();
        if (commentList == null || commentList.size() == 0) return;

        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            db.beginTransaction();
            deleteaAll(db);
            for (ItemComment.Comment c : commentList) {
                save(db, c);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    private void saveItemComment(SQLiteDatabase db, ItemComment ic) {
        List<ItemComment.Comment> commentList = ic.getComments();
        if (commentList != null && commentList.size() != 0) {
            for (ItemComment.Comment c : commentList) {
                save(db, c);
            }
        }
    }

    /**
     * A comment with no id is inserted as a new row; a non-null id updates the row with that id
     * instead.
     */
    private void save(SQLiteDatabase db, ItemComment.Comment c) {
        Long id = c.getId();
        ContentValues values = getContentValues(c);

        if (id == null) {
            db.insert("comment", null, values);
        } else {
            db.update("comment", values, "id = ?", new String[] { id.toString() });
        }
    }

    /**
     * Always returns an ItemComment for modelCd. When no rows match or the query throws, its
     * comment list is empty rather than null.
     */
    public ItemComment getItemComment(String modelCd) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String selection = "model_cd = ?";
        String[] selectionArgs = new String[] { modelCd };
        List<ItemComment.Comment> commentList = new ArrayList<ItemComment.Comment>();
        try {
            db = helper.getReadableDatabase();

            cursor = db.query("comment", null, selection, selectionArgs, null, null, null);
            cursor.moveToFirst();
            while (! cursor.isAfterLast()) {
                commentList.add(getComment(cursor));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
        ItemComment ic = new ItemComment(modelCd, commentList);
        return ic;
    }

    private void deleteaAll(SQLiteDatabase db) {
        db.delete("comment", null, null);
    }

    /**
     * Columns are read by position because the query selects all of them: 0 id, 1 model_cd, 2
     * value, 3 icon. The table's column order must keep that sequence.
     */
    private ItemComment.Comment getComment(Cursor cursor) {
        int index = 0;
        ItemComment.Comment c = new ItemComment.Comment();
        c.setId(cursor.getLong(index++));
        c.setModelCd(cursor.getString(index++));
        c.setValue(cursor.getString(index++));
        c.setIcon(cursor.getInt(index++));
        return c;
    }

    /**
     * The id is left out, so inserts get a database-assigned key and updates never rewrite the
     * key.
     */
    private ContentValues getContentValues(ItemComment.Comment comment) {
        ContentValues values = new ContentValues();
        values.put("model_cd", comment.getModelCd());
        values.put("value", comment.getValue());
        values.put("icon", comment.getIcon());
        return values;
    }

    @Override
    protected ItemComment getEntity(Cursor cursor) {
        return null;
    }

    @Override
    public List<ItemComment> findAll() {
        return null;
    }

    @Override
    public ItemComment findById(Integer id) {
        return null;
    }

    @Override
    public void save(ItemComment entity) {

    }
}
