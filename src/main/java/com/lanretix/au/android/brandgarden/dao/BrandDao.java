/*
 * Stores and reads brand rows in SQLite, choosing between a regular and a sale table through the
 * isSale flag that setSale sets and getTableName reads on every call. save writes one entity,
 * while updateMasterData replaces all rows for one sex inside a transaction that commits only if
 * the BrandAPI task was not cancelled. The find methods query by sex, by code or by both, and turn
 * cursor rows into Brand objects through getEntity. Each method opens its own database from the
 * inherited helper and closes it before returning, so setSale must be called before the calls it
 * should affect.
 */
package com.lanretix.au.android.brandgarden.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanretix.au.android.brandgarden.api.BrandAPI;
import com.lanretix.au.android.brandgarden.model.Brand;

import java.util.ArrayList;
import java.util.List;

/**
 * ブランドデータベース
 * 
 * @see com.lanretix.au.android.brandgarden.model.Brand
 */
public class BrandDao extends BaseDao<Brand>{

	// セール用テーブルを利用するかどうか
	private boolean isSale = false;
	
	
	/**
	 * The context goes to BaseDao; the helper field used by every method below is inherited, not
	 * declared here.
	 */
	public BrandDao(Context context) {
		super(context);
	}
	
	/**
	 * Takes effect on the next call, since each method resolves the table name again through
	 * getTableName.
	 */
	public void setSale(boolean isSale) {
		this.isSale = isSale;
	}
	
	/**
	 * 利用するテーブル名を取得
	 * @return brand-テーブル名
	 */
	public String getTableName(){
		return Brand.getTableName(isSale);
	}

	/**
	 * 保存
	 * @param entity Brandモデル
	 */
	@Override
	public void save(Brand entity) {
		
		SQLiteDatabase data = null;
		Long id = entity.getId();
		
		try {
			data = helper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("brand_cd", entity.getBrandCd());
			values.put("brand_name", entity.getBrandName());
			values.put("count", entity.getCount());
			values.put("sex", entity.getSex());
			
			// A null id means the entity was never stored, so a new row is inserted; otherwise the
			// row with that id is overwritten with all four columns.
			if(id == null){
				id = data.insert(getTableName(), null, values);
			}else{
				data.update(getTableName(), values, "id= ?", new String[] { String.valueOf(id) });
			}
			
		}catch(IllegalStateException e) {
			// Failures are only printed, so the caller gets no sign that nothing was written.
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(data != null){
				data.close();
			}
		}
		
	}
	
	/**
	 * ブランドデータの保存(すべての保存完了後にcommit)
	 * @param brands ブランドリスト
	 * @param api APIがキャンセルされているかの状態を保持しているAsyncTask
	 * @param sex 性別
	 */
	public void updateMasterData(List<Brand> brands,BrandAPI api, String sex){
		
		SQLiteDatabase data = null;
		
		try{
			data = helper.getWritableDatabase();
			// The delete and every insert share this transaction: if the task is cancelled midway,
			// setTransactionSuccessful is skipped and endTransaction rolls back both, leaving the
			// previous rows for this sex in place.
			data.beginTransaction();
			// データ初期化
			data.delete(getTableName(), "sex= ?", new String[] { String.valueOf(sex) });
			
			for (Brand brand : brands) {
				if(api.isCancelled()){
					break;
				}
				// The private overload keeps the write inside this open transaction and stamps the
				// row with the sex argument instead of the entity's own value.
				save(data, brand, sex);
			}
			
			if(!api.isCancelled()){
				data.setTransactionSuccessful();
			}
			
		}catch(Exception e){
			e.printStackTrace();
			
		}finally{
			if(data != null){
				// endTransaction must run before close; it commits only if the transaction was
				// marked successful and otherwise discards the delete and all inserts.
				data.endTransaction();
				data.close();
			}
		}
		
	}
	
	/**
	 * 選択したdbにデータをインサート
	 * @param data 選択されたdb
	 * @param entity 取得したブランドレコード
	 * @param sex 性別
	 * @throws Exception
	 */
	private void save(SQLiteDatabase data, Brand entity, String sex) throws Exception {
		
		Long id = entity.getId();
		ContentValues values = new ContentValues();
		values.put("brand_cd", entity.getBrandCd());
		values.put("brand_name", entity.getBrandName());
		values.put("count", entity.getCount());
		values.put("sex", sex);
		
		// Same insert-or-update rule as the public save, but on the caller's open database, which
		// it leaves open; an exception propagates and ends the batch in updateMasterData's catch.
		if(id == null){
			id = data.insert(getTableName(), null, values);
		}else{
			data.update(getTableName(), values, "id= ?", new String[] { String.valueOf(id) });
		}
	}
	
