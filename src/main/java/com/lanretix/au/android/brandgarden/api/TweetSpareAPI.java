/*
 * Background task that downloads a fixed XML document through a new SimpleHTTPClient, parses a
 * ticker string and a list of news strings into a TweetSpare, and reports the outcome to a
 * delegate on the main thread. doInBackground stores the code of any AppException in errorCode and
 * returns null. onPostExecute then calls onFaild when errorCode is non-zero, and otherwise calls
 * onSuccess with the parsed object. No callback is made once the task has been cancelled.
 */
package com.lanretix.au.android.brandgarden.api;

import android.os.AsyncTask;
import android.util.Xml;

import com.lanretix.au.android.brandgarden.model.TweetSpare;
import com.lanretix.au.android.brandgarden.utils.AppException;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TweetSpareAPI extends AsyncTask< String , Void , TweetSpare > 
{
	
	private static final String _XML_URL_ = "http://info-server.example/library/sp/app/info/app_info_a01.xml";
	
	/**
	 * Zero means no error; it is set only from a caught AppException.
	 */
	private int errorCode = 0;
	
	private TweetSpareAPIDelegate delegate;
	
	private SimpleHTTPClient mClient;
		
	public TweetSpareAPI( TweetSpareAPIDelegate delegate )
	{
		this.delegate = delegate;
	}

	@Override
	protected TweetSpare doInBackground(final String... params) 
	{
		TweetSpare spare = null;
		
		try
		{
			// true selects DefaultHttpClient; the execute arguments are ignored and the constant
			// URL is always fetched.
			this.mClient = new SimpleHTTPClient(true);
			
			final byte[] body = this.mClient.getXMLData( _XML_URL_ );
			
			spare = this.parser( body );
		}
		catch( final AppException e )
		{
			this.errorCode = e.getCode();
		}
		
		return spare;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute( final TweetSpare spare)
	{
		if( !this.isCancelled() )
		{
			if( this.errorCode != 0 )
				this.delegate.onFaild();
			else
				this.delegate.onSuccess( spare );
		}
	}
	/**
	 * With this empty override, a cancelled task gives the delegate no callback at all.
	 */
	@Override
	protected void onCancelled()
	{
		
	}
	
	/**
	 * parser 
	 * @param body
	 * @return TweetSpare
	 * @throws AppException
	 */
	private TweetSpare parser( final byte[] body ) throws AppException
	{
		final TweetSpare spare = new TweetSpare();
		final XmlPullParser pullparer = Xml.newPullParser();
		
		try 
		{
			// Decodes the body as UTF-8 and removes every U+FEFF, so a leading byte-order mark
			// cannot break the pull parser.
			final String string = new String( body , "UTF-8");
			
			pullparer.setInput(new StringReader( string.replaceAll("\uFEFF","")));
			
			int eventtype = pullparer.getEventType();
			
			boolean tag_xml_finished = false;
			
			while ((eventtype != XmlPullParser.END_DOCUMENT) && ( tag_xml_finished == false ) )
			{
				String tagname = null;
				
				switch (eventtype) 
				{
					case XmlPullParser.START_DOCUMENT:
					{
						tagname = pullparer.getName();
						break;
					}
					case XmlPullParser.START_TAG:
					{
						tagname = pullparer.getName();
						
						if( "ticker".equals(tagname) )
						{
							// nextText returns the text inside ticker and moves the parser to its
							// closing tag.
							spare.setTicker(pullparer.nextText());
						}
						else if( "news".equals(tagname) )
						{
							// Gathers the text of each str element inside news; for example, news
							// holding str a and str b produces the list [a, b].
							final List< String > list_string = new ArrayList< String >();
							String str = null;
								
							// The inner loop starts on the news start tag itself, which is not
							// str, so its first next() steps into the children.
							int eventType = XmlPullParser.START_TAG;
							
							while ( ( eventType != XmlPullParser.END_DOCUMENT ) )
							{
								if (eventType == XmlPullParser.START_TAG)
								{
									if( pullparer.getName().equals("str") )
									{
										str = pullparer.nextText();
										list_string.add( str );
									}
								}
								else if( eventType == XmlPullParser.END_TAG)
								{
									if( pullparer.getName().equals("news") )
									{
										// Stops at the closing news tag, and the outer loop's
										// next() then continues after it.
										break;
									}
								}
								
								eventType = pullparer.next();
							}
							spare.setNews(list_string);
						}
						break;
					}
					case XmlPullParser.END_TAG:
					{
						if( "xml".equals(tagname) )
						{
							tag_xml_finished = true;
						}
						break;
					}
					default:
					{
						
					}
				}
				
				eventtype = pullparer.next();
			}
		} 
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			// An encoding error, malformed XML and an I/O error all become code 2 with the same
			// message.
			throw new AppException(2," tweet spare parser error ");
		}		
		catch (XmlPullParserException e) 
		{
			e.printStackTrace();
			throw new AppException(2," tweet spare parser error ");
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			throw new AppException(2," tweet spare parser error ");
		}		
		
		return spare;
	}
	
	
	public interface TweetSpareAPIDelegate
	{
		public void onSuccess( final TweetSpare spare );
		public void onFaild();
	}
	
}
