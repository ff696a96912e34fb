/*
 * Blocking POST helper that uses 10-second connect and read timeouts, writes the body as UTF-8 and
 * reads the whole response into memory before returning it.
 */
package com.google.zxing.client.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP calls of the pairing requests.
 */
public final class HttpHelper {

    private static final int TIMEOUT_MS = 10000;

    private HttpHelper() {
    }

    /**
     * Posts the JSON body to the url and returns the response text.
     */
    public static CharSequence doPost(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            // Closing the stream ends the request body; the response is read only after that.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws IOException for error status codes, so a 4xx or 5xx reply
            // reaches the caller as an exception, not as text.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, n);
                }
                return buffer.toString("UTF-8");
            }
        } finally {
            // Runs on success and on failure alike, so the connection is freed either way.
            connection.disconnect();
        }
    }
}
