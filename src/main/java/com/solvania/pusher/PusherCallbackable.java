package com.solvania.pusher;

/**
 * HttpResult passes the logged response message to onSuccess.
 */
interface PusherCallbackable {
    /**
     * @param message 
     */
    void onSuccess(String message);
    
    /**
     * HTTPでデバイストークンが失敗した時 または デバイストークンの取得に失敗した時に呼ばれます（Google Play）
     * @param exception the exception
     */
    void onFailure(PusherException exception);
}
