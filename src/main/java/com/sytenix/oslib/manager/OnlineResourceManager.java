/*
 * Uploads local files for media messages. The four send methods differ only in the type string
 * they pass to upload. upload builds the URL with the visitor id and file name encoded and posts
 * the file through a single-thread executor. The reply's "url" value goes to the listener; if that
 * key is missing, getString throws and onSuccess is not called.
 */
package com.sytenix.oslib.manager;

import android.net.Uri;

import com.sytenix.oslib.Api;
import com.sytenix.oslib.listener.SendResourceListener;
import com.sytenix.timclientlib.utils.TNetWorkUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 资源上传: uploads go one at a time, in the order they are asked for; clearQueue drops those not
 * yet started.
 */
public class OnlineResourceManager {
    /**
     * One core thread, one maximum thread and an unbounded queue: tasks run strictly one after
     * another, and new ones are queued rather than turned away.
     */
    private static final ThreadPoolExecutor UPLOAD_QUEUE = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    public static void sendImageMessage(String path, String visitorId, SendResourceListener listener) {
        upload(path, visitorId, "image", listener);
    }

    public static void sendVoiceMessage(String path, String visitorId, SendResourceListener listener) {
        upload(path, visitorId, "voice", listener);
    }

    public static void sendVideoMessage(String path, String visitorId, SendResourceListener listener) {
        upload(path, visitorId, "video", listener);
    }

    public static void sendFileMessage(String path, String visitorId, SendResourceListener listener) {
        upload(path, visitorId, "file", listener);
    }

    public static void clearQueue() {
        UPLOAD_QUEUE.getQueue().clear();
    }

    private static void upload(String path, String visitorId, String type, final SendResourceListener listener) {
        File file = new File(path);
        // type is appended unencoded, as only fixed literals reach it; the path /sdcard/a b.jpg
        // gives name=a%20b.jpg.
        String url = Api.BASE_URL + Api.UPLOAD + "?visitorId=" + Uri.encode(visitorId) + "&type=" + type + "&name=" + Uri.encode(file.getName());
        TNetWorkUtil.post(UPLOAD_QUEUE, url, file, null, new TNetWorkUtil.HttpCallback() {
            @Override
            public void onResponse(JSONObject data) throws JSONException {
                listener.onSuccess(data.getString("url"));
            }

            @Override
            public void onFailure(Exception e) {
                listener.onFailure(e);
            }
        });
    }
}
