package com.sytenix.oslib.listener;

/**
 * 资源上传: the URL that the server gives the uploaded file, or why the upload failed.
 */
public interface SendResourceListener {
    void onSuccess(String url);

    void onFailure(Exception e);
}
