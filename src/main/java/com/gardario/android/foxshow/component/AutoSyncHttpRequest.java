/*
 * Sends plain GET requests over HttpURLConnection. One method fetches any URL and hands its body
 * stream to the caller. The other two ask a service on local port 5003 to add or remove a file for
 * the peer that the native engine reports for a given rid. Each add or remove call builds its own
 * query string, uses short timeouts and logs the status code. On HTTP 200 it also logs the whole
 * body, read line by line, and it closes the reader, stream and connection in a finally block. The
 * methods are static and share no state.
 */
package com.gardario.android.foxshow.component;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AutoSyncHttpRequest {

    /**
     * Connects with a 15 s connect timeout and a 10 s read timeout and returns the live response
     * stream, which the caller must read and close; no disconnect is done here. For error statuses
     * (400 and up) getInputStream throws an IOException, which propagates to the caller.
     */
    public static InputStream getStreamFromUrl(String url) throws IOException {

        URL imageUrl = new URL(url);
        HttpURLConnection httpURLConnection = (HttpURLConnection) imageUrl.openConnection();
        httpURLConnection.setReadTimeout(10000);
        httpURLConnection.setConnectTimeout(15000);
        httpURLConnection.setRequestMethod("GET");
        httpURLConnection.setDoInput(true);
        httpURLConnection.connect();
        InputStream in = null;
        Logger.debug("AutoSyncHttpRequest", "getStreamFromUrl ResponseCode:" + httpURLConnection.getResponseCode());
        in = httpURLConnection.getInputStream();
        return in;
    }

    /**
     * Only MalformedURLException is caught here, so any other IOException from connecting or
     * reading reaches the caller after the finally block has run its cleanup.
     */
    public static void addFileToLibcore(String rid, String filePath) throws IOException {
        String url = "http://127.0.0.1:5003/T_CMD?A=AUTOSYNCR";

        String peerid = TVUEngine.getInstance().native_get_R_peerID(rid);
        url += "&PEERID=" + peerid + "&FILE=" + filePath;
        Logger.debug("AutoSyncHttpRequest", "AddFileToLibcore:" + url);
        URL imageUrl = null;
        InputStream in = null;
        BufferedReader reader = null;
        HttpURLConnection httpURLConnection = null;
        try {
            imageUrl = new URL(url);
            httpURLConnection = (HttpURLConnection) imageUrl.openConnection();
            // The 1 s read timeout and 1.5 s connect timeout bound how long a call can block when
            // the local service does not answer.
            httpURLConnection.setReadTimeout(1000);
            httpURLConnection.setConnectTimeout(1500);
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setDoInput(true);
            httpURLConnection.connect();
            StringBuilder sb = new StringBuilder();
            Logger.debug("AutoSyncHttpRequest", "AddFileToLibcore ResponseCode:" + httpURLConnection.getResponseCode());
            // The body is read only on 200. Its lines are joined without separators and used only
            // for the log.
            if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = httpURLConnection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(in));
                String str = null;
                while ((str = reader.readLine()) != null) {
                    sb.append(str);
                }
                Logger.debug("AutoSyncHttpRequest", "AddFileToLibcore Content:" + sb.toString());
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } finally {
            // Closes in reverse order of opening: the reader, then its stream, then the
            // connection. Each is still null when the try failed before creating it.
            try {
                if (reader != null) {
                    reader.close();
                }
                if (in != null) {
                    in.close();
                }
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the same request as addFileToLibcore but with D=AUTOSYNCR in place of A=AUTOSYNCR. It
     * catches every IOException, so it throws no checked exception and a failure only prints a
     * stack trace.
     */
    public static void deleteFileFromLibcore(String rid, String filePath) {
        String url = "http://127.0.0.1:5003/T_CMD?D=AUTOSYNCR";

        String peerid = TVUEngine.getInstance().native_get_R_peerID(rid);
        url += "&PEERID=" + peerid + "&FILE=" + filePath;
        Logger.debug("AutoSyncHttpRequest", "DeleteFileFromLibcore:" + url);
        URL imageUrl = null;
        InputStream in = null;
        BufferedReader reader = null;
        HttpURLConnection httpURLConnection = null;
        try {
            imageUrl = new URL(url);
            httpURLConnection = (HttpURLConnection) imageUrl.openConnection();
            httpURLConnection.setReadTimeout(1000);
            httpURLConnection.setConnectTimeout(1500);
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setDoInput(true);
            httpURLConnection.connect();
            StringBuilder sb = new StringBuilder();
            Logger.debug("AutoSyncHttpRequest", "DeleteFileFromLibcore ResponseCode:" + httpURLConnection.getResponseCode());
            if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = httpURLConnection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(in));
                String str = null;
                while ((str = reader.readLine()) != null) {
                    sb.append(str);
                }
                Logger.debug("AutoSyncHttpRequest", "DeleteFileFromLibcore Content:" + sb.toString());
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (in != null) {
                    in.close();
                }
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
