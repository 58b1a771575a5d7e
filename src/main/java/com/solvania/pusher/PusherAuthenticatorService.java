/*
 * Exposes a PusherAuthenticator to the system: it is built in onCreate, which Android runs before
 * onBind, so onBind can return its binder.
 */
package com.solvania.pusher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PusherAuthenticatorService extends Service {
    
    private PusherAuthenticator mAuthenticator;
    
    public PusherAuthenticatorService() {
        super();
    }
    
    @Override
    public void onCreate() {
        mAuthenticator = new PusherAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
