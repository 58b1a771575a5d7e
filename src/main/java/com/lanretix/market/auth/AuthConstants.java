package com.lanretix.market.auth;

/**
 * 認証系定数
 */
public class AuthConstants {

	// ---- ---- ---- ---- ---- ----
	// アカウント種別
	// ---- ---- ---- ---- ---- ----
	/**
	 * アカウント種別：スマートフォン認証
	 * 	AST au ID, 旧au ID
	 */
	public static final String ACCOUNT_TYPE_AST_AU = "com.lanretix.ast.au";
	/**
	 * アカウント種別：au ID
	 */
	public static final String ACCOUNT_TYPE_AST_AUONEID = "com.lanretix.ast.auoneid";
	/**
	 * アカウント種別：OpenID
	 */
	public static final String ACCOUNT_TYPE_APP = "com.lanretix.market.auoneid";

	// ---- ---- ---- ---- ---- ----
	// 認証情報からアクセストークンを取得する（＝ログインする）場合に使用する情報の種別
	// ---- ---- ---- ---- ---- ----
	/**
	 * 認証情報種別：au_token
	 */
	public static final String AUTH_TYPE_AU_TOKEN = "au_token";
	/**
	 * 認証情報種別：auone_token
	 */
	public static final String AUTH_TYPE_AUONE_TOKEN = "auone_token";
	/**
	 * 認証情報種別：OpenID
	 */
	public static final String AUTH_TYPE_OPEN_ID = "OpenID";
	/**
	 * 認証情報種別：EZNO
	 */
	public static final String AUTH_TYPE_EZNO = "EZNO";

	// ---- ---- ---- ---- ---- ----
	// 認証時に使用するパラメータキー
	// ---- ---- ---- ---- ---- ----
	/**
	 * 認証用パラメータ：身分証明
	 */
	public static final String AUTH_PARAM_CONSUMER_ID = "consumer_key";
	/**
	 * 認証用パラメータ：身分証明鍵
	 */
	public static final String AUTH_PARAM_CONSUMER_KEY = "consumer_secret";
	/**
	 * 認証用パラメータ：リフレッシュ
	 */
	public static final String AUTH_PARAM_REFRESH = "refresh";

	// ---- ---- ---- ---- ---- ----
	// 認証結果の種別
	// ---- ---- ---- ---- ---- ----
	/**
	 * 認証結果Bundleキー：アクセストークン
	 */
	public static final String AUTH_RESULT_KEY_TOKEN = "accesstoken";
	/**
	 * 認証結果Bundleキー：アクセスシークレット
	 */
	public static final String AUTH_RESULT_KEY_TOKEN_SECRET = "accesstoken_secret";

	// ---- ---- ---- ---- ---- ----
	// ログイン処理に失敗した場合のエラーコード
	// ---- ---- ---- ---- ---- ----
	/**
	 * 終了コード：リモート例外
	 */
	public static final int ERROR_CODE_REMOTE_EXCEPTION = 1;
	/**
	 * 終了コード：キャンセル
	 */
	public static final int ERROR_CODE_CANCELED = 4;
	/**
	 * 終了コード：不正なレスポンス
	 */
	public static final int ERROR_CODE_INVALID_RESPONSE = 5;
	/**
	 * 終了コード：未サポートの操作
	 */
	public static final int ERROR_CODE_UNSUPPORTED_OPERATION = 6;
	/**
	 * 終了コード：不正な引数
	 */
	public static final int ERROR_CODE_BAD_ARGUMENTS = 7;
	/**
	 * 終了コード：ネットワークエラー
	 */
	public static final int ERROR_CODE_NETWORK_ERROR = 3;
	/**
	 * 終了コード：不正なリクエスト
	 */
	public static final int ERROR_CODE_BAD_REQUEST = 8;
	/**
	 * 正常時Result
	 */
	public static final int RESULT_SUCCESS = 0;
	/**
	 * 異常時Result：サーバエラー発生
	 */
	public static final int RESULT_SERVER_ERROR = 11;
	/**
	 * 異常時Result：バージョンアップ必要
	 */
	public static final int RESULT_NEED_VERSION_UP = 12;
	/**
	 * 異常時Result：ユーザ認証エラー
	 */
	public static final int RESULT_USER_AUTH_ERROR = 13;
	/**
	 * 異常時Result：サーバメンテナンス
	 */
	public static final int RESULT_SERVER_MAINTENANCE = 14;
	/**
	 * 異常時Result：アカウントエラー
	 */
	public static final int RESULT_ACCOUNT_ERROR = 15;
	/**
	 * 異常時Result：システムエラー
	 */
	public static final int RESULT_SYSTEM_ERROR = 16;
	/**
	 * 異常時Result：トークン取得失敗
	 */
	public static final int RESULT_TOKEN_GET_ERROR = 17;
	/**
	 * 異常時Result：captcha認証エラー
	 */
	public static final int RESULT_CAPTCHA_AUTH_ERROR = 18;
}
