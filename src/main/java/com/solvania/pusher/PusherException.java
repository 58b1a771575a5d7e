/*
 * Exception that carries an optional message and HTTP status code for failed calls. Its nested
 * status class tells callers such as the sync adapter whether a failed tracking post should be
 * dropped rather than retried. toString builds a report of the class, the message and a stack
 * trace.
 */
package com.solvania.pusher;

import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class PusherException extends Exception {
    /**
     * These constructors leave the superclass detail message unset, so getMessage returns null and
     * only toString shows this text.
     */
    private String mMessage;
    private PusherHttpStatusCode mStatusCode;

    public PusherException() {
        super();
    }

    public PusherException(String message) {
        mMessage = message;
    }

    /**
     * Wrapping the code in the inner class logs it once, at construction.
     */
    public PusherException(String message, int statusCode) {
        mMessage = message;
        mStatusCode = new PusherHttpStatusCode(statusCode);
    }

    /**
     * Null unless the two-argument constructor was used.
     */
    public PusherHttpStatusCode getStatusCode() {
        return mStatusCode;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(super.toString());
        if (mMessage != null) {
            builder.append("{").append(mMessage).append("}");
        }
        builder.append(System.getProperty("line.separator"));
        if (getCause() != null) {
            for (StackTraceElement ste : getCause().getStackTrace()) {
                builder.append(ste.toString());
                builder.append(System.getProperty("line.separator"));
            }
        } else {
            for (StackTraceElement ste : getStackTrace()) {
                builder.append(ste.toString());
                builder.append(System.getProperty("line.separator"));
            }
        }

        return builder.toString();
    }


    /**
     * This class is inner, not static, so each instance is tied to the exception that creates it.
     */
    public class PusherHttpStatusCode {
        /**
         * Client-error codes for which sending the same tracking payload again is treated as
         * pointless.
         */
        List<Integer> CANNOT_TRACKING_RETRY_CODES = Arrays.asList(400, 401, 403, 404);

        private int mStatusCode = -1;

        public PusherHttpStatusCode(int statusCode) {
            mStatusCode = statusCode;
            PusherTree.withCaller(Log.INFO, 1, "httpStatusCode:" + statusCode);
        }

        public int getStatusCode() {
            return mStatusCode;
        }

        /**
         * Example: 404 gives true and 500 gives false, so a 500 leaves the queued row in place for
         * a later sync.
         */
        public boolean isCannotRetryTrackingCode() {
            return CANNOT_TRACKING_RETRY_CODES.contains(mStatusCode);
        }
    }
}
