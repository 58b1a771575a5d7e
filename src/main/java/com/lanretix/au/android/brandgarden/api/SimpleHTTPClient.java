/*
 * Wraps one Apache HttpClient, either DefaultHttpClient or AndroidHttpClient chosen at
 * construction, to fetch whole response bodies by POST or GET and to download images as Bitmaps.
 * The byte-returning calls buffer the full body in memory, and every failure in them ends in an
 * AppException with code 2. getImage and downloadBitmap call closeConnection when they finish,
 * which sets the cancel flag and drops the client, so after either of them the instance cannot
 * carry another request. The isCanceled flag links closeConnection and getImage: once it is set,
 * getImage skips decoding and stops reporting errors.
 */
package com.lanretix.au.android.brandgarden.api;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.http.AndroidHttpClient;
import android.util.Base64;

import com.lanretix.au.android.brandgarden.ApplicationBean;
import com.lanretix.au.android.brandgarden.utils.AppException;
import com.lanretix.au.android.brandgarden.utils.AubgUtil;
import com.lanretix.au.android.brandgarden.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

@SuppressLint("NewApi")
public class SimpleHTTPClient
{
	/** basic認証ユーザ名 */
	private static final String BASIC_AUTH_USER_NAME = "BASIC_AUTH_USER_PLACEHOLDER";
	
	/** basic認証パスワード */
	private static final String BASIC_AUTH_PASSWORD = "BASIC_AUTH_PASSWORD_PLACEHOLDER";
	
	/** disableConnection*/
	private boolean isCanceled = false;
	
	/**
	 * Set by the constructor and nulled by closeConnection; httpPostRequest, getXMLData and
	 * downloadBitmap use it without a null check, while getImage's loop stops when it is null.
	 */
	private HttpClient mClient =  null;
	
	@SuppressLint("NewApi")
	public SimpleHTTPClient( boolean useDefaultClient )
	{
		// Resets the flag so a new instance starts out able to make requests.
		this.isCanceled =  false;
		// true gives a DefaultHttpClient, the only kind setCredentials and the shutdown branch of
		// closeConnection cast to; false gives an AndroidHttpClient with the user agent "Android".
		if( useDefaultClient == true )
		{
			this.mClient = new DefaultHttpClient();
		}
		else
		{
			this.mClient =  AndroidHttpClient.newInstance("Android");
		}
	}
	
	public void closeConnection()
	{
		// The flag is raised before the client is released, so getImage treats an error caused by
		// this shutdown as a cancellation and returns null instead of throwing.
		this.isCanceled =  true;
        if ( mClient != null)
        {
        	// AndroidHttpClient is closed directly; any other client is shut down through its
        	// connection manager.
        	if( this.mClient instanceof AndroidHttpClient )
        		((AndroidHttpClient)mClient).close();
        	else if( this.mClient instanceof HttpClient )
        		((DefaultHttpClient)this.mClient).getConnectionManager().shutdown();
        	
            // Dropping the reference makes a second closeConnection a no-op and ends this
            // instance's use for requests.
            this.mClient = null;
        }
	}
	
	/**
	 * @category basic認証
	 */
	@Deprecated
	public void setCredentials(String auth_host, Integer auth_port, String auth_user_name, String auth_password)
	{
		// Has an effect only on a DefaultHttpClient that is still open; the credentials apply only
		// to the given host and port.
		if( this.mClient != null )
		{
			if( this.mClient instanceof AndroidHttpClient )
			{
				//AndroidHttpClient don't use it
			}
			else if( this.mClient instanceof HttpClient )
			{
				final Credentials credentials =  new UsernamePasswordCredentials( auth_user_name , auth_password );
				((DefaultHttpClient)this.mClient).getCredentialsProvider().setCredentials(new AuthScope(auth_host, auth_port),credentials);
			}
		}			
	}
	
