/*
 * Stand-in for WeChat's open SDK: receives the response that WxApi.handleIntent reads.
 */
package com.wechat.sdk.open.api;

import com.wechat.sdk.open.model.auth.AuthResponse;

public interface WxApiEventHandler {
    void onResponse(AuthResponse response);
}
