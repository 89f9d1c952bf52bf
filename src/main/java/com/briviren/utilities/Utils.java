package com.briviren.utilities;

import android.os.Build;

import com.briviren.boatcoach.BuildConfig;
import com.briviren.btle.BTLE_PM;
import com.briviren.data.Metadata;
import com.briviren.ergdata.VPM;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;

/**
 * Shared helpers: workout date strings and their millisecond keys, a workout's metadata, and the
 * HTTP calls to the online logbook, Strava and the statistics servers.
 */
public class Utils {

    /**
     * SavedState key of the server address setting. Empty (the default) keeps the real addresses;
     * otherwise, e.g. "http://127.0.0.1:8080", it replaces the scheme and host of the online
     * logbook's and Strava's URLs.
     */
    public static final String SERVER_ADDRESS = "serverAddress";

    /**
     * Epoch ms of a workout date "yyyy-MM-dd HH:mm" in local time; the seconds of
     * "yyyy-MM-dd HH:mm:ss" are ignored, so both forms of one minute give the same key. 0 for
     * anything that is not such a date.
     */
    public static long getLongDate(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(date).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getDateString(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    public static String getDateTimeString(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    /**
     * xsd:dateTime in UTC, as GPX times are written.
     */
    public static String XSDDateTime(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * The metadata stored with a workout read from the PM: app version, PM version tagged with
     * the connection ("BTLE" or "USB"), PM firmware and the phone.
     */
    public static Metadata getMetadata(String date) {
        return new Metadata(-1, date, getLongDate(date), BuildConfig.VERSION_NAME,
                VPM.PMVersion + (BTLE_PM.bluetoothConnected ? "BTLE" : "USB"), "" + VPM.FWVersion,
                Build.MODEL, "Android", Build.VERSION.RELEASE, "");
    }

    /**
     * Opens a connection to the url, with the online logbook's and Strava's scheme and host
     * replaced by the server address setting when it is set.
     */
    public static HttpURLConnection openConnection(String url) throws IOException {
        String server = SavedState.getSavedString(SERVER_ADDRESS);
        if (!server.equals("")) {
            url = url.replaceFirst("^https://(log\\.concept2\\.com|www\\.strava\\.com)", Matcher.quoteReplacement(server));
        }
        return (HttpURLConnection) new URL(url).openConnection();
    }

    /**
     * Form POST of the pairs. The request is sent before returning.
     */
    public static HttpURLConnection httpPostDan(String url, List<NameValuePair> formParams) throws IOException {
        StringBuilder form = new StringBuilder();
        for (NameValuePair pair : formParams) {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        HttpURLConnection conn = openConnection(url);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        send(conn, form.toString());
        return conn;
    }

    /**
     * Sends the JSON body with the given method and header pairs. Where HttpURLConnection has no
     * PATCH (the JVM's; Android's has it), a PATCH goes as a POST with X-HTTP-Method-Override.
     */
    public static HttpURLConnection httpPostDan(String method, String url, List<NameValuePair> headers, JSONObject body) throws IOException {
        HttpURLConnection conn = openConnection(url);
        setHeaders(conn, headers);
        try {
            conn.setRequestMethod(method);
        } catch (ProtocolException e) {
            conn.setRequestProperty("X-HTTP-Method-Override", method);
            conn.setRequestMethod("POST");
        }
        send(conn, body.toString());
        return conn;
    }

    public static HttpURLConnection httpGetDan(String url, List<NameValuePair> headers) throws IOException {
        HttpURLConnection conn = openConnection(url);
        setHeaders(conn, headers);
        conn.getResponseCode();
        return conn;
    }

    public static HttpURLConnection httpDeleteDan(String url, List<NameValuePair> headers) throws IOException {
        HttpURLConnection conn = openConnection(url);
        conn.setRequestMethod("DELETE");
        setHeaders(conn, headers);
        conn.getResponseCode();
        return conn;
    }

    /**
     * The reply body, the error body for codes of 400 and above; null when none can be read. The
     * connection stays open, so its headers can still be read.
     */
    public static String getStringFromConn(HttpURLConnection conn) {
        try {
            InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    private static void setHeaders(HttpURLConnection conn, List<NameValuePair> headers) {
        for (NameValuePair header : headers) {
            conn.setRequestProperty(header.getName(), header.getValue());
        }
    }

    // The request is sent when the response code is asked for.
    private static void send(HttpURLConnection conn, String body) throws IOException {
        conn.setDoOutput(true);
        OutputStream out = conn.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        conn.getResponseCode();
    }
}
