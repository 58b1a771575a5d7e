// Stand-in for com.google.android.gms.common.ConnectionResult: replaces the Google Play services
// client class (only the SUCCESS code is used).
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
