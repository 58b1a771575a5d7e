/*
 * Logging helper that prefixes each message with the caller's file, method and line, and can add
 * further frames below it. withCaller reads the current thread's stack, formats the caller frame
 * through getLogForm, and adds up to length extra frames as "at" lines. It then sends the text to
 * android.util.Log under the Pusher tag at the requested level. The ellipsize and pad helpers fix
 * the width of the prefix columns so that messages line up.
 */
package com.solvania.pusher;

import android.util.Log;

class PusherTree {
    final static String TAG = "Pusher";

    // index of the caller of withCaller in the stack trace
    private static final int DEPTH = 3;
    public static final String ELLIPSIZER = "…";


    private static String getLogForm(StackTraceElement[] stackTraceElements) {
        if (stackTraceElements == null || stackTraceElements.length <= DEPTH) {
            return "";
        }

        StackTraceElement stackTrace = stackTraceElements[DEPTH];
        if (stackTrace == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        String filename = stackTrace.getFileName();
        String methodName = stackTrace.getMethodName();
        int line = stackTrace.getLineNumber();

        sb.append(ellipsizeMiddle(filename.replace(".java", ""), 25, true));
        sb.append("#").append(ellipsize(methodName, 18, true));
        sb.append("() [").append(String.format("%1$04d", line)).append("] : ");

        return sb.toString();
    }

    /**
     * Formats one extra frame the same way. A null frame or file name throws NullPointerException
     * before anything is appended, which is caught, so the result is an empty string.
     */
    private static String getLogForm(StackTraceElement stackTrace) {
        StringBuilder sb = new StringBuilder();
        try {
            String filename = stackTrace.getFileName();
            String methodName = stackTrace.getMethodName();
            int line = stackTrace.getLineNumber();

            sb.append(ellipsizeMiddle(filename.replace(".java", ""), 25, true));
            sb.append("#").append(ellipsize(methodName, 18, true));
            sb.append("() [").append(String.format("%1$04d", line)).append("] : ");
        } catch (NullPointerException npe) {
            return sb.toString();
        }

        return sb.toString();
    }

    /**
     * length is the number of frames beyond the caller to add. Example with a 20-frame stack:
     * length 0 logs only the caller line, length 6 sets the limit to 9 and adds frames 4 to 9, and
     * a very large length is clamped to the last index. Levels outside VERBOSE to ERROR log
     * nothing.
     */
    public static void withCaller(int logLevel, int length, CharSequence message) {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        if (stackTraceElements == null || stackTraceElements.length <= DEPTH) {
            return;
        }

        String msg = getLogForm(stackTraceElements) + message;

        length = DEPTH + length; // include 0th
        length = Math.min(length, stackTraceElements.length - 1);
        for (int index = DEPTH + 1; index <= length; index++) {
            msg = build(msg, getCRLF(), "at ", getLogForm(stackTraceElements[index]));
        }

        switch (logLevel) {
            case Log.VERBOSE:
                Log.v(TAG, msg);
                break;
            case Log.DEBUG:
                Log.d(TAG, msg);
                break;
            case Log.INFO:
                Log.i(TAG, msg);
                break;
            case Log.WARN:
                Log.w(TAG, msg);
                break;
            case Log.ERROR:
                Log.e(TAG, msg);
                break;
        }

    }

    public void v(String message, Object... args) {
    }

    public void v(Throwable t, String message, Object... args) {
    }

    public void d(String message, Object... args) {
    }

    public void d(Throwable t, String message, Object... args) {
    }

    public void i(String message, Object... args) {
    }

    public void i(Throwable t, String message, Object... args) {
    }

    public void w(String message, Object... args) {
    }

    public void w(Throwable t, String message, Object... args) {
    }

    public void e(String message, Object... args) {
    }

    public void e(Throwable t, String message, Object... args) {
    }

    /**
     * Appends the arguments in order; a null element adds the text "null".
     */
    public static String build(CharSequence... args) {
        StringBuilder sb = new StringBuilder();

        for (CharSequence seq : args) {
            sb.append(seq);
        }

        return sb.toString();
    }

    public static String getCRLF() {
        return System.getProperty("line.separator");
    }


    /**
     * Text of at least max characters keeps its first max − 1 − max/2 characters, then the
     * ellipsis, then its last max/2 characters, exactly max in total. For max 25 that is 12, "…",
     * 12. Shorter text is padded on the right to max when padding is set.
     */
    public static String ellipsizeMiddle(String text, int max, boolean padding) {
        if (text != null && text.length() >= max) {
            int lLength = max / 2;
            int rLength = max - ELLIPSIZER.length() - lLength;
            text = text.substring(0, (rLength)) + ELLIPSIZER + text.substring(text.length() - lLength);
        } else if (padding) {
            text = padRight(text, max);
        }

        return text;
    }


    /**
     * "%1$-ns" left-justifies s in a field n wide; padLeft leaves out the minus to right-justify.
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" +   n + "s", s);
    }
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }

    /**
     * Keeps the first max − 1 characters and adds the ellipsis, so with max 18 a long method name
     * becomes 17 characters plus "…". Shorter text is padded on the left, which right-aligns it.
     */
    public static String ellipsize(String text, int max, boolean padding) {
        if (text != null && text.length() >= max) {
            int lLength = 0;
            int rLength = max - ELLIPSIZER.length() - lLength;
            text = text.substring(0, (rLength)) + ELLIPSIZER + text.substring(text.length() - lLength);
        } else if (padding) {
            text = padLeft(text, max);
        }

        return text;
    }

}
