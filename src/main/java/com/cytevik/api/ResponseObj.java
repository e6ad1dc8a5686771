/*
 * One server answer: code, message, parsed JSON and raw body text.
 */
package com.cytevik.api;

import org.json.JSONObject;

public class ResponseObj {
    public int errorCode;
    public String errorMsg;
    public JSONObject json;
    public String raw;
}
