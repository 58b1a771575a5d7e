package com.lanretix.au.android.brandgarden;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/** Runs the main looper while the app's background tasks and threads post back to it. */
public final class Looping {

    private Looping() {
    }

    /** Idles the main looper until nothing has arrived on it for quietMs, at most maxMs. */
    public static void settle(long quietMs, long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                // Any work run restarts the quiet window, so settle(1500, 30000) returns 1.5 s
                // after the last task ran, or at 30 s at the latest.
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > quietMs) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt visible to the caller and stops waiting.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public static void settle() {
        settle(1500, 30000);
    }
}
