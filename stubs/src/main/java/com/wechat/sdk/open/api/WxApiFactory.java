/*
 * Stand-in for WeChat's open SDK (a sign-in and pay service, not rebuilt): makes the WxApi.
 */
package com.wechat.sdk.open.api;

import android.content.Context;

public class WxApiFactory {

    public static WxApi createApi(Context context, String appId, boolean checkSignature) {
        return new WxApi(context, appId);
    }
}
