/*
 * Registers, refreshes or removes this device with the push notification server by posting form
 * parameters with HTTP basic auth and reading an XML reply. A caller first calls setTargetAPI,
 * which tells the delegate the mode and builds mUrl, then executes the task with one parameter
 * list. doInBackground posts the list, parses the reply into a map and closes the client. Failures
 * store a code in mErrorCode and cancel the task, and successful runs reach onRegistrationSuccess
 * through onPostExecute. Whether the app is debuggable chooses between the production and staging
 * server settings.
 */
package com.lanretix.au.android.brandgarden.api;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.lanretix.au.android.brandgarden.utils.AppException;
import com.lanretix.au.android.brandgarden.utils.AubgUtil;
import com.lanretix.au.android.brandgarden.utils.LogUtil;
import com.lanretix.au.android.brandgarden.utils.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.w3c.dom.Document;

/**
 * デバイス登録のWEB-APIを呼び出す
 * 
 *
 */
@TargetApi(8)
public class DeviceRegistrarAPI extends AsyncTask<List<NameValuePair>, Void, Map<String, String>> {
	
	
	/**
	 * Chooses the request path that setTargetAPI appends to the server URL.
	 */
	public enum API {
		/** 登録 */
		REGISTRATION,
		/** 更新 */
		REFRESH,
		/** 削除 */
		REMOVE
	}

	private static final String BASIC_AUTH_USER_NAME = "aubg";

	private static final String BASIC_AUTH_PASSWORD = "YOUR_BASIC_AUTH_PASSWORD";


	// 本番環境
	private static final String BASIC_AUTH_SERVER_HOST = "push-server.example";
	private static final int BASIC_AUTH_SERVER_PORT = 443;

	// テスト環境
	private static final String BASIC_AUTH_STAGING_SERVER_HOST = "203.0.113.10";
	private static final int BASIC_AUTH_STAGING_SERVER_PORT = 80;

	// 本番環境
	private static final String NOTIFY_SERVER_SCHEME = "https";
	private static final String NOTIFY_SERVER_HOST = "push-server.example";
	private static final int NOTIFY_SERVER_PORT = 443;
	
	// テスト環境
	private static final String NOTIFY_STAGING_SERVER_SCHEME = "http";
	private static final String NOTIFY_STAGING_SERVER_HOST = "203.0.113.10";
	private static final int NOTIFY_STAGING_SERVER_PORT = 80;

	// 開発環境
	private static final String NOTIFY_DEVELOPMENT_SERVER_SCHEME = "http";
	private static final String NOTIFY_DEVELOPMENT_SERVER_HOST = "192.168.7.47";
	private static final int NOTIFY_DEVELOPMENT_SERVER_PORT = 3000;

	private static final String NOTIFY_SERVER_REGISTRATION = "/api/devices/register";
	
	private static final String NOTIFY_SERVER_REFRESH = "/api/devices/refresh";
	
	private static final String NOTIFY_SERVER_REMOVE = "/api/devices/remove";

	/**
	 * Created for each run in doInBackground and closed both in the finally block and in
	 * onCancelled; closeConnection skips it while it is null.
	 */
	private SimpleHTTPClient mClient;
	
	/**
	 * Empty until setTargetAPI runs; doInBackground sends nothing while it is empty.
	 */
	private String mUrl = "";
	
	/**
	 * Zero means no failure; other values come from AppException codes or are set to 2 for a
	 * form-encoding failure.
	 */
	private int mErrorCode = 0;
	
	private DeviceRegistrarAPIdelegate mDelegate;
	
	private Context mContext;

	public interface DeviceRegistrarAPIdelegate {
		void setApiMode(API api);

		/** タスク終了時に呼び出される */
		void onRegistrationSuccess(Context context, Map<String, String> result);
		
		void onRegistrationFailed();
	}

	
	/**
	 * コンストラクタ
	 */
	public DeviceRegistrarAPI(Context context, DeviceRegistrarAPIdelegate delegate) {
		mDelegate = delegate;
		mContext  = context;
	}
	

