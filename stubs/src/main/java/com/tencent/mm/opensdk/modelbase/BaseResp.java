/*
 * Stand-in for WeChat's open SDK: WeChat's answer to a request; errCode 0 is success.
 */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {
    /**
     * WeChat's BaseResp also has errStr and transaction; only errCode here.
     */
    public int errCode;
}
