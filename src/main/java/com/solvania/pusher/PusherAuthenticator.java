/*
 * Provides the authenticator that the account framework requires for the sync account, while
 * supporting no operation itself. Every override returns null and never uses the response object,
 * so no result Bundle, intent or token comes from this class. The Context is only handed to the
 * superclass.
 */
package com.solvania.pusher;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;

/**
 * Dummy authenticator of the sync account (type com.solvania.pusher.sync). The account is added
 * with addAccountExplicitly, so no operation is supported.
 */
public class PusherAuthenticator extends AbstractAccountAuthenticator {

    public PusherAuthenticator(Context context) {
        super(context);
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // No account properties exist to edit.
        return null;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        // Returns neither a result nor an intent, so no account is created through this path.
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
            throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) throws NetworkErrorException {
        // No auth token is ever issued for this account type.
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // No label exists, since no token types are offered.
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
            throws NetworkErrorException {
        return null;
    }
}