	/**
	 * ブランデータ削除
	 * @param sex
	 * @return
	 */
	public int deleteBySex(String sex){
		
		SQLiteDatabase data = null;
		int result = 0;
		
		try{
			data = helper.getWritableDatabase();
			// Returns the number of rows removed, or 0 if opening the database or the delete
			// failed.
			result = data.delete(getTableName(), "sex= ?", new String[] { String.valueOf(sex) });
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
	 * 性別ごとのブランド一覧を取得
	 * @param sex 性別
	 * @return brandレコード
	 */
	public List<Brand> findBySex( String sex, String order){
		
		SQLiteDatabase data = null;
		List<Brand> result = new ArrayList<Brand>();
		Cursor cursor = null;
		
		try{
			data = helper.getReadableDatabase();
			// The order string is placed directly in ORDER BY, and null leaves the order to
			// SQLite.
			cursor = data.query(getTableName(), null, "sex=?", new String[]{sex}, null, null, order);
			
			// On an empty result moveToFirst lands after the last row, so the loop never runs and
			// an empty list is returned rather than null.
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
	 * 商品数の多い順ブランド
	 * @param sex
	 * @return
	 */
	public List<Brand> findBySexOrderCount(String sex){
		// Largest count first: rows with counts 3, 12 and 7 come back as 12, 7, 3.
		String order = "count desc";
		return findBySex(sex, order);
	}
	
	/**
	 * 辞書順
	 * @param sex
	 * @return
	 */
	public List<Brand> findBySexOrderDictionary(String sex){
		// Ascending and case-insensitive, so "apple" sorts before "Banana", although a plain
		// binary order would put the uppercase letter first.
		String order = "brand_name COLLATE NOCASE";
		return findBySex(sex, order);
	}
	
	/**
	 * 全件取得
	 * @return Brandレコード
	 */
	@Override
	public List<Brand> findAll() {
		return null;
	}

	/**
	 * 主キーによる取得
	 * @param id 主キー
	 * @return Brandレコード
	 */
	@Override
	public Brand findById(Integer id) {
		return null;
	}
	
	/**
	 * ブランドコードと性別により、ブランドデータの検索
	 * @param cd
	 * @param sex
	 * @return Brandレコード
	 */
	public Brand findByCdAndSex(String cd, String sex){
		
		SQLiteDatabase data = null;
		Brand brand = null;
		Cursor cursor = null;
		
		try{
			data = helper.getReadableDatabase();
			// There is no LIMIT, so if several rows match, only the first row the cursor yields
			// becomes the result.
			cursor =  data.query(getTableName(), null, "brand_cd = ? and sex = ?", new String[]{cd, sex}, null, null, null);
			
			cursor.moveToFirst();
			brand = getEntity(cursor);
			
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
		
		return brand;
	}
	
	/**
	 * ブランドコードでブランドデータ検索
	 * @param brandCd
	 * @return brandレコード
	 */
	public Brand findByBrandCd(String brandCd){
		SQLiteDatabase data = null;
		Brand brand = null;
		Cursor cursor = null;
		
		try{
			data = helper.getReadableDatabase();
			// Matches the code in either sex, and the "1" limit keeps a single row, whichever
			// SQLite returns first.
			cursor = data.query(getTableName(), null, "brand_cd = ? ", new String[]{brandCd}, null, null, null, "1");
			
			cursor.moveToFirst();
			brand = getEntity(cursor);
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
		
		return brand;
		
	}
	
	/**
	 * 取得したカーソルからBrandレコードを取得
	 * @param cursor カーソル
	 * @return Brandレコード
	 */
	@Override
	protected Brand getEntity(Cursor cursor){
		
		Brand brand;
		
		// An empty cursor yields null, which is how findByCdAndSex and findByBrandCd report that
		// nothing matched.
		if(cursor.getCount() == 0) brand = null;
		else{
			brand = new Brand();
			// Columns are read by position from a select-all query, so the table must keep the
			// order id, brand_cd, brand_name, count, sex.
			brand.setId(cursor.getLong(0));
			brand.setBrandCd(cursor.getInt(1));
			brand.setBrandName(cursor.getString(2));
			brand.setCount(cursor.getInt(3));
			brand.setSex(cursor.getInt(4));
		}
		return brand;
	}
}
