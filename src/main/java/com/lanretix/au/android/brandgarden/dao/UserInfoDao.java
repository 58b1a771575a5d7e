/*
 * Stores the user's settings, a sex value and a shuffle flag, in the user_info table. save inserts
 * a row when the entity has no id and otherwise updates the row with that id. findById reads the
 * table and maps its first row through getEntity. Exceptions in both are printed and swallowed, so
 * callers see either nothing written or a null result.
 */
package com.lanretix.au.android.brandgarden.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanretix.au.android.brandgarden.model.UserInfo;

import java.util.List;

/**
 * ユーザ情報データアクセスオブジェクト
 *
 */
public class UserInfoDao extends BaseDao<UserInfo> {

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public UserInfoDao(Context context) {
        super(context);
    }
    
    @Override
    public void save(UserInfo entity) {
        SQLiteDatabase db = null;
        ContentValues  values = null;
        Long id = entity.getId();
        
        try {
            db = helper.getWritableDatabase();
            values = new ContentValues();
            // Only these two columns are written; the id only selects which row an update changes.
            values.put("sex", entity.getSex());
            values.put("shuffle_flg", entity.getShuffleFlg());
            
            if (id == null) {
                id = db.insert("user_info", null, values);
            } else {
                db.update("user_info", values , 
                   "id= ?", new String[] {String.valueOf(id)});
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) db.close();
        }
    }

	
    @Override
    public List<UserInfo> findAll() {
        // TODO 自動生成されたメソッド・スタブ
        return null;
    }


    @Override
    public UserInfo findById(Integer id) {
        
        // テーブル検索
        UserInfo    entity = null;
        SQLiteDatabase db   = null;
        Cursor         c    = null;
        
        try {
            db = helper.getReadableDatabase();
            // No selection is given, so every row is returned and only the first becomes the
            // result.
            c = db.query(
                "user_info", // テーブル名
                null,                   // CSV形式の返却列
                null,                   //　Where句
                null,                   //　Where句のパラメータ
                null,                   //　group By
                null,                   // having句
                null                    // order by
            );
            
            c.moveToFirst();
            entity = getEntity(c);
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
        	if(c != null){
        		c.close();
        	}
        	
        	if(db != null){
        		db.close();
            
        	}
        }
        // 検索結果返却
        return entity;        
        
    }

    @Override
    protected UserInfo getEntity(Cursor c) {
        UserInfo rslt = null;
        
        // レコード取得ができていなければnullを返却
        if (c.getCount() == 0) return rslt;
        
        // レコードが存在する場合
        rslt = new UserInfo();
        // Positions 0, 1 and 2 must match the id, sex and shuffle_flg column order, since the
        // query fetched all columns without naming them.
        rslt.setId(c.getLong(0));
        rslt.setSex(c.getInt(1));
        rslt.setShuffleFlg(c.getInt(2));
        return rslt;
    }



}
