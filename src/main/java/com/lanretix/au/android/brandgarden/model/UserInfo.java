package com.lanretix.au.android.brandgarden.model;

import com.lanretix.au.android.brandgarden.ApplicationBean;

/**
 * User settings: sex, shake and push values, and the entity of UserInfoDao.
 * The Integer constants are small autoboxed values, so callers may compare them with ==.
 */
public class UserInfo {

	/**
	 * Sex: not chosen / all
	 */
	public static final Integer SEX_ALL = 0;

	/**
	 * Sex: women
	 */
	public static final Integer SEX_WOMEN = 1;

	/**
	 * Sex: men
	 */
	public static final Integer SEX_MEN = 2;

	/**
	 * Sex: unisex (brand category)
	 */
	public static final Integer UNISEX = 3;

	/**
	 * Shake mode OFF (index of settings_shake_list)
	 */
	public static final Integer SHAKE_FLG_OFF = 0;

	/**
	 * Shake mode ON (index of settings_shake_list)
	 */
	public static final Integer SHAKE_FLG_ON = 1;

	/**
	 * Push OFF (index of settings_push_c2dm_list)
	 */
	public static final Integer PUSH_C2DM_FLG_OFF = 0;

	/**
	 * Push ON (index of settings_push_c2dm_list)
	 */
	public static final Integer PUSH_C2DM_FLG_ON = 1;

	/**
	 * Push not chosen yet
	 */
	public static final Integer PUSH_C2DM_FLG_NOT_SELECT = -1;

	/**
	 * ID
	 */
	private Long id;

	/**
	 * Sex
	 */
	private Integer sex;

	/**
	 * Shuffle (shake) flag
	 */
	private Integer shuffleFlg;

	public UserInfo() {
	}

	/**
	 * Stores the push setting ("preference_c2dm").
	 */
	public static void setPushFlg(Integer flg) {
		// The push setting is stored through ApplicationBean, not in this entity, so it is not
		// saved with UserInfo.
		ApplicationBean.updatePushC2dmMode(flg);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getSex() {
		return sex;
	}

	public void setSex(Integer sex) {
		this.sex = sex;
	}

	public Integer getShuffleFlg() {
		return shuffleFlg;
	}

	public void setShuffleFlg(Integer shuffleFlg) {
		this.shuffleFlg = shuffleFlg;
	}
}
