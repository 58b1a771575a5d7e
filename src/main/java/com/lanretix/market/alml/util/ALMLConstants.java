/*
 * Holds two String keys for storing an error message and error code in bundles or preferences,
 * plus int codes for access results, join status and item state. The comments on each constant
 * give its meaning. Many failure codes are negative. Values are not unique across names, for
 * example ALML_SERVER_ERROR and ALML_PERMISSION_ERROR are both -2. A returned number therefore
 * cannot be mapped back to one name, and two constants with equal values cannot both be case
 * labels in one switch, since Java rejects duplicate labels.
 */
package com.lanretix.market.alml.util;

/**
 * <pre>
 * [概 要]
 *   定数クラス
 *
 * [詳 細]
 *   定数クラス
 * </pre>
 */
public class ALMLConstants {

    /** エラーメッセージ格納キー(バンドル、プリファレンス用) */
    public static final String KEY_ERROR_MESSAGE = "error_message";

    /** エラーコード格納キー(バンドル、プリファレンス用) */
    public static final String KEY_ERROR_CODE = "error_code";

    /** アクセス成功 */
    public static final int ALML_SUCCESS = 0;
    /**
     * This code is -49 and sits beside ALML_AUTH_TOKEN_NOT_SETUP (-48). By contrast,
     * ALML_AU_TOKEN_GET_ERROR and ALML_AUONE_TOKEN_GET_ERROR both equal -41, and
     * ALML_AU_TOKEN_NOT_SETUP and ALML_AUONE_TOKEN_NOT_SETUP both equal -40, so those pairs cannot
     * be told apart by value.
     */
    public static final int ALML_AUTH_TOKEN_GET_ERROR = -49;
    /**
     * This value is positive, unlike the other item failure codes, which run from -20 to -28. It
     * also differs from ALML_ITEM_VALID (1) and ALML_ITEM_UNSPECIFIED (0), so a comparison with
     * ALML_ITEM_VALID alone treats it as not valid.
     */
    public static final int ALML_ITEM_INVALID = 9;
    /**
     * -6 is not shared with any other constant here; it lies between ALML_UPDATING (-5) and
     * ALML_ILLEGAL_ACCESS (-7).
     */
    public static final int ALML_NEED_VERSION_UP = -6;

    /**
     * STATUS
     * アクセス失敗 */
    public static final int ALML_STATUS_ERROR = -1;

    /** サービス申込済 */
    public static final int ALML_STATUS_JOINED = 1;

    /** 未対応のアプリのアプリID */
    public static final int ALML_STATUS_NOT_ACCOUNT_APPLI = 0;

    /**
     * The status code 2 is separate from the result code ALML_NOT_JOINED (-13), so check which
     * kind of value is being compared. Among statuses, 0 equals ALML_SUCCESS and
     * ALML_ITEM_UNSPECIFIED, and -1 equals ALML_CONNECT_ERROR and ALML_MARKET_APP_NOTHING.
     */
    public static final int ALML_STATUS_NOT_JOINED = 2;


    // 設定値
    /**
     * 商品状態：未指定 */
    public static final int ALML_ITEM_UNSPECIFIED = 0;

    /**
     * 商品状態：有効
     * (有効：商品指定が一致した場合) */
    public static final int ALML_ITEM_VALID = 1;

    /** 通信エラー */
    public static final int ALML_CONNECT_ERROR = -1;

    /** アプリケーションエラー */
    public static final int ALML_APPLICATION_ERROR = -99;

    /** 認証エラー */
    public static final int ALML_AUTH_ERROR = -4;

    /** サーバエラー */
    public static final int ALML_SERVER_ERROR = -2;

    /** パーミッションエラー */
    public static final int ALML_PERMISSION_ERROR = -2;

    /** Market管理サーバーメンテナンス中 */
    public static final int ALML_SERVER_MAINTENANCE = -3;

    /** サーバによるアップデートが必要な場合 */
    public static final int ALML_UPDATING = -5;

    /**再入力エラー */
    public static final int ALML_CAPTCHA_ERROR = -9;

