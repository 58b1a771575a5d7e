/*
 * Sets up the fixed sync account and requests syncs for the package's content authority.
 * CreateSyncAccount registers the account and marks it syncable with automatic sync. On first
 * registration, or while no setup flag is stored, it asks for an immediate expedited sync through
 * TriggerRefresh. The account is always built from the same name and type, so every call refers to
 * the same account.
 */
package com.solvania.pusher;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

class PusherSyncUtils {
    /**
     * PusherHelper.applySyncPeriod uses this as its default periodic interval.
     */
    static final long SYNC_FREQUENCY = 10;  // 10 seconds
    /**
     * Stored in the default shared preferences; once it is true, later calls skip the immediate
     * sync unless the account had to be added again.
     */
    private static final String PREF_SETUP_COMPLETE = "setup_complete";
    public static final String ACCOUNT_NAME = "dummyaccount";
    public static final String ACCOUNT_TYPE = "com.solvania.pusher.sync";
    private static final String CONTENT_AUTHORITY = "com.solvania.pusher.provider";

    private PusherSyncUtils(){}

    @TargetApi(Build.VERSION_CODES.FROYO)
    public static Account CreateSyncAccount(Context context) {
        boolean newAccount = false;

        boolean setupComplete = PreferenceManager
                .getDefaultSharedPreferences(context).getBoolean(PREF_SETUP_COMPLETE, false);

        Account account = GetAccount(ACCOUNT_TYPE);
        AccountManager accountManager =
                (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        // addAccountExplicitly returns true only for a newly added account, so the syncable and
        // auto-sync settings are applied only then.
        if (accountManager.addAccountExplicitly(account, null, null)) {
            ContentResolver.setIsSyncable(account, CONTENT_AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(account, CONTENT_AUTHORITY, true);
            newAccount = true;
        }
        if (newAccount || !setupComplete) {
            TriggerRefresh();
            PreferenceManager
                    .getDefaultSharedPreferences(context).edit().putBoolean(PREF_SETUP_COMPLETE, true).commit();
        }

        return account;
    }

    public static void TriggerRefresh() {
        Bundle b = new Bundle();
        // Disable sync backoff and ignore sync preferences. In other words...perform sync NOW!
        b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(
                GetAccount(PusherSyncUtils.ACCOUNT_TYPE), // Sync account
                PusherSyncUtils.CONTENT_AUTHORITY, // Content authority
                b);                                // Extras
    }

    /**
     * Account equality uses name and type, so an account built here matches the registered one.
     */
    public static Account GetAccount(String accountType) {
        return new Account(ACCOUNT_NAME, accountType);
    }
}
