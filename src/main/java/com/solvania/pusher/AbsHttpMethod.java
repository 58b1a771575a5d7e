/*
 * Shared base for the HTTP request classes. It builds a static User-agent from JVM system
 * properties, opens HttpURLConnections, turns off keep-alive on old Android releases, and sends
 * log and error messages to an optional PusherTree. Subclasses call getUaName in their
 * constructor, so uaName and osString are filled before a request builds its header.
 */
package com.solvania.pusher;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

abstract class AbsHttpMethod {
    /**
     * Null until setPusherLogger is called. While null, logMessage drops messages and logError
     * falls back to PusherTree.withCaller.
     */
    private PusherTree mTree = null;
    protected static String uaName = null;
    protected static String osString = "Unknown";

    /**
     * Builds "arch; name version": arch x86 gives "x86; " followed by os.name, a space and
     * os.version. A missing or empty os.arch yields an empty string.
     */
    protected static String getOsString() {
        osString = System.getProperty("os.arch");

        if (osString != null && osString.length() >= 1) {
            osString = osString + "; ";

            osString = osString + System.getProperty("os.name") + " "
                    + System.getProperty("os.version");
        }
        else {
            osString = "";
        }
        return osString;
    }

    protected static String getUaName() {
        if (uaName == null){
            uaName = "Java/" + System.getProperty("java.version");
            osString = getOsString();
        }
        return uaName;
    }

    void setPusherLogger(PusherTree tree) {
        this.mTree = tree;
    }

    protected int getResponseCode(HttpURLConnection urlConnection) throws IOException{
        return urlConnection.getResponseCode();
    }

    protected HttpURLConnection openURLConnection(URL url) throws IOException{
        return (HttpURLConnection)url.openConnection();
    }

    protected void disableConnectionReuseIfNecessary() {
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO)
            System.setProperty("http.keepAlive", "false");
    }

    protected void logMessage(String content) {
        if (this.mTree != null)
            this.mTree.d(content);
    }

    protected void logError(String content, int code) {
        if (this.mTree != null)
            this.mTree.e(new PusherException(content, code), content);
        else
            PusherTree.withCaller(Log.ERROR, 2, content);
    }

    protected void logError(String content) {
        if (this.mTree != null)
            this.mTree.e(new PusherException(content), content);
        else
            PusherTree.withCaller(Log.ERROR, 2, content);
    }
}
