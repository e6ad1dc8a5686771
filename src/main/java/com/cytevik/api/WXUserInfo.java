/*
 * Reads WeChat user fields from a JSON object through opt getters, so a missing key gives "" or 0,
 * and a null object is replaced by an empty one.
 */
package com.cytevik.api;

import org.json.JSONObject;

public class WXUserInfo {
    private final JSONObject json;

    public WXUserInfo(JSONObject json) {
        this.json = json == null ? new JSONObject() : json;
    }

    public String getUnionId() {
        return json.optString("unionid");
    }

    public String getOpenid() {
        return json.optString("openid");
    }

    public String getHeadImgUrl() {
        return json.optString("headimgurl");
    }

    public String getNickname() {
        return json.optString("nickname");
    }

    public int getSex() {
        return json.optInt("sex");
    }

    public boolean isValid() {
        // A profile with an openid but no unionid, or the reverse, counts as invalid.
        return getUnionId().length() > 0 && getOpenid().length() > 0;
    }
}
