package com.lanretix.au.android.brandgarden.utils;

import android.util.Log;

import com.lanretix.au.android.brandgarden.ApplicationBean;

/**
 * 内部処理からログにメッセージを出力するためのユーティリティです。<br>
 */
public final class LogUtil {

    /**
     * Default tag used by the single-argument overloads.
     */
    private static final String TAG = "AUBG";

    /**
     * デバッグレベルのメッセージをログに出力します。<br>
     *
     * @param msg メッセージ
     * @param tag ログタグ
     */
    public static void d(String tag, CharSequence msg) {
        // Every level is skipped unless the app is debuggable, so error logs vanish in release
        // builds as well.
        if (!AubgUtil.isDebuggable(ApplicationBean.getAppContext())) return;
        StringBuilder sb = new StringBuilder();
        sb.append(getLogForm(Thread.currentThread().getStackTrace())).append(msg);
        Log.d(tag, sb.toString());
    }

    /**
     * デバッグレベルのメッセージをログに出力します。<br>
     *
     * @param msg メッセージ
     */
    public static void d(CharSequence msg) {
        // Delegating adds one stack frame, which getLogForm skips.
        d(TAG, msg);
    }

    /**
     * エラーレベルのメッセージをログに出力します。<br>
     *
     * @param tag ログタグ
     * @param msg メッセージ
     */
    public static void e(String tag, CharSequence msg) {
        if (!AubgUtil.isDebuggable(ApplicationBean.getAppContext())) return;

        StringBuilder sb = new StringBuilder();
        sb.append(getLogForm(Thread.currentThread().getStackTrace())).append(msg);
        Log.e(tag, sb.toString());

    }

    /**
     * エラーレベルのメッセージをログに出力します。<br>
     *
     * @param msg メッセージ
     */
    public static void e(CharSequence msg) {
        e(TAG, msg);
    }

    /**
     * ワーニングレベルのメッセージをログに出力します。<br>
     *
     * @param tag ログタグ
     * @param msg メッセージ
     */
    public static void w(String tag, CharSequence msg) {
        if (!AubgUtil.isDebuggable(ApplicationBean.getAppContext())) return;

        StringBuilder sb = new StringBuilder();
        sb.append(getLogForm(Thread.currentThread().getStackTrace())).append(msg);

        Log.w(tag, sb.toString());

    }

    /**
     * ワーニングレベルのメッセージをログに出力します。<br>
     *
     * @param msg メッセージ
     */
    public static void w(CharSequence msg) {
        w(TAG, msg);
    }

    /**
     * 冗長レベルのメッセージをログに出力します。<br>
     *
     * @param tag ログタグ
     * @param msg メッセージ
     */
    public static void v(String tag, CharSequence msg) {
        if (!AubgUtil.isDebuggable(ApplicationBean.getAppContext())) return;

        StringBuilder sb = new StringBuilder();
        sb.append(getLogForm(Thread.currentThread().getStackTrace())).append(msg);

        Log.v(tag, sb.toString());
    }

    /**
     * 冗長レベルのメッセージをログに出力します。<br>
     *
     * @param msg メッセージ
     */
    public static void v(CharSequence msg) {
        v(TAG, msg);
    }

    /**
     * ログ出力の呼び出し元のファイル名・メソッド名・行番号を整形します。<br>
     *
     * @param stackTrece スタックトレース
     */
    private static String getLogForm(StackTraceElement[] stackTrece) {
        // Index 3 assumes the frames are getStackTrace, this logger, then its caller; a
        // single-argument overload adds one LogUtil frame, which is skipped. getFileName can return
        // null, and the replace below would then throw.
        int i = LogUtil.class.getName().equals(stackTrece[3].getClassName()) ? 4 : 3;
        String datachFormClassName 	= stackTrece[i].getFileName();
        String datachFormMethodName = stackTrece[i].getMethodName();
        int datachFormLineNumber 	= stackTrece[i].getLineNumber();

        StringBuilder sb = new StringBuilder();
        sb.append(datachFormClassName.replace(".java", "")).append("#");
        sb.append(datachFormMethodName).append("() ");
        sb.append("[" + datachFormLineNumber + "] : ");

        return sb.toString();
    }
}
