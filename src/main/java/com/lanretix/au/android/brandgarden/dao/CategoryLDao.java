/*
 * Stores and reads large-category rows in the fixed category_l table. save writes one entity, and
 * updateMasterData replaces all rows for one sex in a single transaction that commits only if the
 * CategoryLAPI task was not cancelled. The find methods query by sex, by code or by both, and map
 * rows through getEntity. Each method opens a database from the inherited helper and closes it
 * before returning. updateMasterData reports failure by throwing AppException, while the other
 * methods print errors and return a default.
 */
package com.lanretix.au.android.brandgarden.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanretix.au.android.brandgarden.api.CategoryLAPI;
import com.lanretix.au.android.brandgarden.model.CategoryL;
import com.lanretix.au.android.brandgarden.utils.AppException;

import java.util.ArrayList;
import java.util.List;

/**
 * カテゴリー(大)情報登録・取得用クラス
 * 
 * @see com.lanretix.au.android.brandgarden.model.CategoryL
 */
public class CategoryLDao extends BaseDao<CategoryL>{


	public CategoryLDao(Context context) {
		super(context);
	}
	
	/**
	 * DB上にカテゴリー（大）を新規登録または、更新を行う
	 * @param entity　CategoryLレコード
	 */
	@Override
	public void save(CategoryL entity) {
		
		SQLiteDatabase data = null;
		Long id = entity.getId();
		
		try{
			data = helper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("category_l_cd", entity.getCategoryLCd());
			values.put("category_l_name", entity.getCategoryLName());
			values.put("category_l_count", entity.getCount());
			values.put("sex", entity.getSex());
			
			// A null id inserts a new row; otherwise the row with that id is overwritten with all
			// four columns.
			if(id == null){
				id = data.insert("category_l", null, values);
			}else{
				data.update("category_l", values, "id= ?", new String[]{String.valueOf(id)});
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(data != null){
				data.close();
			}
		}
	}

	/**
	 * カテゴリー(大)情報テーブルから
	 * 全ての情報を取得
	 */
	@Override
	public List<CategoryL> findAll() {
		return null;
	}

	/**
	 * カテゴリー（大）情報テーブルから
	 * ID指定の情報を取得
	 */
	@Override
	public CategoryL findById(Integer id) {
		return null;
	}

	public void updateMasterData(List<CategoryL> categories, String sex, CategoryLAPI api) throws AppException{

		SQLiteDatabase data = null;

		try{
			data = helper.getWritableDatabase();
			// The delete and all inserts share this transaction: a cancellation skips
			// setTransactionSuccessful, so endTransaction in finally rolls everything back and
			// leaves the previous rows for this sex.
			data.beginTransaction();
			
			// データ初期化
			data.delete("category_l", "sex= ?", new String[] { String.valueOf(sex) });
			
			for (CategoryL category : categories) {
				if(api.isCancelled()){
					break;
				}
				// The private overload writes inside the open transaction and stamps every row
				// with the sex argument.
				save(data, category, sex);
			}
			
			if(!api.isCancelled()){
				data.setTransactionSuccessful();
			}
			
		}catch(Exception e){
			// The error is printed and replaced by AppException with code 3. The finally block
			// still runs after the throw and ends the transaction without the success mark, so the
			// delete and any inserts roll back.
			e.printStackTrace();
			//Failed CategoryLDao
			throw new AppException(3, " faild category l data");
		}finally{
			if(data != null){
				data.endTransaction();
				data.close();
			}
		}
	}
	
	/**
	 * 選択したdbにデータをインサート
	 * @param data 選択されたdb
	 * @param category 取得したカテゴリー（大）レコード
	 * @throws Exception
	 */
	private void save(SQLiteDatabase data, CategoryL category, String sex) throws Exception{

		Long id = category.getId();
		ContentValues values = new ContentValues();
		values.put("category_l_cd", category.getCategoryLCd());
		values.put("category_l_name", category.getCategoryLName());
		values.put("category_l_count", category.getCount());
		values.put("sex", sex);

		// Same insert-or-update rule as the public save, on the caller's database; it neither
		// closes it nor catches, so a failure reaches updateMasterData's catch.
		if(id == null){
			id = data.insert("category_l", null, values);
		}else{
			data.update("category_l", values, "id= ?", new String[] { String.valueOf(id) });
		}
	}
	
	/**
	 * 性別別データの削除処理
	 * @param sex 性別
	 * @return
	 */
	public int deleteBySex(String sex){

		SQLiteDatabase data = null;
		int result = 0;

		try{
			data = helper.getWritableDatabase();
			// Returns the number of deleted rows, or 0 if anything failed.
			result = data.delete("category_l", "sex= ?", new String[] { String.valueOf(sex) });

		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(data != null){
				data.close();
			}
		}

		return result;
	}
	
	/**
	 * 引数[sex]で性別を指定して、あらゆるカテゴリー（大）情報を取得
	 * @param sex 性別
	 * @return
	 */
	public List<CategoryL> findBySex(String sex){

		SQLiteDatabase data = null;
		List<CategoryL> result = new ArrayList<CategoryL>();
		Cursor cursor = null;

		try{
			data = helper.getReadableDatabase();
			// Returns only rows of this sex whose count is not 0, largest count first: counts 0, 5
			// and 9 give the 9 row and then the 5 row.
			cursor = data.query("category_l", null, "sex=? and category_l_count != ? ", new String[]{sex, "0"}, null, null, "category_l_count DESC");

			// An empty result skips the loop and returns an empty list.
			cursor.moveToFirst();
			while(cursor.isAfterLast() == false){
				result.add(getEntity(cursor));
				cursor.moveToNext();
			}

		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
			if(data != null){
				data.close();
			}
		}

		return result;
	}
	
	/**
	 * カテゴリー（大）コードと性別をもとに
	 * カテゴリー（大）情報を検索
	 * @param cd カテゴリーコード
	 * @param sex 性別
	 * @return categorylレコード
	 */
	public CategoryL findByCdAndSex(String cd, String sex){
		
		SQLiteDatabase data = null;
		CategoryL categoryl = null;
		Cursor cursor = null;
		
		try{
			data = helper.getReadableDatabase();
			cursor = data.query("category_l", null, "category_l_cd = ? and sex = ? ", new String[]{cd, sex}, null, null, null);
			
			// With no matching row, moveToFirst fails and getEntity's first column read throws;
			// the empty catch swallows it, so the result stays null.
			cursor.moveToFirst();
			categoryl = getEntity(cursor);
		}catch(Exception e){
		}finally{
			if(cursor != null) {
				cursor.close();
			}
			if(data != null){
				data.close();
			}
		}
		
		return categoryl;
	}
	
	/**
	 * カテゴリー（大）コードをもとに
	 * カテゴリー（大）情報を検索
	 * @param categoryLCd カテゴリーコード(大)
	 * @return
	 */
	public CategoryL findByCategoryLCd(String categoryLCd){
		
		SQLiteDatabase data = null;
		CategoryL categoryl = null;
		Cursor cursor = null;
		
		try{
			data = helper.getReadableDatabase();
			// Ignores sex, and the "1" limit keeps whichever matching row SQLite returns first.
			cursor = data.query("category_l", null, "category_l_cd = ? ", new String[]{categoryLCd}, null, null, null, "1");
			
			cursor.moveToFirst();
			categoryl = getEntity(cursor);
		}catch(Exception e){
		}finally{
			if(cursor != null) {
				cursor.close();
			}
			if(data != null){
				data.close();
			}
		}
		
		return categoryl;
	}

	/**
	 * カテゴリー（大）オブジェクトのゲッター
	 */
	@Override
	protected CategoryL getEntity(Cursor cursor) {

		CategoryL categroyl;

		// Only a null cursor yields null; an empty cursor reaches the reads below, which throw and
		// leave the callers' catch to produce null.
		if(cursor == null) categroyl = null;
		else{
			categroyl = new CategoryL();
			// Columns are read by position from a select-all query, so the table order must be id,
			// category_l_cd, category_l_name, category_l_count, sex.
			categroyl.setId(cursor.getLong(0));
			categroyl.setCategoryLCd(cursor.getString(1));
			categroyl.setCategoryLName(cursor.getString(2));
			categroyl.setCount(cursor.getInt(3));
			categroyl.setSex(cursor.getInt(4));
		}

		return categroyl;
	}
}
