/*
 * Stores and reads middle-category rows in the fixed category_m table, where each row carries its
 * parent large-category code and name. save writes one entity, and updateMasterData replaces every
 * row for one sex in one transaction that commits only if the CategoryMAPI task was not cancelled,
 * throwing AppException on failure. The lookups match on the middle code together with the large
 * code, optionally with sex, and findBySex lists the middle categories under one large category.
 * Each method opens a database from the inherited helper and closes it before returning, and every
 * row passes through getEntity.
 */
package com.lanretix.au.android.brandgarden.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanretix.au.android.brandgarden.api.CategoryMAPI;
import com.lanretix.au.android.brandgarden.model.CategoryM;
import com.lanretix.au.android.brandgarden.utils.AppException;

import java.util.ArrayList;
import java.util.List;

/**
 * カテゴリー(中)情報登録・取得用クラス
 * 
 * @see com.lanretix.au.android.brandgarden.model.CategoryM
 */
public class CategoryMDao extends BaseDao<CategoryM>{

	/**
	 * The context goes to BaseDao, from which the helper field used below is inherited.
	 */
	public CategoryMDao(Context context) {
		super(context);
	}
	
	/**
	 * カテゴリー（中）情報の登録・更新
	 * @param entity
	 */
	@Override
	public void save(CategoryM entity) {
		
		SQLiteDatabase data = null;
		Long id = entity.getId();
		
		try {
			data = helper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("category_l_cd", entity.getCategoryLCd());
			values.put("category_l_name", entity.getCategoryLName());
			values.put("category_m_cd", entity.getCategoryMCd());
			values.put("category_m_name", entity.getCategoryMName());
			values.put("count", entity.getCount());
			values.put("sex", entity.getSex());
			
			// A null id inserts a new row; otherwise the row with that id is overwritten with all
			// six columns.
			if(id == null){
				id = data.insert("category_m", null, values);
			}else{
				data.update("category_m", values, "id= ?", new String[]{String.valueOf(id)});
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(data != null){
				data.close();
			}
		}
	}

	@Override
	public List<CategoryM> findAll() {
		return null;
	}

	@Override
	public CategoryM findById(Integer id) {
		return null;
	}
	
	/**
	 * カテゴリー（中）マスタデータの保存(すべての保存完了後にcommit)
	 * @param categories カテゴリー（中）リスト
	 * @param sex 性別
	 * @param api APIがキャンセルされているかの状態を保持しているAsyncTask
	 * @throws AppException
	 */
	public void updateMasterData(List<CategoryM> categories, String sex, CategoryMAPI api)  throws AppException{
		
		SQLiteDatabase data = null;
		
		try{
			data = helper.getWritableDatabase();
			// The delete and all inserts share this transaction, so a cancellation or failure
			// rolls back both in finally and keeps the previous rows for this sex.
			data.beginTransaction();
			
			// データ初期化
			data.delete("category_m", "sex= ?", new String[] { String.valueOf(sex) });
			
			for (CategoryM category : categories) {
				if(api.isCancelled()){
					break;
				}
				// The private overload writes inside the open transaction and replaces each row's
				// sex with the argument.
				save(data, category, sex);
			}
			
			if(!api.isCancelled()){
				data.setTransactionSuccessful();
			}
		}catch(Exception e){
			// The error is printed and rethrown as AppException with code 3; finally still ends
			// the transaction without the success mark, so nothing is committed.
			e.printStackTrace();
			//Failed CategoryMDao
			throw new AppException(3, " faild category m data ");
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
	 * @param category 取得したカテゴリー（中）レコード
	 * @throws Exception
	 */
	private void save(SQLiteDatabase data, CategoryM category,String sex)throws Exception{
		
		Long id = category.getId();
		ContentValues values = new ContentValues();
		values.put("category_l_cd", category.getCategoryLCd());
		values.put("category_l_name", category.getCategoryLName());
		values.put("category_m_cd", category.getCategoryMCd());
		values.put("category_m_name", category.getCategoryMName());
		values.put("count", category.getCount());
		values.put("sex", sex);
		
		// Same insert-or-update rule as the public save, on the caller's database, with exceptions
		// left to updateMasterData.
		if(id == null){
			id = data.insert("category_m", null, values);
		}else{
			data.update("category_m", values, "id= ?", new String[] { String.valueOf(id) });
		}
	}


	/**
	 * カテゴリー（中）オブジェクトのゲッター
	 */
	@Override
	protected CategoryM getEntity(Cursor cursor) {
		
		CategoryM category;
		
		// Only a null cursor gives null; an empty cursor fails in the reads below, and the
		// caller's catch then leaves its result null.
		if(cursor == null){
			category = null;
		}else{
			category = new CategoryM();
			// Columns are read by position, so the table order must be id, category_l_cd,
			// category_l_name, category_m_cd, category_m_name, count, sex.
			category.setId(cursor.getLong(0));
			category.setCategoryLCd(cursor.getString(1));
			category.setCategoryLName(cursor.getString(2));
			category.setCategoryMCd(cursor.getString(3));
			category.setCategoryMName(cursor.getString(4));
			category.setCount(cursor.getInt(5));
			category.setSex(cursor.getInt(6));
		}
		
		return category;
	}
	
	/**
	 * 性別を指定して登録済みカテゴリー（中）情報を削除する
	 * @param sex 性別
	 * @return
	 */
	public int deleteBySex(String sex){
		
		SQLiteDatabase data = null;
		int result = 0;
		
		try{
			// Returns the number of rows deleted, or 0 if opening the database or the delete
			// failed.
			data = helper.getWritableDatabase();
			
			// データ初期化
			result = data.delete("category_m", "sex= ?", new String[] { String.valueOf(sex) });
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(data != null){
				data.close();
			}
		}
		
		return result;
	}
	
	/**
	 * カテゴリー（中）コードと性別を指定して
	 * カテゴリー（中）情報を取得
	 * @param lcd カテゴリー（大）コード
	 * @param mcd カテゴリー（中）コード
	 * @param sex 性別
	 * @return
	 */
	public CategoryM findByCdAndSex(String lcd, String mcd, String sex){
		
		SQLiteDatabase data = null;
		CategoryM categorym = null;
		Cursor cursor = null;
		
		try{
			data = helper.getReadableDatabase();
			// Arguments bind in placeholder order, so mcd comes first even though it is the second
			// parameter. With no match, the read in getEntity throws, the trace is printed and
			// null is returned.
			cursor = data.query("category_m", null, "category_m_cd = ? and category_l_cd = ? and sex = ? ", new String[]{mcd, lcd, sex}, null, null, null);
			
			cursor.moveToFirst();
			categorym = getEntity(cursor);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null) {
				cursor.close();
			}
			if(data != null){
				data.close();
			}
		}
		
		return categorym;
	}
	
	/**
	 * カテゴリー（中）コードをキーにカテゴリー（中）情報を
	 * 取得
	 * @param lcd カテゴリー（大）コード
	 * @param mcd カテゴリー（中）コード
	 * @return
	 */
	public CategoryM findByCategoryCd(String lcd, String mcd){
		
		SQLiteDatabase data = null;
		CategoryM categorym = null;
		Cursor cursor = null;
		
		try{
			data = helper.getReadableDatabase();
			// Ignores sex, and the "1" limit returns whichever matching row SQLite yields first.
			cursor = data.query("category_m", null, "category_m_cd = ? and category_l_cd = ? ", new String[]{mcd, lcd}, null, null, null, "1");
			
			cursor.moveToFirst();
			categorym = getEntity(cursor);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null) {
				cursor.close();
			}
			if(data != null){
				data.close();
			}
		}
		
		return categorym;
	}
	
	/**
	 * 引数[sex]で性別を指定して[lcd]引数の該当カテゴリーに属しているカテゴリー（中）の情報を取得する
	 * @param sex 性別
	 * @param lcd カテゴリー（大）コード
	 * @return
	 */
	public List<CategoryM> findBySex( String sex, String lcd){
		
		List<CategoryM> result = new ArrayList<CategoryM>();
		SQLiteDatabase data = null;
		Cursor cursor = null;
		
		try{
			data = helper.getReadableDatabase();
			// Returns only rows under this large category with a count other than 0, largest
			// first: counts 4, 0 and 11 give the 11 row and then the 4 row.
			cursor = data.query("category_m", null, "sex=? and category_l_cd = ? and count != ? ", new String[]{sex, lcd, "0"}, null, null, "count DESC");
			
			// An empty result skips the loop and gives an empty list; a failure also yields
			// whatever was collected before it.
			cursor.moveToFirst();
			while(cursor.isAfterLast() == false){
				result.add(getEntity(cursor));
				cursor.moveToNext();
			}
		}catch(Exception e) {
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

}
