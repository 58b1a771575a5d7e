package com.lanretix.au.android.brandgarden.dao;

import android.content.Context;
import android.database.Cursor;

import java.util.List;

/**
 * BaseDaoクラス。<br>
 */
public abstract class BaseDao<T> {
	/**
	 * Each DAO instance builds its own helper from the given Context.
	 */
	protected DatabaseOpenHelper helper = null;
	
	public BaseDao(Context context) {
		helper = new DatabaseOpenHelper(context);
	}

	/**
	 * 登録
	 * 
	 * @param entity
	 */
	abstract public void save(T entity);

	/**
	 * 全件情報を取得する。(リスト形式で返す)
	 * 
	 * @return
	 */
	abstract public List<T> findAll();

	/**
	 * IDに紐づく情報を取得する。
	 * 
	 * @param id
	 * @return
	 */
	abstract public T findById(Integer id);

	/**
	 * 取得した結果からEntityを作成、返す。
	 * 
	 * @param cursor
	 * @return
	 */
	abstract protected T getEntity(Cursor cursor);
}
