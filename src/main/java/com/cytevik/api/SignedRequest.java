/*
 * Volley request that posts its params as a URL-encoded form ending in an MD5 sign field, or sends
 * a bodiless GET when params is null. Successful bodies go as UTF-8 text to the callback's
 * handleRawResponse for JSON parsing; network failures skip parsing and reach handleResponse with
 * code -1.
 */
package com.cytevik.api;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class SignedRequest extends Request<String> {
    private final Map params;
    private final String[] signKeys;
    private final DefaultCallback callback;

    public SignedRequest(String url, Map params, String[] signKeys, DefaultCallback callback) {
        // The error listener is null because deliverError is overridden below.
        super(params == null ? Method.GET : Method.POST, url, null);
        this.params = params;
        // A null signKeys becomes an empty array, so sign then concatenates nothing.
        this.signKeys = signKeys == null ? new String[0] : signKeys;
        this.callback = callback;
    }

    // 签名: 按 signKeys 的顺序拼接参数值后取 MD5, 缺少的参数跳过
    private static String sign(Map params, String[] signKeys) {
        StringBuilder values = new StringBuilder();
        for (String key : signKeys) {
            Object value = params.get(key);
            if (value != null) {
                values.append(value);
            }
        }
        try {
            // Example: keys ["order_id","price"] with order_id absent and price "1.00" hash just
            // the UTF-8 bytes of "1.00".
            byte[] digest = MessageDigest.getInstance("MD5").digest(values.toString().getBytes("UTF-8"));
            // Signum 1 reads the digest as unsigned, and %032x zero-pads, so leading zero bytes
            // still give 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public byte[] getBody() {
        if (params == null) {
            return null;
        }
        try {
            StringBuilder form = new StringBuilder();
            // Pairs follow the map's iteration order, each ending in '&', so sign comes last with
            // no trailing separator; being hex, it needs no encoding.
            for (Object key : params.keySet()) {
                form.append(URLEncoder.encode(key.toString(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8")).append('&');
            }
            form.append("sign=").append(sign(params, signKeys));
            return form.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decoded as UTF-8 whatever charset the response headers name.
            return Response.success(new String(response.data, "UTF-8"), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new VolleyError(e));
        }
    }

    @Override
    protected void deliverResponse(String body) {
        if (callback != null) {
            callback.handleRawResponse(body);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        // json and raw stay null here; errorMsg carries the Volley message.
        ResponseObj respObj = new ResponseObj();
        respObj.errorCode = -1;
        respObj.errorMsg = "网络错误: " + error.getMessage();
        if (callback != null) {
            callback.handleResponse(respObj);
        }
    }
}
