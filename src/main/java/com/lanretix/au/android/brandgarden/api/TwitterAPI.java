/*
 * Background task that runs one Twitter search through twitter4j and passes the result to a
 * delegate. The query is built from account names, hash tags and an optional model code supplied
 * beforehand. setQueryCondition must be called before execute, because search sends nothing and
 * returns null unless both lists are set. A null result, whether it comes from missing conditions,
 * cancellation or a swallowed search exception, makes onPostExecute call onFaild; otherwise
 * onSuccess receives the QueryResult.
 */
package com.lanretix.au.android.brandgarden.api;

import android.os.AsyncTask;

import com.lanretix.au.android.brandgarden.model.GenericValue;
import com.lanretix.au.android.brandgarden.utils.LogUtil;

import java.util.List;

import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;

/**
 * TwitterAPI
 *
 */
public class TwitterAPI extends AsyncTask<String, Void, QueryResult>
{
	private static final String LOG_TAG ="TwitterAPI";
	private List<GenericValue> mHashTags;
	
	private List<GenericValue> mAccountList;
	
	private TwitterAPIDelegate delegate;
	
	private String mModelCd;
		
	public TwitterAPI( final TwitterAPIDelegate delegate )
	{
		this.delegate = delegate;
	}
	
	/**
	 * 搜索条件を設置
	 * @param account_list
	 * @param hash_tags
	 */
	public void setQueryCondition( final List<GenericValue> account_list, final List<GenericValue> hash_tags )
	{
		// A null model code means the hash tags are used unchanged.
		this.setQueryCondition(account_list, hash_tags , null);
	}
	
	/**
	 * 搜索条件を設置
	 * @param account_list
	 * @param hash_tags
	 * @param model_cd
	 */
	public void setQueryCondition( final List<GenericValue> account_list, final List<GenericValue> hash_tags , final String model_cd )
	{
		this.mHashTags = hash_tags;
		this.mAccountList  = account_list;
		this.mModelCd = model_cd;
	}

	@Override
	protected QueryResult doInBackground(String... params) 
	{
		// The execute arguments are ignored; the query comes entirely from setQueryCondition.
		return search();
	}


	@Override
	protected void onPostExecute(QueryResult result)
	{
		if( !this.isCancelled() )
		{
			if (result == null) 
		    {
				this.delegate.onFaild();
		    }
			else
			{
				this.delegate.onSuccess( result );
			}	
		}
	}

	private QueryResult search() 
	{
		QueryResult result = null;
		
		if( !this.isCancelled() )
		{
			final Twitter twitter = new TwitterFactory().getInstance();
		
			if( this.mAccountList != null && this.mHashTags != null ) 
			{
				final Query query = getQuery();
				// Asks for the first page only, with up to 10 results per page.
				query.setPage(1); 
				query.setRpp(10);
				try 
				{
					result = twitter.search(query);
				} 
				catch (final Exception e) 
				{
					// The exception is only printed, so a failed search reaches the delegate as
					// onFaild.
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * query を作る
	 */
	private Query getQuery() 
	{
		/* xxx OR xxx OR xxx xxx OR xxx OR xxx */
		final StringBuilder sb = new StringBuilder();
		String con = "";
		// For accounts [a, b], tags [#x, #y] and model code Z, the query becomes "from:a OR from:b
		// #xZ OR #yZ".
		for( int i = 0; i < this.mAccountList.size(); i++ )
		{
			con = i == 0?"":" OR ";
			sb.append( con +"from:" + this.mAccountList.get( i ).getValue() );
		}
		
		for( int i = 0; i < this.mHashTags.size(); i++ )
		{
			// The first tag is separated from the account part by a space, and the later tags by "
			// OR ".
			con = i == 0?" ":" OR ";
			if( this.mModelCd != null )
				sb.append( con + this.mHashTags.get( i ).getValue()  + this.mModelCd);
			else
				sb.append( con + this.mHashTags.get( i ).getValue());
		}	
		
		LogUtil.v(LOG_TAG , " search query ="+ sb.toString() );
		
		// With an empty account list, the query begins with that leading space.
		return new Query(sb.toString());
	}
	
	
	public interface TwitterAPIDelegate
	{
		public void onSuccess( final QueryResult result );
		public void onFaild();
	}

}
