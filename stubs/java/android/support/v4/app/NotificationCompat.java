// Stand-in for android.support.v4.app.NotificationCompat: replaces support-v4 r7's class of the
// same name (compiled first on the classpath), whose Builder lacks build(), setStyle() and
// BigTextStyle. Everything is handed on to android.app.Notification.Builder and
// Notification.BigTextStyle.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

public class NotificationCompat {

    @SuppressWarnings("deprecation")
    public static class Builder {

        private final Notification.Builder mBuilder;

        /** Uses the channel-less constructor: deprecated on API 26+, still builds. */
        public Builder(Context context) {
            // The support library builder works on every API level; this one needs
            // Notification.Builder, which exists from API 11.
            mBuilder = new Notification.Builder(context);
        }

        public Builder setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            mBuilder.setSmallIcon(icon);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            mBuilder.setLargeIcon(icon);
            return this;
        }

        public Builder setTicker(CharSequence tickerText) {
            mBuilder.setTicker(tickerText);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            mBuilder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mBuilder.setContentText(text);
            return this;
        }

        public Builder setWhen(long when) {
            mBuilder.setWhen(when);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            mBuilder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setDefaults(int defaults) {
            mBuilder.setDefaults(defaults);
            return this;
        }

        /**
         * A null style throws NullPointerException here, while the support library's setStyle
         * accepts null and leaves the notification without a style.
         */
        public Builder setStyle(Style style) {
            mBuilder.setStyle(style.getPlatformStyle());
            return this;
        }

        public Builder setContent(RemoteViews views) {
            mBuilder.setContent(views);
            return this;
        }

        public Notification build() {
            return mBuilder.build();
        }
    }

    public static abstract class Style {

        abstract Notification.Style getPlatformStyle();
    }

    public static class BigTextStyle extends Style {

        private final Notification.BigTextStyle mStyle = new Notification.BigTextStyle();

        public BigTextStyle() {
        }

        public BigTextStyle setBigContentTitle(CharSequence title) {
            mStyle.setBigContentTitle(title);
            return this;
        }

        public BigTextStyle setSummaryText(CharSequence cs) {
            mStyle.setSummaryText(cs);
            return this;
        }

        public BigTextStyle bigText(CharSequence cs) {
            mStyle.bigText(cs);
            return this;
        }

        @Override
        Notification.Style getPlatformStyle() {
            return mStyle;
        }
    }
}
