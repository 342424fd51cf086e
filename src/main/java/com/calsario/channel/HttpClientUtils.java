/*
 * Sends one url-encoded form POST per call and returns the body as text, or null, so callers need
 * only a null check for every kind of failure. It builds the body, connects with a 15 s timeout
 * for both connect and read, writes the body with a fixed length, then reads the answer.
 */
package com.calsario.channel;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts forms to the SDK's servers.
 */
public class HttpClientUtils {

    private static final int TIMEOUT = 15000;

    /**
     * Posts the parameters as an url-encoded form; a null value is sent empty.
     *
     * @return the answer's body, or null on any failure or a status other than 2xx
     */
    public static String post(String url, Map<String, String> params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Pairs are joined with '&' and both key and value are encoded as UTF-8, so an '='
                // or '&' inside them can't split the form; for example "a b" is sent as "a+b".
                if (form.length() > 0) {
                    form.append('&');
                }
                String value = e.getValue() == null ? "" : e.getValue();
                form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
            byte[] body = form.toString().getBytes("UTF-8");
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The exact byte length is known before sending, so the body is streamed without
            // buffering and goes out with a matching Content-Length.
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            // Integer division keeps only 200 to 299: 204 / 100 is 2, while 404 / 100 is 4.
            if (conn.getResponseCode() / 100 != 2) {
                LogUtil.w("Channel_Http", url + " answered " + conn.getResponseCode());
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                return Util.readText(in);
            }
        } catch (Exception e) {
            LogUtil.w("Channel_Http", url + " failed: " + e);
            return null;
        } finally {
            // The connection is disconnected on every path. conn is still null when building the
            // form or opening the URL failed.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
