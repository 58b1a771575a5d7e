/*
 * Reads and writes rows of the task_scheduler table, looked up by a name and a sex value.
 * findByNameAndSex queries with both values as bound parameters and passes the cursor to
 * getEntity, which maps the first row or returns null when nothing matched. findBanner,
 * findBrandCategroy and isBefore all go through that lookup. save inserts or updates depending on
 * whether the entity already has an id, and each method opens and closes its own database handle.
 */
package com.lanretix.au.android.brandgarden.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanretix.au.android.brandgarden.model.TaskScheduler;
import com.lanretix.au.android.brandgarden.utils.AppException;

import java.util.List;

/**
 * タスクスケジューラ用データント
 *
 */
public class TaskSchedulerDao extends BaseDao<TaskScheduler> {
	
	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public TaskSchedulerDao(Context context) {
		super(context);
	}

	@Override
	public List<TaskScheduler> findAll() {
		// TODO 自動生成されたメソッド・スタブ
		return null;
	}

	@Override
	public TaskScheduler findById(Integer id) {
		// TODO 自動生成されたメソッド・スタブ
		return null;
	}
	
	/**
	 * nameとsexを条件にタスクスケジューラ情報レコードより情報を取得
	 * @param name タスク名
	 * @param sex 性別
	 * @return タスクスケジューラ情報
	 * @throws AppException 
	 */
	public TaskScheduler findByNameAndSex(String name, String sex) throws AppException {
		TaskScheduler entity   = null;
		SQLiteDatabase db   = null;
		Cursor         c    = null;
		
		try {
			db = helper.getReadableDatabase();
			// No column list is given, so every column comes back in table order, which getEntity
			// relies on when it reads by index.
			c = db.query(
			    "task_scheduler", // テーブル名
			    null, // CSV形式の返却列
			    "name = ? and sex = ?", //　Where句
			    new String[] {name,sex}, 				 //　Where句のパラメータ
			    null,  //　group By
			    null,  // having句
			    null   // order by
			);
			
			// On an empty result this leaves no current row, but getEntity checks the count before
			// reading anything.
			c.moveToFirst();
			entity = getEntity(c);
			
		} catch (Exception e) {
			// Any exception from opening, querying or mapping reaches callers as this AppException
			// with code 3.
			throw new AppException(3, " TaskScheduler Dao findByNameAndSex Fiald");
		}finally{
			if(c != null){
				c.close();}
				if(db != null)db.close();
		}
		// 検索結果返却
		return entity;
	}
	/**
	 * レコードにbannerがあるか確認
	 */
	public TaskScheduler findBanner()throws AppException{
		 return findByNameAndSex("banner","0");
	}
	
	/**
	 * レコードにbrand_categroyがあるか確認
	 */
	public TaskScheduler findBrandCategroy()throws AppException{
		 return findByNameAndSex("brand_category","0");
	}
	/**
	 * 該当するレコードが存在するかを判断
	 * @param name
	 * @param sex
	 * @return
	 */
	public boolean isBefore(String name, String sex){
		TaskScheduler taskScheduler = null;
		try {
			// A lookup failure is only printed and leaves taskScheduler null, so an error gives
			// the same false result as a missing row.
			taskScheduler = findByNameAndSex(name, sex);
		} catch (AppException ae) {
			ae.printStackTrace();
		}

		if(taskScheduler == null){
			return false;
		}else{
			return true;
		}
	}



	@Override
	protected TaskScheduler getEntity(Cursor c) {
		TaskScheduler entity = null;
		
		// レコード取得件数が0件ならnullを返却
		if (c == null || c.getCount() == 0) {
		    return entity;
		}
		
		entity = new TaskScheduler();
		
		// Positions 0 to 3 are taken as id, name, sex and updatedAt, so a different column order
		// in the table would misassign them.
		entity.setId(c.getLong(0));
		entity.setName(c.getString(1));
		entity.setSex(c.getInt(2));
		entity.setUpdatedAt(c.getString(3));
		
		return entity;
	}

	@Override
	public void save(TaskScheduler entity) {
		SQLiteDatabase db = null;
		ContentValues  values = null;
		Long id = entity.getId();
		
		try {
		    db = helper.getWritableDatabase();
		    values = new ContentValues();
		    values.put("id", entity.getId());
		    values.put("name", entity.getName());
		    values.put("sex", entity.getSex());
		    values.put("updatedAt", entity.getUpdatedAt());
		    
		    // A null id means the entity was never stored and a new row is inserted; otherwise the
		    // row with that id is overwritten with all four values.
		    if (id == null) {
		        id = db.insert("task_scheduler", null, values);
		    } else {
		        db.update("task_scheduler", values , 
		           "id= ?", new String[] {String.valueOf(id)});
		    }
		} catch (IllegalStateException e) {
		    e.printStackTrace();
		} catch (Exception e) {
		    e.printStackTrace();
		} finally {
		    if (db != null) db.close();
		}
	}
}
