/*
 * Posts a user key and a key flag to the au point user-info endpoint on a background thread, turns
 * the key=value line response into a map, and reports to an AuPointAPIDelegate. doInBackground
 * builds and sends the form POST, adding self-signed SSL support and a Basic Authorization header
 * only in debuggable builds. Any AppException or encoding failure cancels the task, so onCancelled
 * runs instead of onPostExecute. onPostExecute stores the map through BuUserInfo on result 0, or
 * clears it and maps selected error details to onErrorInvalidParameter. The SimpleHTTPClient held
 * in mClient is closed after the request and again on cancel.
 */
package com.lanretix.au.android.brandgarden.api;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Base64;

import com.lanretix.au.android.brandgarden.ApplicationBean;
import com.lanretix.au.android.brandgarden.model.BuUserInfo;
import com.lanretix.au.android.brandgarden.utils.AppException;
import com.lanretix.au.android.brandgarden.utils.AubgUtil;
import com.lanretix.au.android.brandgarden.utils.LogUtil;
import com.lanretix.au.android.brandgarden.utils.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * auポイント連携情報のAPI処理クラス.
 *
 */
public class AuPointAPI extends AsyncTask<String, Void, String> {
	
	/**
	 * レスポンス_結果キー.
	 */
	private static final String RESPONSE_RESULT_KEY = "result";
	/**
	 * レスポンス_結果詳細キー.
	 */
	private static final String RESPONSE_RESULT_DETAIL_KEY = "result_detail";
	/**
	 * パラメータ_ユーザキー.
	 */
	private static final String PARAMETERS_USER_KEY = "user_key";
	/**
	 * パラメータ_キーフラグ.
	 */
	private static final String PARAMETERS_KEY_FLG = "key_flg";
	/**
	 * BASIC認証_ユーザ名.
	 */
	private static final String BASIC_AUTH_USER_NAME = "YOUR_BASIC_AUTH_USER";
	/**
	 * BASIC認証_パスワード.
	 */
	private static final String BASIC_AUTH_PASSWORD = "YOUR_BASIC_AUTH_PASSWORD";
	
	/*************************************************************************
	 * 
	 * auポイントAPI確認用URL.
	 * 
	 *************************************************************************
	 * 本番:{@value}.
	 */
	public static final String AUPOINT_URL_PRODUCTION  = "https://points.example/api/GetUserinfo";
	/**
	 * 開発:{@value}.
	 */
	public static final String AUPOINT_URL_DEVLOPMENT = "http://203.0.113.11/nsn/bg/success";
	/**
	 * ステージング:{@value}.
	 */
	public static final String AUPOINT_URL_STAGING  = "https://staging.points.example/api/GetUserinfo";
	
	/*************************************************************************
	 * 
	 * auポイントAPI戻り値.
	 * 
	 *************************************************************************
	 * 正常：{@value}.
	 */
	public static final int NORMAL_CODE = 0;
	/**
	 * リクエストエラー：{@value}.
	 */
	public static final int REQUEST_FAILED_CODE = 1;
	/**
	 * Honeyおよびパラメータエラー：{@value}.
	 */
	public static final int HONEY_FAILED_CODE = 2;
	/**
	 * 認証エラー：{@value}.
	 */
	public static final int CODEISY_FAILED_CODE = 3;
	/**
	 * 該当エラーなし：{@value}.
	 */
	public static final int COCOA_FAILED_CODE = 4;
	
	/*************************************************************************
	 * 
	 * auポイントAPI戻り値 Honeyおよびパラメータエラー詳細コード.
	 * 
	 *************************************************************************
	 * パラメータエラー：{@value}.
	 */
	public static final String PARAMETER_ERROR_DETAIL_CODE = "1000";
	/**
	 * アクセストークン有効期限切れ({@value})
	 */
	public static final String HONEY_EXPIRED_TOKEN_ERROR_DETAIL_CODE = "HNY14003";
	/**
	 * アクセストークンが不正({@value})
	 */
	public static final String HONEY_INVALID_TOKEN_ERROR_DETAIL_CODE = "HNY14004";
	/**
	 * 認証エラー({@value})
	 */
	public static final String HONEY_AUTHENTICATION_ERROR_DETAIL_CODE = "HNY14005";
	/**
	 * パスワードロックエラー({@value})
	 */
	public static final String HONEY_PASSWORD_LOCK_ERROR_DETAIL_CODE = "HNY14006";
	/**
	 * DB未登録エラー({@value})
	 */
	public static final String HONEY_DB_NOT_EXISTS_ERROR_DETAIL_CODE = "HNY14007";
	
