/*
 * Stores and reads the user's favorite items in the local "favorite" table. Each read goes through
 * the private query helper, which opens a readable database, turns every row into a Favorite with
 * getEntity, and closes the cursor and database before returning. Every public method opens and
 * closes its own database handle, so calls can be made in any order. Most finders match the
 * requested sex together with unisex rows, so unisex favorites show up under every sex. The
 * grouped list methods return brands or categories ordered by how many favorites each holds.
 */
package com.lanretix.au.android.brandgarden.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanretix.au.android.brandgarden.model.Brand;
import com.lanretix.au.android.brandgarden.model.CategoryL;
import com.lanretix.au.android.brandgarden.model.CategoryM;
import com.lanretix.au.android.brandgarden.model.Favorite;
import com.lanretix.au.android.brandgarden.model.Item;
import com.lanretix.au.android.brandgarden.model.UserInfo;
import com.lanretix.au.android.brandgarden.utils.AppException;
import com.lanretix.au.android.brandgarden.utils.ImageFileUtil;
import com.lanretix.au.android.brandgarden.utils.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * favorite table operations
 */
public class FavoriteDao extends BaseDao<Favorite> {
	
	public FavoriteDao(Context context) {
		super(context);
	}
	
	@Override
	public void save(Favorite entity) {
	}
	
