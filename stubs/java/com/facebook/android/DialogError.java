// Stand-in for com.facebook.android.DialogError: replaces the class of the classic Facebook
// Android SDK (2012). Never thrown by the stand-in Facebook.
package com.facebook.android;

public class DialogError extends Throwable {

    private static final long serialVersionUID = 1L;

    public DialogError(String message) {
        super(message);
    }
}
