/*
 * Static helpers for the package. They check the app's manifest permissions, read the app version,
 * keep the service name and API key in a private preferences file, format the current time at a
 * fixed +09:00 offset, parse integers, and register the periodic sync that runs PusherSyncAdapter.
 * applySyncPeriod goes through PusherSyncUtils.CreateSyncAccount, so the sync account exists
 * before a period is attached to it.
 */
package com.solvania.pusher;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.PeriodicSync;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

class PusherHelper {
    public static final long SYNC_INTERVAL_IN_MINUTES = 60L;
    public static final long SECONDS_PER_MINUTE = 60L;
    /**
     * One hour in seconds: 60 × 60 = 3600.
     */
    public static final long SYNC_INTERVAL_IN_SECONDS = SYNC_INTERVAL_IN_MINUTES * SECONDS_PER_MINUTE;

    /**
     * Returns true only when every name in permissionsShouldBe appears among the permissions the
     * manifest requests. An empty list gives true, and a null context or list gives false. The
     * first missing name ends the scan with false.
     */
    static boolean hasImportantPermissions(Context context, List<String> permissionsShouldBe) {
        boolean result = false;
        if (permissionsShouldBe != null && context != null) {


            String[] requestedPermissions = getPermissionList(context);
            if (requestedPermissions == null) {
                return result;
            }

            for (String checkPermission : permissionsShouldBe) {
                boolean ok = false;

                for (String str : requestedPermissions) {
                    if (str.equals(checkPermission)) {
                        ok = true;
                        break;
                    }
                }

                if (!ok) {
                    return result;
                }
            }
            result = true;
        }

        return result;
    }


    /**
     * Returns null when the package lookup fails or the manifest requests no permissions, and the
     * caller treats that as a failed check.
     */
    private static String[] getPermissionList(Context context) {
        PackageManager packageManager = context.getPackageManager();

        String[] permissions = null;
        try {
            permissions = packageManager.getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            return permissions;
        }

        return permissions;
    }

    /**
     * A null context counts as the main thread.
     */
    private static boolean isOnUiThread(Context context) {
        if (context == null) {
            return true;
        }

        return Thread.currentThread().equals(context.getMainLooper().getThread());
    }

    /**
     * The file is named after Pusher's simple class name, so every helper here reads and writes
     * the same keys.
     */
    static SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(Pusher.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * A version lookup for the app's own package is expected to succeed, so a failure is rethrown
     * unchecked.
     */
    static int getAppVersion(Context context) {
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    static String generateNewUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * commit writes synchronously, so getServiceName and getApiKey see the values as soon as this
     * returns.
     */
    static void storeServiceNameAndApiKey(Context context, String serviceName, String apiKey) {
        SharedPreferences preferences = getGCMPreferences(context);
        preferences.edit()
                .putString("serviceName", serviceName)
                .putString("apiKey", apiKey)
                .commit();
    }

    /**
     * Returns null until storeServiceNameAndApiKey has run.
     */
    static String getServiceName(Context context) {
        return getGCMPreferences(context).getString("serviceName", null);
    }

    static String getApiKey(Context context) {
        return getGCMPreferences(context).getString("apiKey", null);
    }

    static String getCurrentDateTime() {
        return getDateString();
    }

    /**
     * 現在時刻を取得する
     *
     * @return 指定した形式に変換した現在時刻
     */
    private static String getDateString() {
        // The offset is fixed whatever the device time zone is.
        Calendar result = Calendar.getInstance(TimeZone.getTimeZone("GMT+09:00"));
        return getDateTimeString(result);
    }

    static Calendar getCalendar() {
        return Calendar.getInstance(TimeZone.getTimeZone("GMT+09:00"));
    }

    /**
     * Builds yyyyMMddHHmmss with two-digit fields. MONTH is zero-based, so index 0 becomes "01",
     * and hour 9 and minute 5 become "09" and "05". The year is not padded, and a null calendar
     * gives an empty string.
     */
    static String getDateTimeString(Calendar calendar) {
        if (calendar == null) return "";

        String month = String.format("%1$02d", calendar.get(Calendar.MONTH) + 1);
        String date = String.format("%1$02d", calendar.get(Calendar.DATE));
        String hour = String.format("%1$02d", calendar.get(Calendar.HOUR_OF_DAY));
        String minute = String.format("%1$02d", calendar.get(Calendar.MINUTE));
        String second = String.format("%1$02d", calendar.get(Calendar.SECOND));

        return calendar.get(Calendar.YEAR) + month + date + hour + minute + second;
    }

    /**
     * The default interval is PusherSyncUtils.SYNC_FREQUENCY, which is 10 seconds, not
     * SYNC_INTERVAL_IN_SECONDS.
     */
    public static void applySyncPeriod(Context context) {
        applySyncPeriod(context, PusherSyncUtils.SYNC_FREQUENCY);
    }

    public static void applySyncPeriod(Context context, long syncIntervalInSeconds) {
        Account account = PusherSyncUtils.CreateSyncAccount(context);
        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(account, "com.solvania.pusher.provider");
        // Acts only when at most one periodic sync exists. Adding one with the same account,
        // authority and extras updates its period rather than adding a second, and Bundle.EMPTY
        // matches what PusherSyncAdapter.stopIfNeed removes.
        if (syncs != null && syncs.size() <= 1) {
            ContentResolver.addPeriodicSync(
                    account, "com.solvania.pusher.provider",
                    Bundle.EMPTY, syncIntervalInSeconds);
        }
    }

    /**
     * Works on toString, so Integer 7 and "42" give true, while "4.2" and "3000000000", which
     * overflows int, give false. A null object throws NullPointerException, since only
     * NumberFormatException is caught.
     */
    public static boolean isIntegerOrIntegerString(Object object) {
        boolean result = false;

        try {
            Integer.parseInt(object.toString());
            result = true;
        } catch (NumberFormatException e) {
        }

        return result;
    }
}