    /** Auかんたんログイン・入力エラー */
    public static final int ALML_INPUT_ERROR = -8;

    /** 不正アクセス */
    public static final int ALML_ILLEGAL_ACCESS = -7;

    /**
     * 商品ステータス異常
     * (有効：商品指定が一致しなかった場合) */
    public static final int ALML_ITEM_STATUS_INVALID = -25;

    /** 商品未登録 */
    public static final int ALML_ITEM_NOT_REGISTERED = -24;

    /** 権限未設定 */
    public static final int ALML_PERMISSION_UNDEFINED = -56;

    /** サービス申込キャンセル */
    public static final int ALML_JOIN_CANCEL = -10;

    /** 既にサービス申込済のため利用不可 */
    public static final int ALML_ALREADY_JOINED = -11;

    /** 未申込のために利用不可 */
    public static final int ALML_NOT_JOINED = -13;

    /** Auかんたんログイン・アプリID未登録エラー */
    public static final int ALML_APPLI_NOT_REGISTERED = -14;

    /** サービス再申込キャンセル */
    public static final int ALML_RESIGN_CANCEL = -12;

    /** CP接続不可 */
    public static final int ALML_CP_ERROR = -57;

    /** 商品未更新 */
    public static final int ALML_ITEM_NOT_UPDATE = -23;

    /**
     * 通常購入キャンセル
     * 決済完了 購入キャンセル */
    public static final int ALML_ITEM_BUY_CANCEL = -20;

    /** 利用許諾キャンセル */
    public static final int ALML_ITEM_USE_CANCEL = -22;

    /** 使用したクレジット金額が規定を超えたためエラー */
    public static final int ALML_OVER_CREDIT_LIMIT = -91;

    /** PC接続のためエラー */
    public static final int ALML_PC_RELATION_ERROR = -90;

    /** Market_Appからの結果を取得できないためエラー */
    public static final int ALML_MARKET_APP_DISCONNECT = -98;

    /** auoneIDキーが未登録 */
    public static final int ALML_AU_TOKEN_NOT_SETUP = -40;

    /** auoneトークン未設定 */
    public static final int ALML_AUONE_TOKEN_NOT_SETUP = -40;

    /** OpenIDキーが未登録 */
    public static final int ALML_OPENID_NOT_SETUP = -42;

    /** Auかんたんログイン・スモールトークンエラー */
    public static final int ALML_AU_TOKEN_GET_ERROR = -41;

    /** auoneトークン取得エラー */
    public static final int ALML_AUONE_TOKEN_GET_ERROR = -41;

    /** OpenID取得エラー */
    public static final int ALML_OPENID_GET_ERROR = -43;

    /** 商品指定が一致しないためエラー */
    public static final int ALML_ITEM_MISMATCH_COUNT = -28;

    /** 商品モデル設定レコードの除外設定あり */
    public static final int ALML_ITEM_SETTING_EXCLUDED = -27;

    /** 商品更新対象外 */
    public static final int ALML_ITEM_UPDATE_EXCLUDED = -26;

    /** Auかんたんログイー鍵未取得エラー */
    public static final int ALML_AUTH_TOKEN_NOT_SETUP = -48;

    /** 既に購入済み */
    public static final int ALML_ALREADY_BOUGHT = -21;

    /** EZナンバーエラー */
    public static final int ALML_EZNO_GET_ERROR = -46;

    /** EZナンバーエラー */
    public static final int ALML_EZNO_NOT_SETUP  = -45;

    /** EZナンバーエラー */
    public static final int ALML_EZNUMBER_GET_CANCEL = -30;

    /** EZナンバーエラー */
    public static final int ALML_EZNUMBER_GET_ERROR = -31;


    /** ALMLマーケットアプリサービスに接続していないため */
    public static final int ALML_MARKET_APP_NOTHING =  -1;

    /** auone Marketのアプリが存在しない */
    public static final int ALML_AUONE_MARKET_NOT_INSTALLED =  -54;

}
