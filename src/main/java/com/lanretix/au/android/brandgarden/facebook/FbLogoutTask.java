/*
 * Logs out of Facebook on a background thread and then deletes the stored session. The delegate is
 * told only when both steps complete. A missing session, a missing Facebook object or an I/O
 * failure makes the task end without any callback.
 */
package com.lanretix.au.android.brandgarden.facebook;

import android.os.AsyncTask;

import com.facebook.android.Facebook;
import com.lanretix.au.android.brandgarden.ApplicationBean;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * FBに登録したログインを削除し、セッション削除を行なうタスク
 *
 */
public class FbLogoutTask extends AsyncTask<Void, Void, Boolean> {

	
	//　呼び出し元のデリゲータ
	private FbLogoutTaskDelegate _delegate;
	
	/**
	 * コンストラクタ
	 * @param delegate  呼び出し元のデリゲータ
	 */
	public FbLogoutTask(FbLogoutTaskDelegate delegate){
		
		this._delegate = delegate;
	}
	
	
	@Override
	protected Boolean doInBackground(Void... arg0) {
		
		Session session = Session.restore(ApplicationBean.getAppContext());
		if(session == null) return false;
		
		
		Facebook fb = session.getFb();
		
		if(fb == null) return false;	
		
		try {
			fb.logout(ApplicationBean.getAppContext());
			// Cleared only after logout returned without an exception, so a failed logout leaves
			// the saved session in place.
			Session.clearSavedSession(ApplicationBean.getAppContext());
			
			return true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		
		super.onPostExecute(result);
		// Runs on the UI thread, and a false result ends the task silently.
		if(result){
			_delegate.onSuccess(this);
		}
		
	}

	public interface FbLogoutTaskDelegate
	{
		/**
		 * 正常処理終了時
		 * @param fbLogoutTask
		 */
	    public void onSuccess(FbLogoutTask fbLogoutTask);
	}
	
	
}
