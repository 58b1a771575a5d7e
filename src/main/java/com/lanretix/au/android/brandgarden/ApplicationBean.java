/*
 * Application subclass that holds the process-wide context and preferences used through static
 * helpers. At startup it initializes the Pusher SDK and, when the stored sex is women or men,
 * sends it to Pusher as an attribute. It also stores the push mode and the consumption tax, and
 * clears the bitmap cache when memory runs low.
 */
package com.lanretix.au.android.brandgarden;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.solvania.pusher.Pusher;
import com.lanretix.au.android.brandgarden.model.UserInfo;
import com.lanretix.au.android.brandgarden.utils.BitmapCache;
import com.lanretix.au.android.brandgarden.utils.Defines;
import com.lanretix.au.android.brandgarden.utils.LogUtil;
import com.lanretix.au.android.brandgarden.utils.StringUtil;

import java.util.HashMap;

public class ApplicationBean extends Application {

    //アプリ内でコンテキスト共通で使うものはこっちでもつ
    private static Context mContext;
    private static SharedPreferences mSharedPreferences;

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set first: getSharedPreferences, used by the sex check below, depends on
        // getAppContext.
        mContext = getApplicationContext();
        Pusher.initialize(this, Defines.getPusherSDKService(), Defines.getPusherSDKKey());
        // Sends the sex attribute only for a chosen sex, so the SEX_ALL default sends nothing.
        if(userInfoSelectedSex()){
        	updatePusherSexAttribute();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        BitmapCache.clear();
        super.onLowMemory();
    }
    public static Context getAppContext(){
        return mContext;
    }

    /**
     * Lazily opens the private "preference_" file; it only works after onCreate has stored the
     * context.
     */
    public static SharedPreferences getSharedPreferences(){
    	if(mSharedPreferences == null){
    		mSharedPreferences = getAppContext().getSharedPreferences("preference_", Context.MODE_PRIVATE);
    	}
    	return mSharedPreferences;
    }
    
    public static boolean updatePushC2dmMode(final Integer mode){
		SharedPreferences preference = getSharedPreferences();
		SharedPreferences.Editor editor = preference.edit();
		editor.putInt("preference_c2dm", mode);
		// commit writes synchronously and returns whether the write succeeded.
		return editor.commit();
    }
    
    public static Integer getUserInfoSex(){
    	// Returns UserInfo.SEX_ALL until a sex has been stored.
    	return getSharedPreferences().getInt("preference_user_info_sex", UserInfo.SEX_ALL);
    }
    
    public static void updatePusherSexAttribute(){
    	LogUtil.d("DEBUG","update pusher attributes SEX:" + getUserInfoSex());
    	HashMap<String, Object> attributes = new HashMap<String, Object>();
    	attributes.put("sex", getUserInfoSex());
    	Pusher.saveAttributes(attributes, null);
    }

    protected boolean userInfoSelectedSex(){
        // isWomen and isMen compare intValue, not Integer references, so equal values always
        // match.
        return (isWomen() || isMen()) ? true : false;
    }
    
    protected boolean isWomen(){
    	return (getUserInfoSex().intValue() == UserInfo.SEX_WOMEN.intValue()) ? true : false;
    }
    
    protected boolean isMen(){
    	return (getUserInfoSex().intValue() == UserInfo.SEX_MEN.intValue()) ? true : false;
    }

    public static  String getConsumptionTax(){
		SharedPreferences preference = getSharedPreferences();
		// Returns the stored string, or "8" when none has been saved.
		return preference.getString("preference_consumption_tax", "8");
    }
    
    public static void setConsumptionTax(String tax){
    	// Stores the value only when it parses as an int, in its normalized form: "08" is saved as
    	// "8", while "abc" is ignored without notice.
    	if(StringUtil.isPresent(tax)){
    		try{
    			int num = Integer.valueOf(tax);
    			getSharedPreferences().edit().putString("preference_consumption_tax", String.valueOf(num)).commit();
    		}catch(NumberFormatException e){
    		}
    	}
    }
    
}
