/*
 * Holds a user's point balance, the buFlg flag, point rate and campaign settings as strings,
 * persisted in the app's shared preferences. Each public instance field maps to the key PREFIX
 * plus the upper-cased field name, found by reflection. As a result, save, get and clear follow
 * whatever public non-static fields the class declares. save converts snake_case input keys to
 * field names, get rebuilds an instance from stored values and clear removes them. isDiscount
 * requires the campaign flag, an unexpired campaign, buFlg and a positive rate all together.
 */
package com.lanretix.au.android.brandgarden.model;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.lanretix.au.android.brandgarden.ApplicationBean;
import com.lanretix.au.android.brandgarden.utils.StringUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class BuUserInfo {

	/**
	 * Adding, renaming or removing a public instance field changes the set of preference keys.
	 * After a rename, a value stored under the old key is no longer read.
	 */
	public static final String PREFIX = "PREFERENCES_BUUSERINFO_";
	
	public String point;
//	ブランド優遇ユーザフラグ
	public String buFlg;
	public String pointRate;

//	ブランドキャンペーンフラグ
	public String buCampaignFlg;

//	ブランドキャンペーン割引率(%)
	public String buCampaignRate;

//	ブランドキャンペーン有効期限
	public String buCampaignExpire;
	
	public boolean isBuUser() {
		// Only the exact string "1" counts as true; null, empty or any other text gives false.
		if(!StringUtil.isEmpty(getBuFlg())){
			return getBuFlg().equals("1");
		}
		return false;
	}
	
	public boolean isAuPointUsable(){
		// A non-numeric point string makes Long.parseLong throw NumberFormatException. "0" or a
		// negative value gives false, while "15" gives true.
		if(!StringUtil.isEmpty(getPoint())){
			Long point = Long.parseLong(this.getPoint());
			if(point > 0){
				return true;
			}
		}
		return false;
	}
	
	public boolean isDiscount(){
		boolean isExpire = isCampaignExpire();
		boolean isCampain = isCampaign();
		
		// & binds tighter than &&, so this reads (isCampain & isExpire) && isBuUser() &&
		// isBuCampaignRate(). The last two checks run only when both campaign checks hold.
		return isCampain & isExpire  && isBuUser() && isBuCampaignRate();
	}
	
	@SuppressLint("SimpleDateFormat")
	private boolean isCampaignExpire(){
		if(!StringUtil.isEmpty(getBuCampaignExpire())){
			try {
				// Parsed in the device's default time zone. The campaign stays valid up to and
				// including the exact expiry instant, and an unparseable value counts as expired.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date expire = dateFormat.parse(getBuCampaignExpire());
				
				long expireTime = expire.getTime();
				long nowTime = new Date().getTime();
				
				if (nowTime <= expireTime) {
					return true;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	private boolean isCampaign(){
		if(!StringUtil.isEmpty(getBuCampaignFlg())){
			return getBuCampaignFlg().equals("1");
		}
		return false;
	}
	
	private boolean isBuCampaignRate(){
		if(!StringUtil.isEmpty(getBuCampaignRate())){
			// As with the point check, a non-numeric rate throws NumberFormatException instead of
			// returning false.
			Long rate = Long.parseLong(this.getBuCampaignRate());
			return rate > 0;
		}
		return false;
	}
	
	/**
	 * @return the point
	 */
	public String getPoint() {
		return point;
	}

	/**
	 * @param point the point to set
	 */
	public void setPoint(String point) {
		this.point = point;
	}

	/**
	 * @return the buFlg
	 */
	public String getBuFlg() {
		return buFlg;
	}

	/**
	 * @param buFlg the buFlg to set
	 */
	public void setBuFlg(String buFlg) {
		this.buFlg = buFlg;
	}

	/**
	 * @return the buCampaignFlg
	 */
	public String getBuCampaignFlg() {
		return buCampaignFlg;
	}

	/**
	 * @param buCampaignFlg the buCampaignFlg to set
	 */
	public void setBuCampaignFlg(String buCampaignFlg) {
		this.buCampaignFlg = buCampaignFlg;
	}

	/**
	 * @return the buCampaignRate
	 */
	public String getBuCampaignRate() {
		return buCampaignRate;
	}

	/**
	 * @param buCampaignRate the buCampaignRate to set
	 */
	public void setBuCampaignRate(String buCampaignRate) {
		this.buCampaignRate = buCampaignRate;
	}

	/**
	 * @return the buCampaignExpire
	 */
	public String getBuCampaignExpire() {
		return buCampaignExpire;
	}

	/**
	 * @param buCampaignExpire the buCampaignExpire to set
	 */
	public void setBuCampaignExpire(String buCampaignExpire) {
		this.buCampaignExpire = buCampaignExpire;
	}

	/**
	 * @return the pointRate
	 */
	public String getPointRate() {
		return pointRate;
	}

	/**
	 * @param pointRate the pointRate to set
	 */
	public void setPointRate(String pointRate) {
		this.pointRate = pointRate;
	}
	
	
	public static void clear(){
		final SharedPreferences.Editor editor = ApplicationBean.getSharedPreferences().edit();
		
		// getFields returns public fields only, so only those keys are removed, and the static
		// PREFIX is skipped.
		final Field[] fileds = BuUserInfo.class.getFields();
		for(final Field f : fileds){
			if(Modifier.isStatic(f.getModifiers())){
				continue;
			}
			// Example: field buCampaignFlg gives the key PREFERENCES_BUUSERINFO_BUCAMPAIGNFLG.
			final String key = PREFIX + f.getName().toUpperCase();
			editor.remove(key);
			// commit runs once per field, and each call writes synchronously.
			editor.commit();
		}
	}
	
	
	public static BuUserInfo get(){
		final BuUserInfo info = new BuUserInfo();
		final SharedPreferences spf = ApplicationBean.getSharedPreferences();
		
		// Always returns a new instance. A field whose key was never saved reads back as null.
		final Field[] fileds = info.getClass().getFields();
		for(final Field f : fileds){
			if(Modifier.isStatic(f.getModifiers())){
				continue;
			}
			final String key = PREFIX + f.getName().toUpperCase();
			try {
				f.set(info, spf.getString(key, null));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		
		return info;
	}
	
	public static void save(HashMap<String, String> data){
		// A null map does nothing. Keys that map to no public instance field are ignored.
		if(data != null){
			final SharedPreferences.Editor editor = ApplicationBean.getSharedPreferences().edit();
			
			List<String> instanceNames = new ArrayList<String>();
			Field[] fileds = BuUserInfo.class.getFields();
			for(Field f : fileds){
				if(Modifier.isStatic(f.getModifiers())){
					continue;
				}
				
				instanceNames.add(f.getName());
			}
			// キーの一覧を取得
		    Set<String> keys = data.keySet();
		    for (String key : keys) {
		    	
//		    	id_pass --> idPass
		    	StringBuffer buff =  new StringBuffer();
		    	// Example: bu_campaign_rate splits into bu, campaign and rate, becomes
		    	// buCampaignRate, and is stored under PREFERENCES_BUUSERINFO_BUCAMPAIGNRATE. An
		    	// empty middle part, such as from two underscores in a row, makes substring(0, 1)
		    	// throw StringIndexOutOfBoundsException.
		    	String[] strings = key.split("_");
		    	for(int i=0; i<strings.length; i++){
		    		String s = strings[i];
		    		if(i != 0){
		    			buff.append(s.substring(0, 1).toUpperCase());
		    			buff.append(s.substring(1));
		    		}else{
		    			buff.append(s);
		    		}
		    	}
		    	String fieldName = buff.toString();
				// Matching is case-sensitive against the exact field name, so BU_FLG becomes BUFLG
				// and matches nothing.
				if(instanceNames.contains(fieldName)){										
					Field f;
					try {
						f = BuUserInfo.class.getField(fieldName);
						String preKey = PREFIX + f.getName().toUpperCase();
						
						final String value = data.get(key);
						
						editor.putString(preKey, value);
						editor.commit();
					} catch (NoSuchFieldException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

}
