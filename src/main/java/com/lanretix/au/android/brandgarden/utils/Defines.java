package com.lanretix.au.android.brandgarden.utils;

/**
 * Fixed settings of the app (hosts, keys, cache paths).
 * The keys and ids here are placeholders.
 */
public class Defines {

	/**
	 * Solr select handler; callers append "q=...".
	 */
	private static final String SOLR_URL = "http://solr.example:8983/solr/brandgarden/select?";

	/**
	 * Pusher SDK service name (placeholder).
	 */
	private static final String PUSHER_SDK_SERVICE = "brandgarden";

	/**
	 * Pusher SDK key (placeholder). Used as AES key and IV: exactly 16 ASCII chars.
	 */
	private static final String PUSHER_SDK_KEY = "0123456789abcdef";

	/**
	 * Facebook permissions asked at login.
	 */
	public static final String[] FACEBOOK_PERMISSIONS = new String[] { "publish_stream" };

	/**
	 * Cache directory of the item list images (below the external storage root).
	 */
	public static final String LOCAL_IMG_PATH_ITEM_LIST = "/brandgarden/cache/itemlist";

	/**
	 * Cache directory of the favourite images (below the external storage root).
	 */
	public static final String LOCAL_IMG_PATH_FAVORITE = "/brandgarden/cache/favorite";

	/**
	 * Cache directory of the banner images (below the external storage root).
	 */
	public static final String LOCAL_IMG_PATH_BANNER = "/brandgarden/cache/banner";

	/**
	 * au ID login: consumer id (placeholder), AuthConstants.AUTH_PARAM_CONSUMER_ID.
	 */
	public static final String AUID_CONSUMER_ID = "brandgarden_consumer_id";

	/**
	 * au ID login: consumer secret (placeholder), AuthConstants.AUTH_PARAM_CONSUMER_KEY.
	 */
	public static final String AUID_CONSUMER_SECRET = "brandgarden_consumer_secret";

	/**
	 * au ID web login page; it ends at http://portal.example/app/auid_complete_login.
	 */
	public static final String AUID_LOGIN_URL = "http://auid.example/login";

	public static String getSolrUrl() {
		return SOLR_URL;
	}

	public static String getPusherSDKService() {
		return PUSHER_SDK_SERVICE;
	}

	public static String getPusherSDKKey() {
		return PUSHER_SDK_KEY;
	}
}