	/**
	 * POST 通信
	 * @param targetHost target host
	 * @param httpPostRequest post
	 * @return byte[]
	 * @throws AppException
	 * @description このメソッドで、エラーの種類が　2　で　http status がエラーです.つまり response.getStatusLine().getStatusCode() != 200
	 * の場合で発生します.
	 */
	public byte[] httpPostRequest( HttpHost targetHost ,  HttpPost httpPostRequest)throws AppException
	{	
		LogUtil.v( " url >> " + httpPostRequest.getURI().toString() );
		int size = 0;
		final byte[] buf = new byte[1024];
			
		try 
		{
			// Sends the request to the explicitly given host rather than relying only on the
			// request's own URI.
			final HttpResponse response = this.mClient.execute( targetHost , httpPostRequest );
			final StatusLine status = response.getStatusLine();		
			
			// Only status 200 counts as success, so a 201 or a 404 both fail here with code 2.
			if( status.getStatusCode() != HttpStatus.SC_OK )
			{
				throw new AppException( 2 , " http status is not 200 " );
			}
			else
			{
				final InputStream in = response.getEntity().getContent();
				
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Copies 1024 bytes at a time until read returns -1; a 2500-byte body takes three
				// reads of 1024, 1024 and 452 bytes.
				while (true)
				{
					size = in.read(buf);
					if( size == -1 )
						break;
					else
						out.write( buf , 0 , size );
				}
					
				return out.toByteArray();
			}
			
		} 
		catch (ClientProtocolException e) 
		{
			e.printStackTrace();
			// A protocol error and any other exception both end as code 2, differing only in the
			// message.
			throw new AppException( 2 , " ClientProtocolException " );	
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			throw new AppException( 2 , " Exception ");
		}
	}
	
    /**
     * 端末標準の証明書検証で HTTPS スキームを登録する
     */
    public void enableSelfSignedSSL()
    {
    	try
    	{
             // Uses the library's default SSL socket factory, which keeps the platform's normal
             // certificate checks, together with the browser-compatible host name verifier.
             SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
             sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

             // Registers https on port 443 in this client's scheme registry, replacing any https
             // scheme already registered there.
             Scheme httpsScheme = new Scheme("https", sf, 443);
             this.mClient.getConnectionManager().getSchemeRegistry().register(httpsScheme);
    	}
    	catch( Exception e )
    	{
    	
    	}
    }
		
	/**
     * xml を取得
     * @param url 
     * @return byte[]
     */
	public byte[] getXMLData( final String url ) throws AppException
	{	
		LogUtil.v(" url ",url );
		
        final byte[] buf = new byte[1024];
		int size = 0;
        
		try 
		{		
			final HttpGet httpGet = new HttpGet( url );
	        // The timeouts are set on this request's params, so they apply only to this request: 5
	        // seconds to connect and 10 seconds of waiting between reads.
	        final HttpParams httpParameters = httpGet.getParams();
	        // 接続のタイムアウト
	        HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
	        // リードのタイムアウト
	        HttpConnectionParams.setSoTimeout(httpParameters, 10000);
	        
			// The Authorization header is added only in debuggable builds; the user name and
			// password are joined with a colon, Base64-encoded without line wraps and prefixed
			// with "Basic ".
			if( AubgUtil.isDebuggable( ApplicationBean.getAppContext() ) )
			{
		        String basicAuth = BASIC_AUTH_USER_NAME + ":" + BASIC_AUTH_PASSWORD;
		        basicAuth = Base64.encodeToString (basicAuth.getBytes(),Base64.NO_WRAP);
		        basicAuth = "Basic " + basicAuth;
		        httpGet.addHeader("Authorization", basicAuth);
			}
			
			final HttpResponse response = this.mClient.execute(httpGet);
			final StatusLine status = response.getStatusLine();
			
			// As in httpPostRequest, any status other than 200 fails with code 2.
			if( status.getStatusCode() != HttpStatus.SC_OK )
			{
				throw new AppException( 2 , " http status is not 200 " );
			}
			else
			{
				final InputStream in = response.getEntity().getContent();
				
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				while (true)
				{
					size = in.read(buf);
					if( size == -1 )
						break;
					else
						out.write( buf , 0 , size );
				}
				
				return out.toByteArray();
			}
		} 
		catch (ClientProtocolException e) 
		{
			e.printStackTrace();
			throw new AppException( 2 , " ClientProtocolException " );	
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			throw new AppException( 2 , " Exception " );
		}
		
	}
	
