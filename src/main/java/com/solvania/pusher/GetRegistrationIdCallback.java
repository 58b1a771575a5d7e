/*
 * Receives the outcome of a registration: either the ID or an error message.
 */
package com.solvania.pusher;

public interface GetRegistrationIdCallback {
    void onSuccess(final String registrationId);

    void onFailure(final String errorMessage);
}
