/*
 * Turns a raw server body into a ResponseObj and hands it to handleResponse, which does nothing
 * here and is overridden by callers to receive the answer.
 */
package com.cytevik.api;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultCallback {

    public void handleResponse(ResponseObj resultObj) {
    }

    public void handleRawResponse(Object o) {// 服务器返回的JSON: {"errorCode":0,"errorMsg":"","data":{...}}
        ResponseObj respObj = new ResponseObj();
        respObj.raw = String.valueOf(o);
        try {
            respObj.json = new JSONObject(respObj.raw);
            // A body that is JSON but lacks errorCode also gets -1; a body that is not JSON still
            // keeps its text in raw.
            respObj.errorCode = respObj.json.optInt("errorCode", -1);
            respObj.errorMsg = respObj.json.optString("errorMsg");
        } catch (JSONException e) {
            respObj.errorCode = -1;
            respObj.errorMsg = "出错啦,请稍后再试";
        }
        handleResponse(respObj);
    }
}
