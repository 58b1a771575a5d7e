/*
 * Reads and writes banner rows in the local SQLite "banner" table through the helper inherited
 * from BaseDao. Each public method opens its own database handle and closes it in a finally block,
 * so calls share no open connection. Lookups first try rows whose name equals the given model
 * number and fall back to rows named "default". Among matching rows, the filter keeps those whose
 * start_at to end_at period contains the current time, or that have no start_at, and it takes the
 * newest by id first. Writes either replace the whole table in one transaction or insert or update
 * a single row.
 */
package com.lanretix.au.android.brandgarden.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanretix.au.android.brandgarden.model.Banner;
import com.lanretix.au.android.brandgarden.utils.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BannerDao extends BaseDao<Banner> {

	public BannerDao(Context context) {
		super(context);
	}

	/**
	 * Bannerを全件入れ替える。
	 * 
	 * @param result
	 */
	public boolean save(List<Banner> result) {
		// Replaces every row with the given list; returns false if any step throws and true
		// otherwise.
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
			db.beginTransaction();
			// Deleting inside the same transaction as the inserts means a failure part way through
			// rolls back to the old rows instead of leaving the table empty or half filled.
			db.delete("banner", null, null);

			for (Banner b : result) {
				ContentValues values = getContentValue(b);
				db.insert("banner", null, values);
			}
			db.setTransactionSuccessful();

		} catch (Exception e) {
			// The finally block still runs after this return, so the transaction is ended without
			// being marked successful and is rolled back.
			return false;
		} finally {
			if (db != null) {
				// endTransaction commits only when setTransactionSuccessful was reached; otherwise
				// it rolls back.
				db.endTransaction();
				db.close();
			}
		}
		return true;
	}

	/**
	 * Bannerを保存する。
	 * 
	 * @param entity
	 */
	@Override
	public void save(Banner entity) {
		SQLiteDatabase db = null;
		Long id = entity.getId();

		try {
			db = helper.getWritableDatabase();
			ContentValues values = getContentValue(entity);
			// A null id means the entity has never been stored, so it becomes a new row; any other
			// id updates that row, and an id with no row changes nothing.
			if (id == null) {
				db.insert("banner", null, values);
			} else {
				db.update("banner", values,
						"id= ?",
						new String[] { String.valueOf(id) });
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// Failures are only printed; the caller gets no signal that the write did not happen.
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public List<Banner> findAll() {
		SQLiteDatabase db = null;
		List<Banner> result = new ArrayList<Banner>();
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db.query("banner", null, null,
					null, null, null, null);
			// On an empty table moveToFirst fails, which leaves isAfterLast true, so the loop is
			// skipped and an empty list is returned.
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				result.add(getEntity(cursor));
				cursor.moveToNext();
			}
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

	/** {@inheritDoc} */
	@Override
	public Banner findById(Integer id) {
		return null;
	}

	/**
	 * 左のBannerを取得する。
	 * 
	 * @param modelNo
	 * @param sex
	 * @return
	 */
	public Banner findLeftBanner(String modelNo, String sex) {
		// The model-specific banner wins; a "default" row is used only when no row for this model
		// matches the current time and sex.
		Banner entity = findByModelNoAndPositionAndSex(modelNo,
				"left", sex);
		if (entity == null) {
			entity = findByDefaultPositionAndSex("left", sex);
		}
		return entity;
	}

	/**
	 * 右のBannerを取得する。
	 * 
	 * @param modelNo
	 * @param sex
	 * @return
	 */
	public Banner findRightBanner(String modelNo, String sex) {
		Banner entity = findByModelNoAndPositionAndSex(modelNo,
				"right", sex);
		if (entity == null) {
			entity = findByDefaultPositionAndSex("right", sex);
		}
		return entity;
	}

	/**
	 * 機種コード、位置、性別を基にBannerを絞り込み、開始日時と終了日時が開催期間の最新レコードを取得する。 該当データなければnullを返す。
	 * 
	 * @param modelNo
	 * @param position
	 * @param sex
	 * 
	 * @return
	 */
	public Banner findByModelNoAndPositionAndSex(String modelNo,
			String position, String sex) {
		List<Banner> result = new ArrayList<Banner>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		// Within the name and position, a row matches if its gender equals sex and now lies in its
		// period, if it has no gender and now lies in its period, or if it has no start_at with
		// either gender equal to sex or no gender. For example, a row with gender and start_at
		// both null matches for every sex at any time.
		StringBuilder where = new StringBuilder();
		where.append("name = ? AND ");
		where.append("position = ? AND ");
		where.append("((gender = ? AND ? BETWEEN start_at AND end_at) OR ");
		where.append("(gender IS NULL AND ? BETWEEN start_at AND end_at) OR ");
		where.append("(start_at IS NULL AND gender = ?)");
		where.append("OR (start_at IS NULL AND gender IS NULL))");

		// Formatting the time as "yyyy-MM-dd HH:mm:ss" lets BETWEEN compare it as text against
		// start_at and end_at, which works because this format sorts as text in the same order as
		// in time.
		String date = StringUtil.getDateStr(new Date(),
				"yyyy-MM-dd HH:mm:ss");
		// The order of the parameters must follow the order of the placeholders: name, position,
		// gender, time, time, gender.
		String[] sqlPram = new String[] { modelNo, position, sex, date, date,
				sex };

		try {
			db = helper.getReadableDatabase();

			// Ordering by id descending with a limit of "1" returns only the matching row with the
			// highest id.
			cursor = db.query("banner", null,
					where.toString(), sqlPram, null, null,
					"id desc", "1");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				result.add(getEntity(cursor));
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}

		// With the limit of one, the list holds at most one banner; an empty list gives null.
		return result.size() > 0 ? result.get(0) : null;
	}

	/**
	 * 共通(default)のBanner設定を取得する。
	 * 
	 * @param position
	 *            配置位置
	 * @param sex
	 *            性別
	 * @return Banner
	 */
	public Banner findByDefaultPositionAndSex(String position, String sex) {
		return findByModelNoAndPositionAndSex(
				"default", position, sex);
	}

	/**
	 * Bannerを複数取得する。
	 * 
	 * @param modelNo
	 * @param sex
	 * @return
	 */
	public List<Banner> findBanner(String modelNo, String sex) {
		List<Banner> result = null;
		result = findByModelNoAndSex(modelNo, sex);
		// findByModelNoAndSex returns an empty list rather than null when nothing matches, so the
		// empty check is what triggers the fallback to "default".
		if (result == null || result.size() == 0) {
			result = findByModelNoAndSex("default", sex);
		}
		return result;
	}

	/**
	 * 機種コードと性別を基にBannerを絞り込み、開始日時と終了日時が開催期間のレコードを新しい順に取得す
	 * る。 該当データなければ空のリストを返す。
	 * 
	 * @param modelNo
	 *            機種コード
	 * @param sex
	 *            性別
	 * @return
	 */
	public List<Banner> findByModelNoAndSex(String modelNo, String sex) {
		SQLiteDatabase db = null;
		List<Banner> result = new ArrayList<Banner>();
		Cursor cursor = null;
		StringBuilder where = new StringBuilder();
		where.append("name = ? AND");
		where.append(" ((gender = ? AND ? BETWEEN start_at AND end_at) OR ");
		where.append("(gender IS NULL AND ? BETWEEN start_at AND end_at) OR ");
		where.append("(start_at IS NULL AND gender = ?)");
		where.append("OR (start_at IS NULL AND gender IS NULL))");

		String date = StringUtil.getDateStr(new Date(),
				"yyyy-MM-dd HH:mm:ss");
		// Five placeholders here, in the order: name, gender, time, time, gender; unlike the
		// single lookup, there is no position filter and no row limit.
		String[] sqlPram = new String[] { modelNo, sex, date, date, sex };

		try {
			db = helper.getReadableDatabase();

			cursor = db.query("banner", null,
					where.toString(), sqlPram, null, null, "id desc");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				result.add(getEntity(cursor));
				cursor.moveToNext();
			}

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

	public int getCount() {
		// Loads and builds every row only to count them.
		return findAll().size();
	}

	/** {@inheritDoc} */
	@Override
	protected Banner getEntity(Cursor c) {
		Banner entity = null;
		// A cursor with no rows yields null instead of a half-filled entity.
		if (c.getCount() == 0) {
			return entity;
		}

		entity = new Banner();
		// Columns are read by position, so this mapping depends on the table's column order when
		// all columns are selected, starting with id at index 0.
		entity.setId(c.getLong(0));
		entity.setName(c.getString(1));
		entity.setPosition(c.getString(2));
		entity.setGender(c.getString(3));
		entity.setCommand(c.getString(4));
		entity.setStartAt(c.getString(5));
		entity.setEndAt(c.getString(6));
		entity.setImageUrl(c.getString(7));
		entity.setUrl(c.getString(8));
		entity.setModelCd(c.getString(9));
		entity.setSearchWord(c.getString(10));
		entity.setSex(c.getString(11));
		entity.setBrandCategoryCd(c.getString(12));
		entity.setBrandCd(c.getString(13));
		entity.setCategoryLCd(c.getString(14));
		entity.setCategoryMCd(c.getString(15));
		entity.setSelledPriceFrom(c.getString(16));
		entity.setSelledPriceTo(c.getString(17));
		entity.setDiscountRate(c.getString(18));
		entity.setNewFlg(c.getString(19));
		entity.setSaleFlg(c.getString(20));
		entity.setArrivalFlg(c.getString(21));
		entity.setReserveFlg(c.getString(22));
		entity.setSort(c.getString(23));

		return entity;
	}

	/**
	 * values作成。
	 * 
	 * @param entity
	 * @return
	 */
	private ContentValues getContentValue(Banner entity) {
		// The id is not included, so an insert leaves it for the database to set and an update
		// keyed on id leaves it unchanged.
		ContentValues values = new ContentValues();
		values.put("name", entity.getName());
		values.put("position", entity.getPosition());
		values.put("gender", entity.getGender());
		values.put("command", entity.getCommand());
		values.put("start_at", entity.getStartAt());
		values.put("end_at", entity.getEndAt());
		values.put("image_url", entity.getImageUrl());
		values.put("url", entity.getUrl());
		values.put("model_cd", entity.getModelCd());
		values.put("search_word", entity.getSearchWord());
		values.put("sex", entity.getSex());
		values.put("brand_category_cd", entity.getBrandCategoryCd());
		values.put("brand_cd", entity.getBrandCd());
		values.put("category_l_cd", entity.getCategoryLCd());
		values.put("category_m_cd", entity.getCategoryMCd());
		values.put("selled_price_from",
				entity.getSelledPriceFrom());
		values.put("selled_price_to", entity.getSelledPriceTo());
		values.put("discount_rate", entity.getDiscountRate());
		values.put("new_flg", entity.getNewFlg());
		values.put("sale_flg", entity.getSaleFlg());
		values.put("arrival_flg", entity.getArrivalFlg());
		values.put("reserve_flg", entity.getReserveFlg());
		values.put("sort", entity.getSort());

		return values;
	}
}
