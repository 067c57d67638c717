/*
 * Network helpers: a connectivity check, and HTTP POST calls run on a background executor. post
 * builds the body from a file or a JSON map, request sends it and unwraps the server's envelope,
 * and the outcome is posted back to the main looper as onResponse or onFailure. The shorter post
 * overload shares one single-thread executor, so its calls run one at a time, in the order they
 * were submitted.
 */
package com.sytenix.timclientlib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络工具: the network state, and the SDK's HTTP calls. A call posts a JSON body (or a file's
 * bytes) off the main thread; the server answers {"code":0,"data":{...}} or a non-zero code with a
 * message, and the callback hears the data or the failure on the main thread.
 */
public class TNetWorkUtil {
    private static final ExecutorService HTTP_EXECUTOR = Executors.newSingleThreadExecutor();

    public interface HttpCallback {
        /**
         * May throw JSONException while reading the data; post turns that into onFailure.
         */
        void onResponse(JSONObject data) throws JSONException;

        void onFailure(Exception e);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both give false.
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void post(String url, Map<String, Object> params, HttpCallback callback) {
        post(HTTP_EXECUTOR, url, null, params, callback);
    }

    public static void post(Executor executor, final String url, final File file, final Map<String, Object> params, final HttpCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject data = null;
                Exception error = null;
                try {
                    // A file wins over params: its raw bytes go as octet-stream and params are
                    // ignored. Otherwise params go as UTF-8 JSON.
                    data = request(url, file != null ? Files.readAllBytes(file.toPath()) : new JSONObject(params).toString().getBytes(StandardCharsets.UTF_8), file != null ? "application/octet-stream" : "application/json");
                } catch (Exception e) {
                    error = e;
                }
                // Copied into finals because the anonymous Runnable below can only capture
                // effectively final locals.
                final JSONObject result = data;
                final Exception failure = error;
                TCommonUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null) {
                            callback.onFailure(failure);
                            return;
                        }
                        // A JSONException from onResponse turns into onFailure after onResponse
                        // has partly run; other runtime exceptions are not caught here.
                        try {
                            callback.onResponse(result);
                        } catch (JSONException e) {
                            callback.onFailure(e);
                        }
                    }
                });
            }
        });
    }

    private static JSONObject request(String url, byte[] body, String contentType) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            // A status below 400 reads the body; otherwise the error body is read. That can be
            // null, e.g. a 500 with no body, which gives IOException "HTTP 500".
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            JSONObject response = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // A missing code counts as -1, so only an explicit 0 succeeds. For example,
            // {"code":2,"message":"bad"} throws IOException("bad"), and a 200 reply with no
            // message gives "HTTP 200".
            if (response.optInt("code", -1) != 0) {
                throw new IOException(response.optString("message", "HTTP " + connection.getResponseCode()));
            }
            JSONObject data = response.optJSONObject("data");
            // {"code":0} with no data object gives an empty object, so onResponse never receives
            // null.
            return data != null ? data : new JSONObject();
        } finally {
            // Runs on success and on every throw, releasing the connection.
            connection.disconnect();
        }
    }
}
