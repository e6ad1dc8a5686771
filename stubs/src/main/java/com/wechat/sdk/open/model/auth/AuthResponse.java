/*
 * Stand-in for WeChat's open SDK: WeChat's answer to an AuthRequest; errCode 0 is success.
 */
package com.wechat.sdk.open.model.auth;

public class AuthResponse {
    public int errCode;
    public String code;
    public String state;
}
