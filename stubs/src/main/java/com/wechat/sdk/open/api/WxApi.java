/*
 * Stand-in for WeChat's open SDK (a sign-in and pay service, not rebuilt). WeChat counts as
 * installed when its package is on the device; requests are only recorded, and WeChat's answer
 * comes back as an intent to the app's callback activity, read by handleIntent.
 */
package com.wechat.sdk.open.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.wechat.sdk.open.model.BaseRequest;
import com.wechat.sdk.open.model.auth.AuthResponse;

import java.util.ArrayList;
import java.util.List;

public class WxApi {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    public static final String EXTRA_ERR_CODE = "wx_err_code";
    public static final String EXTRA_CODE = "wx_code";
    public static final String EXTRA_STATE = "wx_state";

    private final Context context;
    private String registeredAppId;
    public final List<BaseRequest> sentRequests = new ArrayList<>();

    WxApi(Context context, String appId) {
        this.context = context;
    }

    public boolean registerApp(String appId) {
        registeredAppId = appId;
        return true;
    }

    public boolean isAppInstalled() {
        try {
            context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean sendRequest(BaseRequest request) {
        if (registeredAppId == null || !isAppInstalled()) {
            return false;
        }
        sentRequests.add(request);
        return true;
    }

    public boolean handleIntent(Intent intent, WxApiEventHandler handler) {
        if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
            return false;
        }
        AuthResponse response = new AuthResponse();
        response.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -1);
        response.code = intent.getStringExtra(EXTRA_CODE);
        response.state = intent.getStringExtra(EXTRA_STATE);
        handler.onResponse(response);
        return true;
    }
}
