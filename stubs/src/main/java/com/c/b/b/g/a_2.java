/*
 * Stand-in for WeChat's open SDK: the pay request (c appid, d partnerid, e prepayid,
 * f noncestr, g timestamp, h package, i sign).
 */
package com.c.b.b.g;

import com.wechat.sdk.open.model.BaseRequest;

public class a_2 extends BaseRequest {
    public String c;
    public String d;
    public String e;
    public String f;
    public String g;
    public String h;
    public String i;
}
