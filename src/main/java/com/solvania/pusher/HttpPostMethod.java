/*
 * Sends a JSON POST with the given body and logs the result, and a null body returns before any
 * connection is made. Statuses 200, 201 and 202 count as success, and the response body is passed
 * to logMessage; other statuses are logged as errors. When HttpURLConnection throws
 * FileNotFoundException, the status and error stream are logged together with the URL and the
 * posted data. Other exceptions are logged by their message, and the connection is disconnected in
 * finally.
 */
package com.solvania.pusher;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpPostMethod extends AbsHttpMethod {
    private static final String SUCCESS_MESSAGE = "";
    private static final String POST_METHOD_NAME = "POST";

    HttpPostMethod() {
        // Fills the shared static uaName and, on first use, osString for the User-agent header.
        uaName = getUaName();
    }

    void request(String urlString, String postData) {
        if (postData == null) {
            return;
        }

        disableConnectionReuseIfNecessary();
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlString);
            urlConnection = openURLConnection(url);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setRequestMethod(POST_METHOD_NAME);
            // All request settings must come before connect, because HttpURLConnection rejects
            // later changes with IllegalStateException.
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("User-agent", uaName + " (" + osString + ")");
            urlConnection.connect();

            OutputStream os = urlConnection.getOutputStream();
            // getBytes encodes the JSON body with the platform default charset.
            os.write(postData.getBytes());
            os.flush();
            os.close();

            // getResponseCode waits for the server's reply after the body has been sent.
            int responseCode = getResponseCode(urlConnection);
            if (responseCode == HttpURLConnection.HTTP_OK ||
                    responseCode == HttpURLConnection.HTTP_CREATED ||
                    responseCode == HttpURLConnection.HTTP_ACCEPTED) {
                InputStream is = urlConnection.getInputStream();
                StringBuilder src = new StringBuilder();
                // Same 1024-byte chunk loop as the GET path: a read returning 0 or -1 stops it.
                while (true) {
                    byte[] line = new byte[1024];
                    int size = is.read(line);
                    if (size > 0) {
                        src.append(new String(line, 0, size, "utf-8"));
                    } else {
                        break;
                    }
                }
                logMessage(SUCCESS_MESSAGE + src.toString());
            } else {
                // Failed, the response JSON is ignored
                logError("Pusher: Error tracking, url=" + urlString, responseCode);
            }
        } catch (FileNotFoundException e) {
            // Outputs the error response code and contents
            InputStream err = null;
            if (urlConnection != null) {
                try {
                    int responseCode = getResponseCode(urlConnection);
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        logError("Pusher: Error tracking, url=" + urlString, responseCode);
                    }
                    err = urlConnection.getErrorStream();
                    StringBuilder src = new StringBuilder();
                    // A null error stream skips reading, so the logged body is empty and only the
                    // URL and post data carry information.
                    while (err != null) {
                        byte[] line = new byte[1024];
                        int size = err.read(line);
                        if (size > 0) {
                            src.append(new String(line, 0, size, "utf-8"));
                        } else {
                            break;
                        }
                    }

                    // The logged line includes the full request body.
                    PusherTree.withCaller(Log.ERROR, 0, urlString + " " + postData);
                    PusherTree.withCaller(Log.ERROR, 0, src);
                } catch (IOException e1) {
                    System.err.println(e);
                } finally {
                    if (err != null)
                        try {
                            err.close();
                        } catch (IOException e1) {
                            System.err.println(e1);
                        }
                }
            }
        } catch (Exception e) {
            logError(e.getMessage());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
