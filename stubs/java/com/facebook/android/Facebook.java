/*
 * Stand-in for the Facebook Android client (no registry serves it), written from this project's
 * callers. It keeps the session's access token, signs the device's user in through Facebook's
 * sign-in page, and sends real HTTP requests to the Graph API and the old REST API. Here the
 * social networks' stand-in server (stubs/host) answers them through the http.proxyHost setting.
 */
package com.facebook.android;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Facebook {

    /**
     * Plain http here, where the Facebook client uses https for its Graph and REST addresses;
     * Java's http.proxyHost setting applies only to plain http.
     */
    private static final String GRAPH_BASE_URL = "http://graph.facebook.com/";
    private static final String RESTSERVER_URL = "http://api.facebook.com/restserver.php";
    private static final String OAUTH_URL = "http://www.facebook.com/dialog/oauth";
    private static final String REDIRECT_URI = "fbconnect://success";

    private String mAccessToken = null;

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    /**
     * Any non-null token counts as valid, whereas the Facebook client also rejects a token past
     * its expiry time; this stub keeps no expiry.
     */
    public boolean isSessionValid() {
        return mAccessToken != null;
    }

    /**
     * Signs the device's user in: the sign-in page redirects to REDIRECT_URI with the token in
     * its fragment, as "#access_token=...". Blocks, so call it off the UI thread.
     */
    public void authorize() throws IOException {
        // The Facebook client shows the sign-in dialog in an activity and reports to a listener;
        // this takes no permissions or listener and reads the token from one unfollowed redirect.
        Bundle params = new Bundle();
        params.putString("type", "user_agent");
        params.putString("redirect_uri", REDIRECT_URI);
        HttpURLConnection conn = (HttpURLConnection) new URL(OAUTH_URL + "?" + encodeUrl(params)).openConnection();
        conn.setInstanceFollowRedirects(false);
        String location = conn.getHeaderField("Location");
        conn.disconnect();
        if (location == null || !location.startsWith(REDIRECT_URI) || !location.contains("access_token=")) {
            throw new IOException("Facebook sign-in failed: " + conn.getResponseCode());
        }
        String token = location.substring(location.indexOf("access_token=") + "access_token=".length());
        int end = token.indexOf('&');
        setAccessToken(end < 0 ? token : token.substring(0, end));
    }

    /** Calls the old REST API; the parameters name the method ("method"). */
    public String request(Bundle parameters) throws IOException {
        if (!parameters.containsKey("method")) {
            throw new IllegalArgumentException("API method must be specified");
        }
        return request(null, parameters, "GET");
    }

    /** GET on a Graph API path, such as "me". */
    public String request(String graphPath) throws IOException {
        return request(graphPath, new Bundle(), "GET");
    }

    /**
     * Sends the request with the session's token and returns the body; an error's JSON body is
     * returned too, as the callers look for its "error".
     */
    public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
        parameters.putString("format", "json");
        if (isSessionValid()) {
            parameters.putString("access_token", getAccessToken());
        }
        String url = (graphPath != null) ? GRAPH_BASE_URL + graphPath : RESTSERVER_URL;
        String body = encodeUrl(parameters);
        if (httpMethod.equals("GET")) {
            url = url + "?" + body;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(httpMethod);
        if (!httpMethod.equals("GET")) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        InputStream in = (conn.getResponseCode() >= 400) ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            response.write(buffer, 0, n);
        }
        in.close();
        return response.toString("UTF-8");
    }

    private static String encodeUrl(Bundle parameters) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String key : parameters.keySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(parameters.getString(key), "UTF-8"));
        }
        return sb.toString();
    }
}
