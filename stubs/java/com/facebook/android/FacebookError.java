// Stand-in for com.facebook.android.FacebookError: replaces the class of the classic Facebook
// Android SDK (2012). Never thrown by the stand-in Facebook.
package com.facebook.android;

public class FacebookError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookError(String message) {
        super(message);
    }
}
