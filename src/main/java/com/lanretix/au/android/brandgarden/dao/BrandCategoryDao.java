/*
 * Maintains the local "brand_category" table and answers lookups on it, including a join with the
 * "brand" table. The master data refresh deletes every row and reinserts three lists tagged men,
 * women and unisex. It does this inside one transaction that commits only if the BrandCategoryAPI
 * task was not cancelled. The per-row insert path reuses the caller's open database handle so that
 * all rows join that transaction. Most other methods open a handle, run one query, swallow and
 * print any exception, close the cursor and the handle, and return whatever they gathered or a
 * default.
 */
package com.lanretix.au.android.brandgarden.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanretix.au.android.brandgarden.api.BrandCategoryAPI;
import com.lanretix.au.android.brandgarden.model.Brand;
import com.lanretix.au.android.brandgarden.model.BrandCategory;
import com.lanretix.au.android.brandgarden.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class BrandCategoryDao extends BaseDao<BrandCategory> {

	public BrandCategoryDao(Context context) {
		super(context);
	}


	/**
	 * 更新マスタデータ 登録
	 */
	private void insertMens(SQLiteDatabase db, List<BrandCategory> upList, BrandCategoryAPI task) {
		// Passes UserInfo.SEX_MEN, which insertData compares by its int value to decide which sex
		// string to stamp on each row.
		insertData(db, upList, task, UserInfo.SEX_MEN);
	}

	/**
	 * 更新マスタデータ 登録
	 */
	private void insertWomens(SQLiteDatabase db, List<BrandCategory> upList, BrandCategoryAPI task) {
		insertData(db, upList, task, UserInfo.SEX_WOMEN);
	}

	/**
	 * 更新マスタデータ 登録
	 */
	private void insertUnisex(SQLiteDatabase db, List<BrandCategory> upList, BrandCategoryAPI task) {
		insertData(db, upList, task, UserInfo.UNISEX);
	}
	
	/**
	 * 更新
	 */
	public void updateMasterData(List<BrandCategory> listMen, List<BrandCategory> listWomen, List<BrandCategory> listUnisex, BrandCategoryAPI task) {
		// Deleting and reinserting share one transaction, so readers never see a half-built table
		// once it is committed.
		SQLiteDatabase db = null;

		try {
			
			db = this.helper.getWritableDatabase();
			db.beginTransaction();
			db.delete("brand_category", null, null);
			
			// The three lists are inserted in order men, women, unisex; a cancellation checked
			// inside insertData stops the current list, and the following lists then stop at their
			// first non-null entry.
			this.insertMens(db, listMen, task);
			this.insertWomens(db, listWomen, task);
			this.insertUnisex(db, listUnisex, task);

			// When the task was cancelled, the transaction is not marked successful, so
			// endTransaction rolls back the delete and all inserts and keeps the previous data.
			if (!task.isCancelled()) {
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
			// An exception also skips setTransactionSuccessful, so the table is rolled back to its
			// state before the refresh.
			e.printStackTrace();
		} finally {
			if (db != null){
				db.endTransaction();
				db.close();
			}
		}
	}



	/**
	 * 登録
	 * 
	 * @param db
	 * @param upList
	 * @param task
	 * @param sex
	 */
	public void insertData(SQLiteDatabase db, List<BrandCategory> upList, BrandCategoryAPI task, int sex) {
		for (BrandCategory brandCategory : upList) {
			// Null entries are skipped rather than failing the whole refresh.
			if (brandCategory == null) continue;
			// Cancellation is checked before each row, so a cancelled task stops inserting right
			// away.
			if(task.isCancelled()) break;


			// Any sex value other than men or women is treated as unisex, so the row is always
			// tagged with one of the three UserInfo values in string form.
			if (sex == UserInfo.SEX_MEN.intValue()) {
				brandCategory.setSex(UserInfo.SEX_MEN.toString());
			} else if (sex == UserInfo.SEX_WOMEN.intValue()) {
				brandCategory.setSex(UserInfo.SEX_WOMEN.toString());
			} else {
				brandCategory.setSex(UserInfo.UNISEX.toString());
			}

			// Uses the overload that takes the caller's handle so the row is written inside the
			// open transaction and the handle is not closed part way through.
			save(brandCategory, db);
		}
	}

	/**
	 * 登録
	 * 
	 * @param entity
	 */
	@Override
	public void save(BrandCategory entity) {
		SQLiteDatabase db = null;

		try {
			db = helper.getWritableDatabase();
			Long id = entity.getId();
			ContentValues values = getContentValues(entity);
			// A null id inserts a new row; otherwise the row with that id is updated, and if there
			// is none nothing changes.
			if (id == null) {
				db.insert("brand_category", null, values);
			} else {
				db.update("brand_category", values,
						"id = ? ",
						new String[] { id.toString() });
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * ブランドカテゴリ 登録
	 * 
	 * @param entity
	 */
	public void save(BrandCategory entity, SQLiteDatabase db) {
		// Does not open, close or catch anything; the caller owns the handle and any transaction,
		// and exceptions pass up to it.
		Long id = entity.getId();
		ContentValues values = getContentValues(entity);

		if (id == null) {
			db.insert("brand_category", null, values);
		} else {
			db.update("brand_category", values, "id = ? ", new String[] { id.toString() });
		}


	}


	/** {@inheritDoc} */
	@Override
	public List<BrandCategory> findAll() {
		List<BrandCategory> result = new ArrayList<BrandCategory>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			// Sorted by category code; if reading fails midway, the rows built so far are still
			// returned.
			cursor = db.query("brand_category", null, null, null, null, null,
					"brand_category_cd");

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				result.add(getEntity(cursor));
				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return result;
	}


	/**
	 * 画面表示用 ブランドカテゴリリスト
	 * 
	 * @return
	 */
	public List<BrandCategory> getSelectBrandCategoryList() {
		// 選択カラム
		String[] columns = {
				"brand_category_sort",
				"brand_category_cd",
				"brand_category_name",
				"sex"
		};

		// Where句
		String selection = null;
		// 引数
		String[] selectionArgs = null;
		// ソート　ブランドカテゴリソート順
		String orderBy = "brand_category_sort asc";
		// グループ化 ブランドカテゴリコード、性別
		String groupBy = "brand_category_cd, sex";


		// Grouping by category code and sex gives one row per pair, sorted by brand_category_sort
		// ascending.
		SQLiteDatabase db = null;
		Cursor cursor = null;
		List<BrandCategory> result = new ArrayList<BrandCategory>();

		try {
			db = helper.getReadableDatabase();
			cursor = db.query(
					"brand_category", // テーブル名
					columns, // 選択カラム
					selection, // Where句
					selectionArgs, // 引数
					groupBy, // グループBy
					null, // Having句
					orderBy // ソート
					);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// getBrandCategory reads by position, so its indexes must follow the order of the
				// columns array: sort, code, name, sex.
				result.add(getBrandCategory(cursor));
				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}

		List<BrandCategory> list = BrandCategory.getDisplayList(result);
		// ブランドカテゴリ リストを取得
		return list;
	}


	/**
	 * IDに紐づく情報を取得する。
	 * 
	 * @param id
	 * @return
	 */
	@Override
	public BrandCategory findById(Integer id) {
		return null;
	}

	/**
	 * ブランドカテゴリ取得
	 * 
	 * @param categoryCd
	 * 			ブランドカテゴリ
	 * @return
	 */
	public BrandCategory findByCd(String categoryCd) {
		BrandCategory entity = null;
		StringBuilder selection = new StringBuilder();
		// ブランドカテゴリコード
		selection.append("brand_category_cd = ?");

		String[] selectionArgs = new String[] { categoryCd };

		// ブランドカテゴリ情報を取得
		entity = query(selection.toString(), selectionArgs);

		return entity;
	}

	/**
	 * SQL
	 * 
	 * @param selection
	 *            Where句
	 * @param selectionArgs
	 *            引数
	 * @return
	 */
	private BrandCategory query(String selection, String[] selectionArgs) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		BrandCategory entity = null;

		try {
			db = helper.getReadableDatabase();
			cursor = db.query(
					"brand_category", // テーブル名
					null, // 選択カラム
					selection, // Where句
					selectionArgs, // 引数
					null, // グループBy
					null, // Having句
					null // ソート
					);

			// If several rows share the code, only the first one the query returns is used, and no
			// order is set. With no match, reading from the empty cursor throws, the exception is
			// caught and null is returned.
			cursor.moveToFirst();
			entity = getEntity(cursor);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		// ブランドカテゴリ情報を返す
		return entity;
	}

	/**
	 * ブランドカテゴリ全件削除
	 * 
	 * @return 削除件数
	 */
	public int deleteAll() {
		SQLiteDatabase db = null;
		int count = 0;
		try {
			// Write可能なデータベースを取得
			db = helper.getWritableDatabase();
			// ブランドカテゴリ テーブルから全件削除する
			count = db.delete("brand_category", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return count;
	}


	/**
	 * 選択されたブランドカテゴリの配下にあるブランドリストを取得
	 * 
	 * @param brandCategoryCd
	 * 			ブランドカテゴリNO
	 * @param sex
	 * 			ブランドカテゴリの性別情報
	 * @return
	 *         
	 */
	public List<Brand> findByBrandCategoryCDAndSex(String brandCategoryCd, String sex) {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		
		// ブランドカテゴリコード,性別をもとにブランドを取得
		String sql = getSQL();
	

		// Supplies the category code and sex for the two placeholders in getSQL, in that order.
		String[] selectionArgs = getSelectionArgs(brandCategoryCd, sex);
		
		// ブランド　リストを定義
		List<Brand> result = new ArrayList<Brand>();
		try {
			db = helper.getReadableDatabase();
			
			// With the left join, a category row with no matching brand row still appears, and its
			// brand id and count read back as 0 through the cursor.
			cursor = db.rawQuery(sql, selectionArgs);
			
			cursor.moveToFirst();
			
			// ブランドリストに追加
			while (!cursor.isAfterLast()) {
				result.add(getBrand(cursor));
				cursor.moveToNext();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		// ブランドリストを戻り値にセット
		return result;
	}


	/**
	 * ブランドカテゴリコード,性別をもとにブランドを取得できるSQL
	 * @return
	 */
	private String getSQL() {
		// Keeps rows for the given sex plus unisex rows, groups them so each brand code appears
		// once, and sorts by brand name without regard to case. Only the category code and sex are
		// bound as parameters; the unisex value is written into the SQL text.
		String sql = " select brand.id, brand_category.brand_name, brand_category.brand_cd, brand.count "
				+ "from brand_category "
				+ "left join brand "
				+ "on brand.brand_cd = brand_category.brand_cd "
				+ "where brand_category_cd = ? and ("
				+ "brand_category.sex = ? or brand_category.sex = " + UserInfo.UNISEX + ")"
				+ " group by brand_category.brand_cd "
				+ "order by brand_category.brand_name"
				+ " COLLATE NOCASE";
				
		return sql;
	}


	/**
	 * ブランドカテゴリNOと性別から配下ブランド取得用のSQL引数を取得
	 * 
	 * @param brandCategoryCd
	 * 			ブランドカテゴリNO
	 * @param sex
	 * 			ブランドカテゴリの性別情報
	 * @return
	 */
	private String[] getSelectionArgs(String brandCategoryCd, String sex) {
		String[] selectionArgs = new String[] { brandCategoryCd, sex }; 
		return selectionArgs;
	}

	/**
	 * Brandを取得して戻す
	 * 
	 * @param c
	 * @return
	 */
	private Brand getBrand(Cursor c) {
		// Indexes 0 to 3 follow the select list in getSQL: brand id, brand name, brand code (read
		// as an int), count.
		Brand brand = new Brand();
		// ID
		brand.setId(c.getLong(0));
		// ブランド名
		brand.setBrandName(c.getString(1));
		// ブランドコード
		brand.setBrandCd(c.getInt(2));
		// 商品数
		brand.setCount(c.getInt(3));
		// ブランド
		return brand;
	}

	/**
	 * values作成
	 * 
	 * @param entity
	 * @return
	 */
	private ContentValues getContentValues(BrandCategory entity) {
		// The id is not put, so an update keyed on id never changes it.
		ContentValues values = new ContentValues();

		values.put("brand_category_sort", entity.getBrandCategorySort());
		values.put("brand_category_cd", entity.getBrandCategoryCd());
		values.put("brand_category_name", entity.getBrandCategoryName());
		values.put("brand_sort", entity.getBrandSort());
		values.put("brand_cd", entity.getBrandCd());
		values.put("brand_name", entity.getBrandName());
		values.put("label_sort", entity.getLabelSort());
		values.put("label_name", entity.getLabelName());
		values.put(" sex", entity.getSex());
		values.put(" count", entity.getCount());

		return values;
	}

	/**
	 * BrandCategoryリスト表示用 情報取得
	 * 
	 * @param c
	 * @return
	 */
	private BrandCategory getBrandCategory(Cursor c) {
		BrandCategory entity = new BrandCategory();

		// ブランドカテゴリソート順
		entity.setBrandCategorySort(c.getString(0));
		// ブランドカテゴリNO
		entity.setBrandCategoryCd(c.getString(1));
		// ブランドカテゴリ名
		entity.setBrandCategoryName(c.getString(2));
		// 性別
		entity.setSex(c.getString(3));

		return entity;
	}

	/** {@inheritDoc} */
	@Override
	protected BrandCategory getEntity(Cursor c) {
		// Columns are read by position: id, then sex at index 1, then the category, brand and
		// label fields, and the count read as an int at index 10. This order must match the
		// table's column order because query selects all columns.
		BrandCategory entity = new BrandCategory();

		// ID
		entity.setId(c.getLong(0));
		// 性別
		entity.setSex(c.getString(1));
		// ブランドカテゴリ ソート順
		entity.setBrandCategorySort(c.getString(2));
		// ブランドカテゴリ
		entity.setBrandCategoryCd(c.getString(3));
		// ブランドカテゴリ
		entity.setBrandCategoryName(c.getString(4));
		// ブランドソート順
		entity.setBrandSort(c.getString(5));
		// ブランド
		entity.setBrandName(c.getString(6));
		// ブランドNO
		entity.setBrandCd(c.getString(7));
		// ラベル ソート順
		entity.setLabelSort(c.getString(8));
		// ラベル
		entity.setLabelName(c.getString(9));
		// 商品数
		entity.setCount(c.getInt(10));

		return entity;
	}

}