	@Override
	protected Map<String, String> doInBackground(List<NameValuePair>... params) {
		Map<String, String> parsedResult = null;
		
		if (isCancelled()) {
			return parsedResult;
		}

		// Without a prior setTargetAPI call no request is sent, the task is not cancelled, and
		// null goes on to onPostExecute.
		if(StringUtil.isEmpty(mUrl)){
			LogUtil.e("AUBG", "Url is blank. Please set Target API.");
			return null;
		}
		
		LogUtil.v(" api url: ", mUrl);
		LogUtil.d(mUrl);
		
		try {
			mClient = new SimpleHTTPClient(true);
			
			// mUrl holds only scheme, host and path, so the port comes from this target, which
			// uses the same debuggable check as mUrl.
			HttpHost target = new HttpHost(getNotifyServerHost(), getNotifyServerPort(), getNotifyServerScheme());
			
			HttpPost httpPost = new HttpPost(mUrl);
			
			// Add basic auth header
			final String encoded = Base64.encodeToString((BASIC_AUTH_USER_NAME + ":" + BASIC_AUTH_PASSWORD).getBytes(), Base64.NO_WRAP);
			httpPost.addHeader("Authorization", "Basic " + encoded);
			
			// Add params
			final List<NameValuePair> parameterList = params[0];
			// Form-encodes the pairs as UTF-8; an unsupported charset raises the
			// UnsupportedEncodingException handled below.
			httpPost.setEntity(new UrlEncodedFormEntity(parameterList, "utf-8"));

			byte[] response = mClient.httpPostRequest(target, httpPost);
			
			LogUtil.d(new String(response));

			parsedResult =  parser(response);
			
		} catch (AppException e) {
			// Cancelling on failure makes get() throw for the blocking callers; onCancelled then
			// tells the delegate through mErrorCode.
			mErrorCode = e.getCode();
			cancel(true);
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			mErrorCode = 2;
			cancel(true);
			e.printStackTrace();
		} finally {
			// Runs on every path, so the connection is released even after cancel is requested;
			// onCancelled may close it a second time.
			closeConnection();
		}
		
		return parsedResult;
	}
	
	@Override
	protected void onPostExecute(Map<String, String> result) {
		if (isCancelled()) {
			return;
		}
		
		// A failed run is cancelled, so every run that reaches here calls onRegistrationSuccess,
		// even with a null result.
		if (mErrorCode != 0) {
			mDelegate.onRegistrationFailed();
		} else {
			mDelegate.onRegistrationSuccess(mContext, result);
		}
	}

	private String getBasicAuthHost(){
		
		if(AubgUtil.isDebuggable(mContext)){
			return BASIC_AUTH_STAGING_SERVER_HOST;
		}
		return BASIC_AUTH_SERVER_HOST;
	}
	
	private int getBasicAuthPort(){
		
		if(AubgUtil.isDebuggable(mContext)){
			return BASIC_AUTH_STAGING_SERVER_PORT;
		}
		return BASIC_AUTH_SERVER_PORT;
	}
	
	/**
	 * Non-debuggable builds get the production scheme, host and port, and debuggable builds get
	 * the staging ones. The three getters share this check, so the URL and the target always point
	 * at the same environment.
	 */
	private String getNotifyServerScheme(){
		
		//リリースビルドかチェック
		if(!AubgUtil.isDebuggable(mContext)){
			return NOTIFY_SERVER_SCHEME;
		}
		
		return NOTIFY_STAGING_SERVER_SCHEME;
	}
	
	private String getNotifyServerHost(){
		
		//リリースビルドかチェック
		if(!AubgUtil.isDebuggable(mContext)){
			return NOTIFY_SERVER_HOST;
		}
		
		return NOTIFY_STAGING_SERVER_HOST;
		
	}
	
	private int getNotifyServerPort(){
		
		//リリースビルドかチェック
		if(!AubgUtil.isDebuggable(mContext)){
			return NOTIFY_SERVER_PORT;
		}
		
		return NOTIFY_STAGING_SERVER_PORT;
	}

