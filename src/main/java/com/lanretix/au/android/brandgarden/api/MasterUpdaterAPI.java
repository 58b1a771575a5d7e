/*
 * Refreshes brand, large-category and medium-category data, first for women and then for men, one
 * request at a time in the background. doInBackground starts six sub-tasks on the thread pool and
 * blocks on each with get() before it starts the next, so they run strictly in order. This object
 * is the delegate of every sub-task. It forwards each success as onSuccess with a label ("brand",
 * "category_l" or "category_m") and that sub-task's sex, and it drops failures. onFinished fires
 * once after the sequence ends.
 */
package com.lanretix.au.android.brandgarden.api;

import android.content.Context;
import android.os.AsyncTask;

import com.lanretix.au.android.brandgarden.model.ResultCategoryL;
import com.lanretix.au.android.brandgarden.model.UserInfo;

import java.util.concurrent.ExecutionException;

public class MasterUpdaterAPI extends AsyncTask<String, Void, Boolean>
		implements BrandAPI.BrandAPIDelegate, CategoryLAPI.CategoryLAPIDelegate, CategoryMAPI.CategoryMAPIDelegate
{
	
	public interface MasterUpdaterAPIDelegate {
		public abstract void onFinished(MasterUpdaterAPI api);
		public abstract void onSuccess(String api, String sex);
	}
	
	private Context mContext;
	private MasterUpdaterAPIDelegate mDelegate;	
	
	public MasterUpdaterAPI(MasterUpdaterAPIDelegate delegate, Context context) {
		this.mDelegate = delegate;
		this.mContext = context;
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		
		BrandAPI wBrandAPI = new BrandAPI(this, this.mContext);
		BrandAPI mBrandAPI = new BrandAPI(this, this.mContext);
		CategoryLAPI wCategoryLAPI = new CategoryLAPI(this, this.mContext);
		CategoryLAPI mCategoryLAPI = new CategoryLAPI(this, this.mContext);
		CategoryMAPI wCategoryMAPI = new CategoryMAPI(this, this.mContext);
		CategoryMAPI mCategoryMAPI = new CategoryMAPI(this, this.mContext);
		
		try {
			// Each get() blocks this background thread until that sub-task completes. An
			// interruption or a sub-task that throws jumps to the catch blocks, so the remaining
			// sub-tasks are not started.
			wBrandAPI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, UserInfo.SEX_WOMEN.toString());
			// 同期処理のため、一回止める
			wBrandAPI.get();
			mBrandAPI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, UserInfo.SEX_MEN.toString());
			mBrandAPI.get();
			
			wCategoryLAPI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, UserInfo.SEX_WOMEN.toString());
			wCategoryLAPI.get();
			mCategoryLAPI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, UserInfo.SEX_MEN.toString());
			mCategoryLAPI.get();
			
			wCategoryMAPI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, UserInfo.SEX_WOMEN.toString());
			wCategoryMAPI.get();
			mCategoryMAPI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, UserInfo.SEX_MEN.toString());
			mCategoryMAPI.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		// Returns true in every case, including after a caught exception, and onPostExecute does
		// not read the value.
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if ( this.mDelegate != null) {
			// The delegate receives this task itself, so it can tell which updater finished.
			this.mDelegate.onFinished(MasterUpdaterAPI.this);
		}
	}
	
	@Override
	public void onSuccess(CategoryMAPI api) {
		if ( this.mDelegate != null) {
			this.mDelegate.onSuccess("category_m", api.getSex());
		}
	}

	@Override
	public void onFaild(CategoryMAPI api) {
		
	}

	@Override
	public void onSuccess(CategoryLAPI api, ResultCategoryL result) {
		if ( this.mDelegate != null) {
			this.mDelegate.onSuccess("category_l", api.getSex());
		}
	}

	@Override
	public void onFaild(CategoryLAPI api) {
		
	}
	
	@Override
	public void onSuccess(BrandAPI api) {
		if ( this.mDelegate != null) {
			this.mDelegate.onSuccess("brand", api.getSex());
		}
	}

	@Override
	public void onFaild(BrandAPI api) {
		
	}
}
