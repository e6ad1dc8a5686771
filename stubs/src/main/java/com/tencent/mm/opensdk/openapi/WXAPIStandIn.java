/*
 * Stand-in for WeChat's open SDK (a sign-in and pay service, not rebuilt). WeChat counts as
 * installed when its package is on the device; requests are only recorded, and WeChat's answer
 * comes back as an intent to the app's callback activity, read by handleIntent.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.ArrayList;
import java.util.List;

public class WXAPIStandIn implements IWXAPI {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    public static final String EXTRA_ERR_CODE = "wx_err_code";
    public static final String EXTRA_CODE = "wx_code";
    public static final String EXTRA_STATE = "wx_state";

    private final Context context;
    private String registeredAppId;
    public final List<BaseReq> sentRequests = new ArrayList<>();

    WXAPIStandIn(Context context) {
        this.context = context;
    }

    @Override
    public boolean registerApp(String appId) {
        registeredAppId = appId;
        return true;
    }

    @Override
    public boolean isWXAppInstalled() {
        try {
            context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * WeChat's SDK hands the request to the WeChat app; this only records it, and refuses it
     * without registerApp or the package.
     */
    @Override
    public boolean sendReq(BaseReq req) {
        if (registeredAppId == null || !isWXAppInstalled()) {
            return false;
        }
        sentRequests.add(req);
        return true;
    }

    /**
     * Every answer becomes a SendAuth.Resp read from these extras, where WeChat's SDK reads its
     * own intent fields and builds the type that matches the request.
     */
    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
            return false;
        }
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -1);
        resp.code = intent.getStringExtra(EXTRA_CODE);
        resp.state = intent.getStringExtra(EXTRA_STATE);
        handler.onResp(resp);
        return true;
    }
}
