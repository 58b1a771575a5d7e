/*
 * Reads configuration rows from the generic_value table, each row holding a numeric type code and
 * a string value. Each named getter passes one GenericValue type constant to findByType, which
 * queries every row of that type and maps each one through getEntity. findByType catches any
 * exception, prints it and returns the rows collected so far, so callers get an empty list rather
 * than an error.
 */
package com.lanretix.au.android.brandgarden.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanretix.au.android.brandgarden.model.GenericValue;

import java.util.ArrayList;
import java.util.List;

/**
 * generic value table operation
 */
public class GenericValueDao extends BaseDao<GenericValue> {
	
	public GenericValueDao(Context context) {
		super(context);
	}

	@Override
	public void save(GenericValue entity) {
		
	}

	@Override
	public List<GenericValue> findAll() {
		return null;
	}

	@Override
	public GenericValue findById(Integer id) {
		return null;
	}
	
	/**
	 * query ticker twitter list
	 */
	public List<GenericValue> getTickerTwitterAccouts() {
		// The type constants come from GenericValue, and the same codes are used when the default
		// rows are inserted.
		return findByType(GenericValue.TYPE_TICKER_TWITTER_ACCOUNT);
	}
	
	/**
	 * query ticker twitter hashtag
	 */
	public List<GenericValue> getTickerTwitterHashtags() {
		return findByType(GenericValue.TYPE_TICKER_TWITTER_HASHTAG);
	}
	
	/**
	 * query news twitter list
	 */
	public List<GenericValue> getNewsTwitterAccouts() {
		return findByType(GenericValue.TYPE_NEWS_TWITTER_ACCOUNT);
	}
	
	/**
	 * query news twitter hashtag
	 */
	public List<GenericValue> getNewsTwitterHashtags() {
		return findByType(GenericValue.TYPE_NEWS_TWITTER_HASHTAG);
	}
	
	/**
	 * query item twitter list
	 */
	public List<GenericValue> getItemTwitterAccouts() {
		return findByType(GenericValue.TYPE_ITEM_DETAIL_TWITTER_ACCOUNT);
	}
	
	/**
	 * query item twitter hashtag
	 */
	public List<GenericValue> getItemTwitterHashtags() {
		return findByType(GenericValue.TYPE_ITEM_DETAIL_TWITTER_HASHTAG);
	}
	
	/**
	 * query bad word list
	 */
	public List<GenericValue> getBadWords() {
		return findByType(GenericValue.TYPE_BAD_WORD);
	}
	
	/**
     * get entity list according to item type
     */
    public List<GenericValue> findByType(Integer type) {
		SQLiteDatabase db = null;
		List<GenericValue> result = new ArrayList<GenericValue>();
		// define query condition 
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			// The type is bound as its string form. A null type throws inside the try, which is
			// caught, so an empty list is returned.
			cursor = db.query(
					"generic_value", 
					null, 
					"type = ?", 
					new String[] { type.toString() }, 
					null, 
					null, 
					null);
			// On an empty result the loop is skipped, and the list stays empty.
			cursor.moveToFirst();
			// create entity according to cursor 
			while (!cursor.isAfterLast()) {
				GenericValue value = getEntity(cursor);
				result.add(value);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) cursor.close();
			if (db != null) db.close();
		}
		return result;
    }

	/**
	 * get one generic value entity
	 */
	@Override
	protected GenericValue getEntity(Cursor cursor) {
		GenericValue gv = null;
		if (cursor == null) {
			return gv;
		}
		gv = new GenericValue();
		// Columns are read by position: id at 0, type at 1, value at 2. This relies on the table's
		// column order because the query selects all columns.
		gv.setId(cursor.getLong(0));
		gv.setType(cursor.getInt(1));
		gv.setValue(cursor.getString(2));
		return gv;
	}
	
}
