/*
 * Sends two local queues, beacons and notification openings, to the tracking service when the sync
 * framework runs this adapter. onPerformSync reads each queue through the provider client and
 * passes an iterator to postBeacon or postNotificationOpening. Each of those posts one row and
 * goes on to the next only from that row's callback. A row leaves its queue after a successful
 * post or a 400, 401, 403 or 404 response, while other failures keep it for a later sync.
 * stopIfNeed then removes the periodic sync once both queues are empty.
 */
package com.solvania.pusher;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

public class PusherSyncAdapter extends AbstractThreadedSyncAdapter {
    ContentResolver mContentResolver;

    public PusherSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContentResolver = context.getContentResolver();
    }

    public PusherSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        mContentResolver = context.getContentResolver();
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        PusherTree.withCaller(Log.INFO, 0, "apply sync!");

        final ArrayList<ContentValues> queuedBeacons = BeaconHelper.findAll(provider);
        final HttpPostMethod httpPostRequest = new HttpPostMethod();

        // This loop only logs; the iterator below starts a new pass over the same list.
        for (ContentValues cv : queuedBeacons) {
            PusherTree.withCaller(Log.INFO, 0, "  _id = " + cv.getAsLong("_id") + " on " + Thread.currentThread().toString());
        }

        Iterator<ContentValues> iterator = queuedBeacons.iterator();
        // Only the first request is sent here; the rest of the beacon queue is posted from the
        // callbacks.
        postBeacon(provider, httpPostRequest, iterator);

        final ArrayList<ContentValues> queuedNotifications = NotificationOpeningHelper.findAll(provider);
        final HttpPostMethod notificationPostRequest = new HttpPostMethod();

        for (ContentValues cv : queuedNotifications) {
            PusherTree.withCaller(Log.INFO, 0, "  _id = " + cv.getAsLong("_id") + " on " + Thread.currentThread().toString());
        }

        iterator = queuedNotifications.iterator();
        postNotificationOpening(provider, notificationPostRequest, iterator);

        // Runs after both chains have started and counts rows at that moment through the app's
        // ContentResolver.
        stopIfNeed();
    }

    /**
     * Deletes one row by appending its _id to the queue URI. If the provider client throws
     * RemoteException, it repeats the delete through the app's own ContentResolver. Returns true
     * when at least one row was deleted; if none was, it only logs.
     */
    private boolean deleteFromQueue(ContentProviderClient provider, Uri rootUri, ContentValues cv) {
        long id = cv.getAsLong("_id");
        int deletedCount = 0;

        try {
            deletedCount = provider.delete(ContentUris.withAppendedId(rootUri, id), null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
            deletedCount = getContext().getContentResolver().delete(ContentUris.withAppendedId(rootUri, id), null, null);
        }

        boolean result = deletedCount > 0;
        if (!result) {
            PusherTree.withCaller(Log.INFO, 0, "  -> CANNOT DELETE " + cv.getAsLong("_id"));
        }

        return result;
    }

    /**
     * Posts the next beacon row, if there is one. One HttpPostMethod serves the whole chain, so a
     * new callback is attached before each request. All callbacks share the iterator, and only a
     * callback calls this method again, so the chain sends one row per callback. cv is final so
     * its _id is still known when the callback runs.
     */
    private void postBeacon(final ContentProviderClient provider, final HttpPostMethod httpPostRequest,
                            final Iterator<ContentValues> iterator) {
        if (iterator.hasNext()) {
            final ContentValues cv = iterator.next();
            final String json = cv.getAsString("content");
            PusherTree.withCaller(Log.INFO, 0, "POST " + cv.getAsLong("_id"));
            httpPostRequest.setPusherLogger(new Pusher.HttpResult(new PusherCallbackable() {
                @Override
                public void onSuccess(String message) {
                    PusherTree.withCaller(Log.INFO, 0, "  -> POST " + cv.getAsLong("_id") + " on " + Thread.currentThread().toString());
                    final Uri uri = PusherDatabase.PusherContract.Contract.BEACON_QUEUES.contentUri;

                    deleteFromQueue(provider, uri, cv);

                    if (iterator.hasNext()) {
                        // recursive call again until iterator goes to end
                        postBeacon(provider, httpPostRequest, iterator);
                    }
                }

                @Override
                public void onFailure(PusherException exception) {
                    PusherTree.withCaller(Log.WARN, 6, exception.getMessage());

                    PusherException.PusherHttpStatusCode httpStatus = exception.getStatusCode();
                    // Example: a 404 deletes the row, while a 500, or a failure with no status
                    // code, leaves it queued for the next sync.
                    if (httpStatus != null && httpStatus.isCannotRetryTrackingCode()) {
                        PusherTree.withCaller(Log.WARN, 0, "tracking can not retry");
                        final Uri uri = PusherDatabase.PusherContract.Contract.BEACON_QUEUES.contentUri;
                        deleteFromQueue(provider, uri, cv);
                    }

                    // The chain goes on past a failed row, so one bad row does not hold up the
                    // rest of the queue.
                    if (iterator.hasNext()) {
                        // recursive call again until iterator goes to end
                        postBeacon(provider, httpPostRequest, iterator);
                    }
                }
            }));
            httpPostRequest.request("https://tracking.example//api/v1/customers/beacon", json);
        }
    }

    /**
     * Same flow as postBeacon, but for the notification-opening queue and endpoint; a
     * non-retryable status deletes the row here without the extra log line.
     */
    private void postNotificationOpening(final ContentProviderClient provider, final HttpPostMethod httpPostRequest,
                                         final Iterator<ContentValues> iterator) {
        if (iterator.hasNext()) {
            final ContentValues cv = iterator.next();
            final String json = cv.getAsString("content");
            PusherTree.withCaller(Log.INFO, 0, "POST " + cv.getAsLong("_id"));
            httpPostRequest.setPusherLogger(new Pusher.HttpResult(new PusherCallbackable() {
                @Override
                public void onSuccess(String message) {
                    PusherTree.withCaller(Log.INFO, 0, "  -> POST " + cv.getAsLong("_id") + " on " + Thread.currentThread().toString());
                    final Uri uri = PusherDatabase.PusherContract.Contract.OPEN_NOTIFICATION_QUEUES.contentUri;

                    deleteFromQueue(provider, uri, cv);

                    if (iterator.hasNext()) {
                        // recursive call again until iterator goes to end
                        postNotificationOpening(provider, httpPostRequest, iterator);
                    }
                }

                @Override
                public void onFailure(PusherException exception) {
                    PusherTree.withCaller(Log.WARN, 6, exception.getMessage());

                    PusherException.PusherHttpStatusCode httpStatus = exception.getStatusCode();
                    if (httpStatus != null && httpStatus.isCannotRetryTrackingCode()) {
                        final Uri uri = PusherDatabase.PusherContract.Contract.OPEN_NOTIFICATION_QUEUES.contentUri;
                        deleteFromQueue(provider, uri, cv);
                    }

                    if (iterator.hasNext()) {
                        // recursive call again until iterator goes to end
                        postNotificationOpening(provider, httpPostRequest, iterator);
                    }
                }
            }));
            httpPostRequest.request("https://tracking.example//api/v1/customers/open_notification", json);
        }
    }

    /**
     * Removes the periodic sync only when both counts are zero. GetAccount rebuilds an Account
     * equal to the registered one, and Bundle.EMPTY matches the extras used in
     * PusherHelper.applySyncPeriod.
     */
    private void stopIfNeed() {
        if (BeaconHelper.count(getContext().getContentResolver()) == 0 &&
                NotificationOpeningHelper.count(getContext().getContentResolver()) == 0) {
            PusherTree.withCaller(Log.INFO, 0, "stop sync");

            ContentResolver.removePeriodicSync(PusherSyncUtils.GetAccount(PusherSyncUtils.ACCOUNT_TYPE), "com.solvania.pusher.provider", Bundle.EMPTY);
        }
    }
}