    /**
     * Makes at most one attempt: the while acts as a guard followed by break, so the body runs
     * zero times and null comes back when the client is already closed or cancelled.
     */
    public Bitmap getImage( final String url ) throws AppException
    {
    	LogUtil.v(" url ",url );
    	
        final HttpGet httpGet = new HttpGet( url );
        final HttpParams httpParameters = httpGet.getParams();
        // 接続のタイムアウト
        HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
        // リードのタイムアウト
        HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		Bitmap bitmap = null;
		ByteArrayOutputStream out = null;
		try
		{
			while ( this.isCanceled == false && this.mClient != null ) 
			{
				final HttpResponse response = this.mClient.execute( httpGet );
				final StatusLine status = response.getStatusLine();		
				
				if( status.getStatusCode() != HttpStatus.SC_OK )
				{
					throw new AppException( 2 , " http status is not 200 " );
				}
				out = new ByteArrayOutputStream();
				// The whole entity is buffered into memory before decoding starts.
				response.getEntity().writeTo(out);
				out.flush();
				
				// If closeConnection ran while the body was being read, decoding is skipped and
				// null is returned.
				if( !this.isCanceled )
				{	
					final Options opt = this.getOptions();
					bitmap = BitmapFactory.decodeByteArray( out.toByteArray() , 0 ,  out.toByteArray().length , opt);
				}
	
				out.close();
				break;
			}
		} 
		catch (ClientProtocolException e) 
		{
			// Errors that arrive after cancellation are swallowed and the method returns null.
			if( !this.isCanceled )
			{
				throw new AppException( 2 , " ClientProtocolException " );	
			}
		} 
		catch (Exception e) 
		{
			if( !this.isCanceled )
			{
				throw new AppException( 2 , " Exception  ");
			}
		}
		finally
		{
			// Always closes, so each instance downloads at most one image with this method.
			this.closeConnection();
		}
		
		return bitmap;
    }
    
    /**
     * inSampleSize 2 halves each dimension, so a 400x300 image decodes as 200x150, a quarter of
     * the pixels; ARGB_8888 stores 4 bytes per pixel.
     */
    private Options getOptions()
    {
    	final Options opt = new Options();
    	opt.inSampleSize = 2;
    	opt.inDither=true;
    	opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
    	return opt;
    }

	/**
	 * Unlike getImage, this method returns null for a non-200 status instead of throwing, and it
	 * decodes straight from the stream rather than from a buffer.
	 */
	public Bitmap downloadBitmap(String url) throws AppException
	{
		LogUtil.v( " --- " , url );
		Bitmap bitmap = null;
		final HttpGet getRequest = new HttpGet(url);
		try
		{
			HttpResponse response = this.mClient.execute(getRequest);
			final int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) 
			{
				return bitmap;
			}
			
			final HttpEntity entity = response.getEntity();
			if (entity != null) 
			{
				InputStream inputStream = null;
				
				try
				{
					inputStream = entity.getContent();
					// The wrapper makes a skip request made during decoding advance by the full
					// count, unless the stream ends first.
					bitmap = BitmapFactory.decodeStream(new FlushedInputStream(inputStream));
				}
				finally
				{
					if (inputStream != null)
					{
						inputStream.close();
					}
					
					// Releases the entity after the stream is closed, whether or not decoding
					// succeeded.
					entity.consumeContent();
				}
			}	
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			// Any failure, including an I/O error while decoding, becomes code 2.
			throw new AppException( 2 , " error error" );
		}
		finally
		{
			// Closes the client here too, so this instance cannot be used for another request
			// afterwards.
			this.closeConnection();
		}

		return bitmap;
	}

	static class FlushedInputStream extends FilterInputStream 
	{
		public FlushedInputStream(final InputStream inputStream)
		{
			super(inputStream);
		}

		@Override
		public long skip(final long n) throws IOException 
		{
			// Keeps skipping until n bytes are passed or the stream ends. For example, skip(10) on
			// a stream whose skip returns 4 and then 0 reads one byte in place of the stalled
			// skip, giving a total of 5, and then loops again for the remaining 5.
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n)
			{
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L)
				{
					// When the wrapped skip makes no progress, reading one byte tells whether the
					// stream has ended (-1) or was only stalled.
					int by = read();
					if (by < 0) 
					{
						break; // we reached EOF
					}
					else 
					{
						bytesSkipped = 1; // we read one byte
					}
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}
	
	
}
