/*
 * Sends a GET to a URL and logs the outcome without returning anything. The body is read in full,
 * then the status decides between logMessage with the body and logError with the status. Error
 * statuses for which HttpURLConnection throws FileNotFoundException take a separate path that logs
 * the status and the error stream body. Any other exception is logged by its message, and an
 * opened connection is disconnected in finally.
 */
package com.solvania.pusher;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpGetMethod extends AbsHttpMethod {

    private static final String GET_METHOD_NAME = "GET";

    HttpGetMethod() {
        // Assigns the shared static uaName; osString is filled the first time uaName is computed.
        uaName = getUaName();
    }

    void request(String urlString) {
        disableConnectionReuseIfNecessary();
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlString);

            urlConnection = openURLConnection(url);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setRequestMethod(GET_METHOD_NAME);
            // The header reads "Java/<java.version> (<osString>)".
            urlConnection.setRequestProperty("User-agent", uaName + " (" + osString + ")");
            urlConnection.connect();

            InputStream is = urlConnection.getInputStream();
            StringBuilder src = new StringBuilder();
            // Reads in 1024-byte chunks, each decoded as UTF-8 on its own. A read returning 0 or
            // -1 ends the loop.
            while (true) {
                byte[] line = new byte[1024];
                int size = is.read(line);
                if (size > 0) {
                    src.append(new String(line, 0, size, "utf-8"));
                } else {
                    break;
                }
            }
            // The status is read after the body, and only 200 counts as success: a 204, for
            // example, is logged as an error.
            int responseCode = getResponseCode(urlConnection);
            if (responseCode != HttpURLConnection.HTTP_OK) {
                logError("Pusher: Error tracking, url=" + urlString, responseCode);
            } else {
                logMessage(src.toString());
            }
        } catch (FileNotFoundException e) {
            InputStream err = null;
            if (urlConnection != null) {
                try {
                    int responseCode = getResponseCode(urlConnection);
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        logError("Pusher: Error, url=" + urlString, responseCode);
                    }
                    err = urlConnection.getErrorStream();
                    StringBuilder src = new StringBuilder();
                    // getErrorStream can return null when there is no error body; the loop is then
                    // skipped and an empty body is logged.
                    while (err != null) {
                        byte[] line = new byte[1024];
                        int size = err.read(line);
                        if (size > 0) {
                            src.append(new String(line, 0, size, "utf-8"));
                        } else {
                            break;
                        }
                    }

                    PusherTree.withCaller(Log.ERROR, 0, urlString);
                    PusherTree.withCaller(Log.ERROR, 0, src);
                } catch (IOException e1) {
                    logError(e1.getMessage());
                } finally {
                    if (err != null)
                        try {
                            err.close();
                        } catch (IOException e1) {
                            logError(e1.getMessage());
                        }
                }
            }
        } catch (final Exception e) {
            logError(e.getMessage());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
