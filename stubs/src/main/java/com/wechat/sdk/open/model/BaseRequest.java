/*
 * Stand-in for WeChat's open SDK: what WxApi.sendRequest takes.
 */
package com.wechat.sdk.open.model;

public abstract class BaseRequest {
}
