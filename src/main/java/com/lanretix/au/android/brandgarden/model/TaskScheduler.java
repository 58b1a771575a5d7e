package com.lanretix.au.android.brandgarden.model;

import android.content.Context;

import com.lanretix.au.android.brandgarden.dao.TaskSchedulerDao;
import com.lanretix.au.android.brandgarden.utils.AppException;
import com.lanretix.au.android.brandgarden.utils.StringUtil;

import java.util.Date;

/**
 * Task scheduler ENTITY (table task_scheduler): when a master of a name and sex was last
 * fetched. The static checks decide whether a fetch is due (once a day).
 */
public class TaskScheduler {

	/**
	 * Date part ("yyyyMMdd") of updatedAt
	 */
	private static final String DAY_PATTERN = "yyyyMMdd";

	/**
	 * ID
	 */
	private Long id;

	/**
	 * Task name
	 */
	private String name;

	/**
	 * Sex
	 */
	private Integer sex;

	/**
	 * Last update ("yyyyMMdd HH:mm:ss")
	 */
	private String updatedAt;

	public TaskScheduler() {
	}

	public TaskScheduler(String name, Integer sex) {
		this.name = name;
		this.sex = sex;
	}

	/**
	 * Column order is read by index in TaskSchedulerDao.getEntity.
	 *
	 * @return SQL
	 */
	public static String getCreateSQL() {
		// Columns are id, name, sex, updatedAt. TaskSchedulerDao.getEntity reads them by index, so
		// inserting or reordering columns shifts its reads.
		return "create table task_scheduler (id integer primary key autoincrement not null, name text, sex integer, updatedAt text)";
	}

	/**
	 * @return true when a row of the name and sex exists
	 */
	public static boolean isCached(Context context, String name, Integer sex) {
		// This is true even when the row is not from today. A failed lookup counts as not cached.
		return find(context, name, sex) != null;
	}

	/**
	 * @return true when there is no row of the name and sex or it was not updated today
	 *         (a lookup failure also means "update")
	 */
	public static boolean isUpdateDay(Context context, String name, Integer sex) {
		// A missing row and a failed lookup both return true here, so the master is fetched.
		TaskScheduler task = find(context, name, sex);
		if (task == null) {
			return true;
		}
		// updatedAt is "yyyyMMdd HH:mm:ss", so its first eight characters are the day. A prefix
		// match on today's "yyyyMMdd" means it was already fetched today.
		String today = StringUtil.getDateStr(new Date(), DAY_PATTERN);
		return !task.getUpdatedAt().startsWith(today);
	}

	public static boolean isUpdateForBanner(Context context) {
		// Banners are kept once for every sex, so the check uses SEX_ALL.
		return isUpdateDay(context, "banner", UserInfo.SEX_ALL);
	}

	public static boolean isUpdateForItemComment(Context context) {
		return isUpdateDay(context, "item_comment", UserInfo.SEX_ALL);
	}

	public static boolean isUpdateForRankingItem(Context context, Integer sex) {
		return isUpdateDay(context, "ranking_items", sex);
	}

	public static boolean isUpdateForBrand(Context context, Integer sex) {
		return isUpdateDay(context, "brand", sex);
	}

	public static boolean isUpdateForSaleBrand(Context context, Integer sex) {
		return isUpdateDay(context, "sale_brand", sex);
	}

	public static boolean isUpdateForCategoryL(Context context, Integer sex) {
		return isUpdateDay(context, "category_l", sex);
	}

	public static boolean isUpdateForCategoryM(Context context, Integer sex) {
		return isUpdateDay(context, "category_m", sex);
	}

	/**
	 * @return the row of the name and sex, null when absent or on a lookup failure
	 */
	private static TaskScheduler find(Context context, String name, Integer sex) {
		try {
			return new TaskSchedulerDao(context).findByNameAndSex(name, sex.toString());
		} catch (AppException e) {
			// A DB failure is only logged. Callers then see no row.
			e.printStackTrace();
			return null;
		}
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getSex() {
		return sex;
	}

	public void setSex(Integer sex) {
		this.sex = sex;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}
}
