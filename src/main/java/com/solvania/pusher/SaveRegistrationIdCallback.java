/*
 * Callback adapter that, on a successful reply, stores the registration id set earlier through
 * setRegistrationIdToSave and reports true; it ignores the reply text.
 */
package com.solvania.pusher;

public abstract class SaveRegistrationIdCallback implements PusherCallbackable {
    String mRegistrationId;

    public abstract void onSuccess(boolean result);
    public abstract void onFailure(PusherException exception);

    @Override
    public void onSuccess(String message) {
        // setRegistrationIdToSave must run before the request completes; otherwise null is passed
        // here.
        Pusher.storeRegistrationId(mRegistrationId);

        onSuccess(true);
    }

    void setRegistrationIdToSave(String registrationId) {
        mRegistrationId = registrationId;
    }
}
