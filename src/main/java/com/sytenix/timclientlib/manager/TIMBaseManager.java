package com.sytenix.timclientlib.manager;

import android.content.Context;

import com.sytenix.oslib.listener.OnlineConnectStatusListener;
import com.sytenix.timclientlib.model.options.TIMConnectOption;
import com.sytenix.timclientlib.model.options.TIMInitOption;
import com.sytenix.timclientlib.utils.TStringUtils;

/**
 * 基础管理: what init and connect leave behind, and the one listener of the connect status.
 */
public class TIMBaseManager {
    private Context context;
    private TIMInitOption initOption;
    /**
     * Empty until connect stores the login, so its getters and tags answer null before that.
     */
    private TIMConnectOption connectOption = new TIMConnectOption();
    private OnlineConnectStatusListener connectStatusListener;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public TIMInitOption getInitOption() {
        return initOption;
    }

    public void setInitOption(TIMInitOption initOption) {
        this.initOption = initOption;
    }

    public TIMConnectOption getConnectOption() {
        return connectOption;
    }

    public void setConnectOption(TIMConnectOption connectOption) {
        this.connectOption = connectOption;
    }

    public OnlineConnectStatusListener getConnectStatusListener() {
        return connectStatusListener;
    }

    public void setConnectStatusListener(OnlineConnectStatusListener connectStatusListener) {
        this.connectStatusListener = connectStatusListener;
    }

    /**
     * 是否已登录: connect has stored a login with its access token.
     */
    public boolean checkLoginStatus() {
        return !TStringUtils.isEmpty(connectOption.getAccessToken());
    }

    static class SingletonHolder {
        static TIMBaseManager sInstance = new TIMBaseManager();
    }

    public static TIMBaseManager getInstance() {
        return SingletonHolder.sInstance;
    }
}