	/**
	 * update one favorite entity
	 */
	public void update(Favorite entity) {
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
			ContentValues values = getContentValue(entity);
			// Refreshing confirmed_at to now restarts the one-day wait that findByUnConfirmed
			// checks; every row with this model code is updated.
			values.put("confirmed_at",
					StringUtil.getDateStr(new Date(), "yyyy-MM-dd HH:mm:ss"));
			db.update("favorite", values, "model_cd= ?", new String[] { entity.getModelCd() });
		} finally {
			if (db != null) db.close();
		}
	}
	
	/**
	 * create one new favorite entity
	 */
	public void create(Item item) throws AppException {
		// getCount loads every row to count them, so the limit is checked before the insert. Once
		// the count has reached MAXIMUM_SIZE, this throws AppException with code 10000 and inserts
		// nothing.
		if (Favorite.MAXIMUM_SIZE <= getCount()) {
    		throw new AppException(10000, "favorite number exceeds the limit.");
    	}
		SQLiteDatabase db = null;
		Favorite fav = new Favorite(item);
		try {
			db = helper.getWritableDatabase();
			// prepare entity data
			ContentValues values = getContentValue(fav);
			// set the time
			String date = StringUtil.getDateStr(new Date(), "yyyy-MM-dd HH:mm:ss");
			// created_at and confirmed_at get the same timestamp, so a new favorite only becomes
			// unconfirmed one day after it is added.
			values.put("created_at", date);
			values.put("confirmed_at", date);
			// insert into database
			db.insert("favorite", null, values);
		} finally {
			db.close();
		}
	}
	
	/**
	 * delete all favorite by sex
	 */
	public void deleteAll(String sex) {
		SQLiteDatabase db = helper.getWritableDatabase();
    	try {
    		// Removes the rows for the given sex and the unisex rows as well, matching the sex
    		// filter the finders use.
    		db.delete("favorite", "sex in (?, ?)", new String[]{ sex, UserInfo.UNISEX.toString() });
    	} finally {
    		if (db != null) db.close();
    	}
	}
	
	/**
	 * delete favorite by model code
	 */
	public void delete(String modelCd) {
		// find in database according to model code
		Favorite f = findByModelCd(modelCd);
		SQLiteDatabase db = null;
    	try {
    		db = helper.getWritableDatabase();
    		// delete from database
    		if (modelCd != null && f != null) {
    			// The row was looked up before the delete so that its image path is still known.
    			// If no row has this model code, neither the row nor any image is touched.
    			db.delete("favorite", "model_cd = ?", new String[] { modelCd });
    			// delete image from local
        		ImageFileUtil.delete(f.getImagePath());
    		}
    	} finally {
    		if (db != null) db.close();
    	}
	}
	
	/**
	 * delete favorite by ids
	 */
	public void delete(List<String> ids) {
		// find in database according to ids
		List<Favorite> favs = findByIds(ids);
		// define transaction
		SQLiteDatabase db = null;
    	try {
    		db = helper.getWritableDatabase();
    		// All row deletions share one transaction. If an exception leaves the loop before
    		// setTransactionSuccessful, endTransaction rolls those deletions back.
    		db.beginTransaction();
    		// delete from database; an id with no row (already deleted) has null in favs
    		for (Favorite f : favs) {
    			if (f == null) continue;
    			db.delete("favorite", "id = ?", new String[] { f.getId().toString() });
    			// delete image from local
        		ImageFileUtil.delete(f.getImagePath());
    		}
    		db.setTransactionSuccessful();
    	} finally {
    		if (db != null) {
    			db.endTransaction();
    			db.close();
    		}
    	}
	}
	
	/**
	 * query all favorite
	 */
	@Override
	public List<Favorite> findAll() {
		// With no filter, order or limit, this returns every row in whatever order SQLite gives.
		return query(null, null, null, null);
	}
	
	/**
	 * query favorite by sex
	 */
	public List<Favorite> findBySex(String sex) {
		String whereClause = "sex in (?, ?)";
		// UNISEX is always added as a second sex value, so sex "M" returns both the "M" rows and
		// the unisex rows. The same pattern holds in the finders below.
		String[] whereArgs = new String[] { sex, UserInfo.UNISEX.toString() };
		// Newest favorites come first. The other sex-based finders use the same order.
		String orderBy = "created_at desc";
		return query(whereClause, whereArgs, orderBy, null);
	}
	
	/**
	 * query favorite by brand code and sex
	 */
	public List<Favorite> findByBrandCd(String brandCd, String sex) {
		String whereClause = "brand_cd = ? AND sex in (?, ?)";
		String[] whereArgs = new String[] { brandCd, sex, UserInfo.UNISEX.toString() };
		String orderBy = "created_at desc";
		return query(whereClause, whereArgs, orderBy, null);
	}
	
	/**
	 * query favorite by category l code and sex
	 */
	public List<Favorite> findByCategoryLCd(String categoryLCd, String sex) {
		String whereClause = "category_l_cd = ? AND sex in (?, ?)";
		String[] whereArgs = new String[] { categoryLCd, sex, UserInfo.UNISEX.toString() };
		String orderBy = "created_at desc";
		return query(whereClause, whereArgs, orderBy, null);
	}
	
	/**
	 * query favorite by category l and m code and sex
	 */
	public List<Favorite> findByCategoryLCdAndCategoryMCd(String categoryLCd, String categoryMCd, String sex) {
		String whereClause = "category_l_cd = ? AND category_m_cd = ? AND sex in (?, ?)";
		String[] whereArgs = new String[] { categoryLCd, categoryMCd, sex, UserInfo.UNISEX.toString() };
		String orderBy = "created_at desc";
		return query(whereClause, whereArgs, orderBy, null);
	}
	
	/**
	 * query favorite by brand code and category l code and sex
	 */
	public List<Favorite> findByBrandCdAndCategoryLCd(String brandCd, String categoryLCd, String sex) {
		String whereClause = "brand_cd = ? AND category_l_cd = ? AND sex in (?, ?)";
		String[] whereArgs = new String[] { brandCd, categoryLCd, sex, UserInfo.UNISEX.toString() };
		String orderBy = "created_at desc";
		return query(whereClause, whereArgs, orderBy, null);
	}
	
	/**
	 * query favorite by brand code and category l and m code and sex
	 */
	public List<Favorite> findByBrandCdAndCategoryLCdAndCategoryMCd(String brandCd, String categoryLCd, String categoryMCd, String sex) {
		String whereClause = "brand_cd = ? AND category_l_cd = ? AND category_m_cd = ? AND sex in (?, ?)";
		String[] whereArgs = new String[] { brandCd, categoryLCd, categoryMCd, sex, UserInfo.UNISEX.toString() };
		String orderBy = "created_at desc";
		return query(whereClause, whereArgs, orderBy, null);
	}
	
	/**
	 * query favorite where this favorite not confirmed
	 */
	public List<Favorite> findByUnConfirmed(String sex) {
		String today = StringUtil.getDateStr(new Date(), "yyyy-MM-dd HH:mm:ss");
		// Keeps rows that are not deleted and whose confirmed_at plus one day is still before now.
		// For example, a favorite confirmed at 10:00 on one day qualifies only after 10:00 the
		// next day. The comparison is between two strings in the same "yyyy-MM-dd HH:mm:ss" form,
		// which sort in time order.
		String whereClause = "sex in (?, ?) AND datetime(confirmed_at, '+1 days') < ? AND deleted = 0";
		String[] whereArgs = new String[] { sex, UserInfo.UNISEX.toString(), today };
		String orderBy = "created_at desc";
		// At most 15 rows are returned, newest first.
		String limit = "15";
		return query(whereClause, whereArgs, orderBy, limit);
	}
	
	/**
	 * check whether a favorite with this model code exists
	 */
	public boolean exists(String modelCd) {
		String whereClause = "model_cd = ?";
		String[] whereArgs = new String[] { modelCd };
		// A limit of 1 means at most one row is read to answer the check.
		List<Favorite> result = query(whereClause, whereArgs, null, "1");
		return result.size() > 0;
	}
	
	/**
	 * query entity category, Type: List<Brand>
	 */
	public List<Brand> findBrandList(String sex) {
		SQLiteDatabase db = null;
		String whereClause = "sex in (?, ?)";
		String[] whereArgs = new String[] { sex, UserInfo.UNISEX.toString() };
		// count() as ct counts the favorites per brand. It is used only for ordering and is not
		// read into the Brand.
		String[] columns = { "brand_cd", "brand_name", "count() as ct" };
		String groupBy = "brand_cd, brand_name";
		// The brand with the most favorites comes first, and ties are ordered by brand name.
		String orderBy = "ct desc, brand_name";
		List<Brand> result = new ArrayList<Brand>();
		// define query condition 
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db.query(
					"favorite",
					columns,
					whereClause, 
					whereArgs, 
					groupBy, 
					null,
					orderBy);
			// On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
			// skipped and an empty list is returned.
			cursor.moveToFirst();
			// create entity according to cursor 
			while (!cursor.isAfterLast()) {
				Brand brand = getBrandEntity(cursor);
				result.add(brand);
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) cursor.close();
			if (db != null) db.close();
		}
		return result;
	}
	
	/**
	 * query entity category, Type: List<CategoryL>
	 */
	public List<CategoryL> findCategoryLList(String sex) {
		SQLiteDatabase db = null;
		String whereClause = "sex in (?, ?)";
		String[] whereArgs = new String[] { sex, UserInfo.UNISEX.toString() };
		String[] columns = { "category_l_cd", "category_l_name", "count() as ct" };
		String groupBy = "category_l_cd, category_l_name";
		// Categories are ordered by favorite count descending, and ties by category code.
		String orderBy = "ct desc, category_l_cd";
		List<CategoryL> result = new ArrayList<CategoryL>();
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db.query(
					"favorite",
					columns,
					whereClause, 
					whereArgs, 
					groupBy, 
					null,
					orderBy);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				CategoryL category = getCategoryLEntity(cursor);
				result.add(category);
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) cursor.close();
			if (db != null) db.close();
		}
		return result;
	}
	
	/**
	 * query entity category, Type: List<CategoryM>
	 */
	public List<CategoryM> findCategoryMList(String categoryLCd, String sex) {
		SQLiteDatabase db = null;
		String whereClause = "category_l_cd = ? AND sex in (?, ?)";
		String[] whereArgs = new String[] { categoryLCd, sex, UserInfo.UNISEX.toString() };
		// category_l_cd is selected as the first column because getCategoryMEntity reads it at
		// position 0.
		String[] columns = { "category_l_cd", "category_m_cd", "category_m_name", "count() as ct" };
		String groupBy = "category_l_cd, category_m_cd, category_m_name";
		String orderBy = "ct desc, category_m_cd";
		List<CategoryM> result = new ArrayList<CategoryM>();
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db.query(
					"favorite",
					columns,
					whereClause, 
					whereArgs, 
					groupBy, 
					null,
					orderBy);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				CategoryM category = getCategoryMEntity(cursor);
				result.add(category);
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) cursor.close();
			if (db != null) db.close();
		}
		return result;
	}
	
	/**
	 * query favorite by unsupported id
	 */
	@Override
	public Favorite findById(Integer id) {
		return null;
	}
	
	/**
	 * query favorite by id
	 */
	public Favorite findById(String id) {
		String whereClause = "id = ?";
		String[] whereArgs = new String[] { id };
		List<Favorite> result = query(whereClause, whereArgs, null, "1");
		// The list is either empty or holds one favorite, and an empty list gives null.
		return (result != null && result.size() > 0) ? result.get(0) : null;
	}
	
	/**
	 * query favorite by ids
	 */
	public List<Favorite> findByIds(List<String> ids) {
		// One entry is added per id in input order, with null where no row exists. So the result
		// is the same size as ids, and callers must skip nulls, as delete(List) does.
		List<Favorite> favs = new ArrayList<Favorite>(ids.size());
		for (String id : ids) {
			Favorite fav = findById(id);
			favs.add(fav);
		}
		return favs;
	}
	
	/**
	 * query favorite by model code
	 */
	public Favorite findByModelCd(String modelCd) {
		String whereClause = "model_cd = ?";
		String[] whereArgs = new String[] { modelCd };
		List<Favorite> result = query(whereClause, whereArgs, null, "1");
		return (result != null && result.size() > 0) ? result.get(0) : null;
	}
	
	/**
	 * get favorite item count
	 */
	public int getCount() {
		return findAll().size();
	}
	
	/**
	 * get favorite entity
	 */
	@Override
	protected Favorite getEntity(Cursor cursor) {
		// Columns are read by position, so this depends on the table's column order: id, model_cd,
		// sex, product_name, brand and category codes and names, deleted, image_path,
		// product_img_path_top, confirmed_at, created_at. query passes null columns, which means
		// all columns in table order.
		int pos = 0;
		Favorite fav = null;
		// check cursor
		if (cursor.getCount() == 0) {
			// query only calls this on a row it has moved to, so the empty-cursor branch is not
			// reached from there.
			return fav;
		}
		// fetch data from cursor
		fav = new Favorite();
		fav.setId(cursor.getLong(pos++));
		fav.setModelCd(cursor.getString(pos++));
		fav.setSex(cursor.getString(pos++));
		fav.setProductName(cursor.getString(pos++));
		fav.setBrandCd(cursor.getString(pos++));
		fav.setBrandName(cursor.getString(pos++));
		fav.setCategoryLCd(cursor.getString(pos++));
		fav.setCategoryLName(cursor.getString(pos++));
		fav.setCategoryMCd(cursor.getString(pos++));
		fav.setCategoryMName(cursor.getString(pos++));
		fav.setDeleted(cursor.getInt(pos++));
		fav.setImagePath(cursor.getString(pos++));
		fav.setProductImgPathTop(cursor.getString(pos++));
		fav.setConfirmedAt(cursor.getString(pos++));
		fav.setCreatedAt(cursor.getString(pos++));
		return fav;
	}
	
	/**
	 * create brand entity according to cursor
	 */
	private Brand getBrandEntity(Cursor cursor) {
		Brand brand = null;
		if (cursor.getCount() == 0) {
			return brand;
		}
		brand = new Brand();
		// brand_cd is stored as text and parsed to an int here. A null or non-numeric code makes
		// Integer.parseInt throw NumberFormatException, which ends findBrandList.
		brand.setBrandCd(Integer.parseInt(cursor.getString(0)));
		brand.setBrandName(cursor.getString(1));
		return brand;
	}
	
	/**
	 * create categoryL entity according to cursor
	 */
	private CategoryL getCategoryLEntity(Cursor cursor) {
		CategoryL category = null;
		if (cursor.getCount() == 0) {
			return category;
		}
		category = new CategoryL();
		category.setCategoryLCd(cursor.getString(0));
		category.setCategoryLName(cursor.getString(1));
		return category;
	}
	
	/**
	 * create categoryM entity according to cursor
	 */
	private CategoryM getCategoryMEntity(Cursor cursor) {
		CategoryM category = null;
		if (cursor.getCount() == 0) {
			return category;
		}
		category = new CategoryM();
		category.setCategoryLCd(cursor.getString(0));
		category.setCategoryMCd(cursor.getString(1));
		category.setCategoryMName(cursor.getString(2));
		return category;
	}
	
    private ContentValues getContentValue(Favorite entity) {
    	// prepare entity data
    	ContentValues values = new ContentValues();
		// id, confirmed_at and created_at are left out. The id is assigned by the database, and
		// the callers set the timestamps themselves.
		values.put("model_cd", entity.getModelCd());
		values.put("sex", entity.getSex());
		values.put("product_name", entity.getProductName());
		values.put("brand_cd", entity.getBrandCd());
		values.put("brand_name", entity.getBrandName());
		values.put("category_l_cd", entity.getCategoryLCd());
		values.put("category_l_name", entity.getCategoryLName());
		values.put("category_m_cd", entity.getCategoryMCd());
		values.put("category_m_name", entity.getCategoryMName());
		values.put("deleted", entity.getDeleted());
		values.put("image_path", entity.getImagePath());
		values.put("product_img_path_top", entity.getProductImgPathTop());
		return values;
    }
    
    /**
     * database query
     * return: List<Favorite>
     */
    private List<Favorite> query(String whereClause, String[] whereArgs, String orderBy, String limit) {
		SQLiteDatabase db = null;
		List<Favorite> result = new ArrayList<Favorite>();
		// define query condition 
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			// Passing null columns selects every column, which getEntity then reads by position.
			// Both the database and the cursor are closed before the list is returned, so the
			// returned Favorites do not depend on either.
			cursor = db.query(
					"favorite",
					null, 
					whereClause, 
					whereArgs, 
					null, 
					null, 
					orderBy, 
					limit);
			cursor.moveToFirst();
			// create entity according to cursor 
			while (!cursor.isAfterLast()) {
				Favorite fav = getEntity(cursor);
				result.add(fav);
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) cursor.close();
			if (db != null) db.close();
		}
		return result;
    }
}
