package com.lanretix.au.android.brandgarden.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanretix.au.android.brandgarden.model.Banner;
import com.lanretix.au.android.brandgarden.model.Brand;
import com.lanretix.au.android.brandgarden.model.BrandCategory;
import com.lanretix.au.android.brandgarden.model.CategoryL;
import com.lanretix.au.android.brandgarden.model.CategoryM;
import com.lanretix.au.android.brandgarden.model.Favorite;
import com.lanretix.au.android.brandgarden.model.GenericValue;
import com.lanretix.au.android.brandgarden.model.Item;
import com.lanretix.au.android.brandgarden.model.ItemComment;
import com.lanretix.au.android.brandgarden.model.ProductSku;
import com.lanretix.au.android.brandgarden.model.Query;
import com.lanretix.au.android.brandgarden.model.TaskScheduler;
import com.lanretix.au.android.brandgarden.utils.LogUtil;

/**
 * database helper to create db and upgrade db
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {
	
	private static final String DB_NAME = "au_one_brand_garden_db";
	/**
	 * Bumping this number makes SQLiteOpenHelper call onUpgrade with the stored version; each new
	 * step needs a matching case in onUpgrade and a call in onCreate.
	 */
	private static final Integer VERSION = 4;
	
	public DatabaseOpenHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}
	
	/**
	 * create database
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			String sql = "";
			// create brand table
			sql = Brand.createSQL();
			db.execSQL(sql);
			
			// create task scheduler table
			sql = TaskScheduler.getCreateSQL();
			db.execSQL(sql);
			
			// create category L table
			sql = CategoryL.createSQL();
			db.execSQL(sql);
			
			// create category M table
			sql = CategoryM.getCreateSQL();
			db.execSQL(sql);
			
			// create generic value table
			sql = GenericValue.createSQL();
			db.execSQL(sql);
			// Default rows are seeded only at creation; no upgrade step inserts them, so arrays
			// added later never reach existing installs.
			insertGenericValueByVersion1(db);
			
			// create item table
			sql = Item.getCreateSQL();
			db.execSQL(sql);
			
			// create table by db version
			onUpgradeVersion2(db);
			onUpgradeVersion3(db);
			onUpgradeVersion4(db);
			
			db.setTransactionSuccessful();  
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * insert generic value
	 */
	private void insertGenericValueByVersion1(SQLiteDatabase db) {
		// DEFAULT_VALUES and DEFAULT_TYPES are paired by index; DEFAULT_TYPES must be at least as
		// long as DEFAULT_VALUES.
		String[] defaultValues = GenericValue.DEFAULT_VALUES;
		Integer[] defaultTypes = GenericValue.DEFAULT_TYPES;
		for (int i = 0; i < defaultValues.length; i++) {
			ContentValues values = new ContentValues();
			values.put("type", defaultTypes[i]);
			values.put("value", defaultValues[i]);
			db.insert("generic_value", null, values);
		}
	}
	
	/**
	 * upgrade database 
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtil.d(db.getVersion() + " ================ UPGRADE Database from "
				+ " version " + oldVersion + " to "	+ " version "
				+ newVersion + "===================");
		// database transaction
    	db.beginTransaction();
    	try {
    		// The cases fall through on purpose: starting at oldVersion, every later step runs in
    		// order, e.g. 2 runs version 3 then version 4.
    		switch (oldVersion) {
    			case 1:
    				onUpgradeVersion2(db);
    			case 2:
    				onUpgradeVersion3(db);
    			case 3:
    				onUpgradeVersion4(db);
    			default:
    		}
    		db.setTransactionSuccessful();
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
    		db.endTransaction();
    	}
	}
	
	/**
	 * upgrade existed database for version 2,update database for version2
	 */
	private void onUpgradeVersion2(SQLiteDatabase db) {
		LogUtil.d(" ------------- upgrade database version2 ------------------ ");
		// create banner table
		String sql = Banner.createSQL();
		db.execSQL(sql);
	}
	
	/**
	 * upgrade existed database for version 3,update database for version3 
	 */
	private void onUpgradeVersion3(SQLiteDatabase db) {
		LogUtil.d(" ------------- upgrade database version3 ------------------ ");
		String sql = "";
		// create product sku table
		sql = ProductSku.getCreateSQL();
		db.execSQL(sql);
		
		// create query table
		sql = Query.getMyQuerySQL();
		db.execSQL(sql);
		
		// create favorite table
		sql = Favorite.createSQL();
		db.execSQL(sql);
		
		// create brand category table
		sql = BrandCategory.getCreateSQL();
		db.execSQL(sql);
		
		// create comment table
		sql = ItemComment.Comment.getCreateSQL();
		db.execSQL(sql);
		
		// delete item data
		sql = "delete from item";
		db.execSQL(sql);
		
		// delete task scheduler data
		sql = "delete from task_scheduler where name = 'ranking_items'";
		db.execSQL(sql);
		
		// alter item table, brand_cd, category_l_cd, category_l_name, category_m_cd, category_m_name
		sql = "alter table item add brand_cd text";
		db.execSQL(sql);
		sql = "alter table item add category_l_cd text";
		db.execSQL(sql);
		sql = "alter table item add category_l_name text";
		db.execSQL(sql);
		sql = "alter table item add category_m_cd text";
		db.execSQL(sql);
		sql = "alter table item add category_m_name text";
		db.execSQL(sql);
		
		// alter item table with the remaining columns
		String[] alterSqls = Item.getAlterTableSQL();
		for (String alterSql : alterSqls) {
			db.execSQL(alterSql);
		}
	}
	
	/**
	 * upgrade existed database for version 4, update database for version4
	 */
	private void onUpgradeVersion4(SQLiteDatabase db) {
		LogUtil.d(" ------------- upgrade database version4 ------------------ ");
		// create brand sale table
		String sql = Brand.createSaleTableSQL();
		db.execSQL(sql);
	}
}