	@Override
	protected void onCancelled(){
		// Also runs when a caller cancels the task itself; mErrorCode then stays 0 and the
		// delegate hears nothing.
		closeConnection();
		if (mErrorCode != 0) {
			mDelegate.onRegistrationFailed();
		}
	}
	
	private void closeConnection(){
		if ( mClient != null ) {
			mClient.closeConnection();
		}
	}

	/**
	 * Builds a map in which resultCode is always present, as empty text when the element is
	 * missing, and notify_id appears only when the reply carries a non-empty one. For a reply with
	 * resultCode 0 and notify_id 42 the map holds resultCode=0 and notify_id=42. Any exception,
	 * including one from the logging step, becomes AppException code 2.
	 */
	private Map<String, String> parser(byte[] xmlData) throws AppException {
		Map<String, String> parsedResult = new HashMap<String, String>();
		
		try {
			//WebからのResponseをDOMで解析する
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// 外部エンティティを展開しない
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder       builder    = dbFactory.newDocumentBuilder();
			Document              document   = builder.parse(new ByteArrayInputStream(xmlData));
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
	
			// XPath string evaluation gives an empty string, not null, for a missing node, which
			// is why the length check below needs no null test.
			String resultCode =  xpath.evaluate("/result/resultCode/text()", document);
			String notifyId   =  xpath.evaluate("result/notify_id/text()",   document);
			
			//ロギング
			logging(xpath, document);
			
			parsedResult.put("resultCode", resultCode);
		
			// notify_idが返却されない場合は格納しない
			if(notifyId.length() != 0){
				parsedResult.put("notify_id", notifyId);
			}
			
		} catch (Exception e) {
			throw new AppException(2, " device registrar parser error ");
		}
		
		return parsedResult;
	}
	
	/**
	 * Deviceのapi_urlを設定する
	 * 
	 * @param tagertApi: 呼び出したいAPIの種類、列挙型APIで定義
	 */
	public DeviceRegistrarAPI setTargetAPI(API tagertApi){
		mDelegate.setApiMode(tagertApi);
		StringBuilder urlBuffer = new StringBuilder();
		
		urlBuffer.append(getNotifyServerScheme())
		         .append("://")
		         .append(getNotifyServerHost());
		
		switch(tagertApi){
			case REGISTRATION:
				urlBuffer.append(NOTIFY_SERVER_REGISTRATION);
				break;
			
			case REFRESH:
				urlBuffer.append(NOTIFY_SERVER_REFRESH);
				break;
				
			case REMOVE:
				urlBuffer.append(NOTIFY_SERVER_REMOVE);
				break;
		}
		
		mUrl = urlBuffer.toString();
		
		return this;
	}
	
	/**
	 * Only reads the request values the server echoes back and writes them to the debug log; an
	 * XPath failure here still fails the whole parse.
	 */
	private void logging(XPath xpath, Document document) throws XPathExpressionException{
		String requestRegistrationId = xpath.evaluate("/result/requestParam/registration_id/text()", document);
		String requestAppCd          = xpath.evaluate("/result/requestParam/app_cd/text()",          document);
		String requestUserCd         = xpath.evaluate("/result/requestParam/user_cd/text()",         document);
		String requestSexCd          = xpath.evaluate("/result/requestParam/sex_cd/text()",          document);
		String requestNotifyId       = xpath.evaluate("/result/requestParam/notify_id/text()",       document);
		
		LogUtil.d("AUBG", "responsed");
		LogUtil.d("AUBG", "  request_registration_id = " + requestRegistrationId);
		LogUtil.d("AUBG", "  request_app_cd = " + requestAppCd);
		LogUtil.d("AUBG", "  request_user_cd = " + requestUserCd);
		LogUtil.d("AUBG", "  request_sex_cd = " + requestSexCd);
		LogUtil.d("AUBG", "  request_notify_id = " + requestNotifyId);
	}
}
