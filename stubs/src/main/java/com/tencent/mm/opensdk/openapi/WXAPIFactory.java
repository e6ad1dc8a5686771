/*
 * Stand-in for WeChat's open SDK (a sign-in and pay service, not rebuilt): makes the IWXAPI.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

public class WXAPIFactory {

    /**
     * appId and checkSignature are ignored here, unlike WeChat's factory.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXAPIStandIn(context);
    }
}