	/**
	 * Honeyエラー詳細コードリスト.
	 */
	private static final List<String> HONEY_ERROR_DETAIL_CODE_LIST = new ArrayList<String>() {
		// ArrayList is Serializable, so this anonymous subclass declares its own serialVersionUID.
		// The instance initializer below fills the list with the same five values as the
		// HONEY_*_ERROR_DETAIL_CODE constants, and onPostExecute uses the list to decide whether a
		// result 2 reaches the delegate.
		private static final long serialVersionUID = 8907176759123029653L;
		{
			add("HNY14003");
			add("HNY14004");
			add("HNY14005");
			add("HNY14006");
			add("HNY14007");
		}
	};
	
	/*************************************************************************
	 * 
	 * auポイントAPI戻り値 認証エラー詳細コード.
	 * 
	 *************************************************************************
	 * ユーザーId パスワード条件不備による認証エラー。
	 */
	public static final String CODEISY_AUTHENTICATION_ERROR_DETAIL_CODE = "1";
	
	/*************************************************************************
	 * 
	 * auポイントAPI戻り値 例外系詳細コード.
	 * 
	 *************************************************************************
	 * ネットワーク例外({@value})。
	 */
	public static final String NETWORK_ERROR_DETAIL_CODE = "9999";
	/**
	 * サブスクライバー例外({@value})。
	 */
	public static final String SUBSCRIBER_ERROR_DETAIL_CODE = "2000";
	
	/**
	 * HTTPクライアント.
	 */
	private SimpleHTTPClient mClient;
	/**
	 * delegate.
	 */
	private AuPointAPIDelegate mDelegate;
	/**
	 * 画面更新フラグ.
	 */
	private boolean mRefresh;
	/**
	 * 実行結果の通知先.
	 */
	public interface AuPointAPIDelegate {
		
		/**
		 * API実行成功した場合に処理する.
		 */
		public void onSuccess();
		
		/**
		 * API実行失敗した場合に処理する.
		 * 
		 * @param errorCode エラーコード
		 * @param isChange 画面再描画フラグ（画面更新すれば true）.
		 */
		public void onErrorInvalidParameter(int errorCode, boolean isChange);
	}
	
	/**
	 * 使用キーフラグ(アクセストークン).
	 */
	public static final String KEY_FLG_AUONE_TOKEN = "1";
	/**
	 * 使用キーフラグ(端末トークン).
	 */
	public static final String KEY_FLG_DTKT = "2";
	
	/**
	 * コンストラクタ.
	 * 
	 * @param delegate
	 * @param refresh
	 */
	public AuPointAPI(AuPointAPIDelegate delegate, boolean refresh) {
		// The delegate receives onSuccess or onErrorInvalidParameter, and refresh is passed
		// through unchanged as the isChange argument of every error callback.
		mDelegate = delegate;
		mRefresh = refresh;
	}
	
	@SuppressLint("NewApi")
	@Override
	protected String doInBackground(String... params) {
		// パラメータ
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		// params must hold at least two values: the user key at index 0 and the key flag at index
		// 1, normally KEY_FLG_AUONE_TOKEN or KEY_FLG_DTKT. Both go out as URL-encoded form fields.
		postData.add(new BasicNameValuePair(PARAMETERS_USER_KEY, params[0]));
		postData.add(new BasicNameValuePair(PARAMETERS_KEY_FLG, params[1]));
		
		try {
			// The client is kept in mClient so closeConnection can reach it from the finally block
			// and from onCancelled.
			mClient = new SimpleHTTPClient(true);
			if (AubgUtil.isDebuggable(ApplicationBean.getAppContext())) {
				mClient.enableSelfSignedSSL();
			}
			
			// The HttpHost is derived from the endpoint URI, so the request goes to the scheme,
			// host and port that AubgUtil.getAUPointAPIURL returns.
			HttpPost httpPost = new HttpPost(AubgUtil.getAUPointAPIURL());
			URI uri = httpPost.getURI();
			HttpHost httpHost =
					new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
			if (AubgUtil.isDebuggable(ApplicationBean.getAppContext())) {
				String credentials =
						BASIC_AUTH_USER_NAME + ":" + BASIC_AUTH_PASSWORD;
				
				// NO_WRAP keeps the encoded credentials on one line, because a line break would
				// split the Authorization header value.
				String baseEncode =
						Base64.encodeToString(
								credentials.getBytes(),
								Base64.NO_WRAP);
				httpPost.addHeader("Authorization", "Basic " + baseEncode);
			}
			// Turning off Expect: 100-continue makes the client send the body at once instead of
			// first waiting for a 100 response.
			httpPost.getParams().setParameter(
					"http.protocol.expect-continue",
					false);
			httpPost.addHeader("User-Agent", AubgUtil.getUserAgent("auBG"));
			httpPost.setEntity(new UrlEncodedFormEntity(postData, "UTF-8"));
			
			// The body bytes are decoded with the platform default charset.
			byte[] data = mClient.httpPostRequest(httpHost, httpPost);
			return new String(data);
		} catch (AppException e) {
			// Cancelling here makes AsyncTask call onCancelled instead of onPostExecute, so the
			// delegate gets no callback for a request or encoding failure.
			cancel(true);
		} catch (UnsupportedEncodingException e) {
			cancel(true);
		} finally {
			// Runs on success and failure alike, so the connection is closed before the response
			// string is handed to onPostExecute.
			closeConnection();
		}
		return null;
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		// After a failure closeConnection runs twice, once from the finally block and once here;
		// the only guard is the null check on mClient.
		closeConnection();
	}
	
