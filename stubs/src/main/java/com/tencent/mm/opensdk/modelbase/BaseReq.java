/*
 * Stand-in for WeChat's open SDK: what IWXAPI.sendReq takes.
 */
package com.tencent.mm.opensdk.modelbase;

/**
 * Empty here; WeChat's BaseReq has transaction and getType.
 */
public abstract class BaseReq {
}
