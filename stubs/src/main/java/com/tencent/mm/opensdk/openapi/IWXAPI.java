/*
 * Stand-in for WeChat's open SDK (a sign-in and pay service, not rebuilt): what the app calls on
 * the API that WXAPIFactory makes.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

/**
 * WeChat's IWXAPI has many more methods, such as openWXApp; only these four here.
 */
public interface IWXAPI {
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