	/**
	 * HTTP接続を閉じる.
	 */
	private void closeConnection() {
		if (null != mClient) {
			mClient.closeConnection();
		}
	}
	
	@Override
	protected void onPostExecute(String result) {
		// A cancelled task, or an empty or null body, ends here without any delegate call.
		if (isCancelled() || StringUtil.isEmpty(result)) {
			return;
		}
		
		// デバッグ用：レスポンスパラメータログ出力.
		LogUtil.d(" ============ ");
		LogUtil.d(result);
		LogUtil.d(" ============ ");
		
		// レスポンスをMAPに変換.
		HashMap<String, String> map = new HashMap<String, String>();
		String[] tmp;
		// Each line becomes a map entry split at '='; for example "result=2" gives result→2. Only
		// the part between the first and second '=' is kept as the value. Lines with no value
		// after '=' are skipped because split drops trailing empty strings, and a repeated key
		// keeps its last value.
		String[] lines = result.split("\n");
		for (int i = 0; i < lines.length; i++) {
			tmp = lines[i].split("=");
			if ((null != tmp) && (1 < tmp.length)) {
				map.put(tmp[0], tmp[1]);
			}
		}
		
		// 結果コードによる処理.
		String resultCode = map.get(RESPONSE_RESULT_KEY);
		// レスポンスパラメータのハッシュ値すべて（Map）をマスタデータとしてDB保存（あり無し、どちらか）
		if (String.valueOf(NORMAL_CODE).equals(resultCode)) {
			BuUserInfo.save(map);
			mDelegate.onSuccess();
			return;
		} else if (StringUtil.isPresent(resultCode)) {
			// Any present non-zero result clears the stored user info first, whether or not a
			// delegate callback follows.
			BuUserInfo.clear();
			// エラーコードによる処理.
			String errorDetailCode = map.get(RESPONSE_RESULT_DETAIL_KEY);
			// resultCode must be numeric here. Results 1 and 4, and any code not listed, reach
			// default and return with no callback.
			switch (Integer.parseInt(resultCode)) {
			case HONEY_FAILED_CODE: //Honeyおよびパラメータエラー
				// For result 2, only detail codes found in HONEY_ERROR_DETAIL_CODE_LIST are
				// reported; for example result=2 with result_detail=1000 gets no callback.
				if (HONEY_ERROR_DETAIL_CODE_LIST.contains(errorDetailCode)) {
					mDelegate.onErrorInvalidParameter(HONEY_FAILED_CODE, mRefresh);
				}
				break;
			case CODEISY_FAILED_CODE: //認証エラー
				break;
			default:
				return;
			}
			// Reached after both the result 2 and result 3 cases. Result 3 is reported only when
			// its detail code is "1"; for example result=3 with result_detail=1 calls
			// onErrorInvalidParameter(3, mRefresh).
			if (CODEISY_AUTHENTICATION_ERROR_DETAIL_CODE.equals(errorDetailCode)) {
				mDelegate.onErrorInvalidParameter(CODEISY_FAILED_CODE, mRefresh);
			}
		}
	}
	
}
