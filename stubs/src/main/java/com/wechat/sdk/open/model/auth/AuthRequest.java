/*
 * Stand-in for WeChat's open SDK: the login (authorization) request.
 */
package com.wechat.sdk.open.model.auth;

import com.wechat.sdk.open.model.BaseRequest;

public class AuthRequest extends BaseRequest {
    public String scope;
    public String state;
}
