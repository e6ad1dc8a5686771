/*
 * Holds process-wide state and makes the server calls for the app. At startup it picks the base
 * URL and cookie domain, creates the Volley queue, registers the WeChat API and tries a silent
 * login. Every app API method builds a parameter map and a sign-key list and goes through request,
 * which appends the path to baseUrl, sends a SignedRequest and screens the response: code 998
 * triggers a login with the stored identifier and a retry, and code 990 clears the stored login
 * data. saveUserInfo is the single writer of login state, kept both in the "SP" preferences and as
 * an auth cookie in the WebView CookieManager. The WeChat OAuth calls bypass request and chain the
 * code exchange into a user-info fetch.
 */
package com.cytevik;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import com.cytevik.api.DefaultCallback;
import com.cytevik.api.ResponseObj;
import com.cytevik.api.SignedRequest;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BMApplication extends Application {
    /**
     * Never assigned in this class; LoginAty reads it when it resumes and then nulls it.
     */
    public String wechatCode;
    /**
     * Holds the result of registerApp from initWxApi.
     */
    public boolean wxRegistered;
    private String wxAppId = "YOUR_WECHAT_APP_ID"; // 微信开放平台的AppId
    public IWXAPI wxApi;
    /**
     * Set to false in onCreate just before it is tested, so the production URLs are chosen.
     */
    public static boolean isDebug;
    public String versionName;
    private RequestQueue requestQueue;

    /**
     * Set in onCreate; every app API path is appended to it, so it must be set before the first
     * request.
     */
    public static String baseUrl;
    public static String cachedUser = null;
    /**
     * Used both as the URL passed to CookieManager and as the cookie's domain attribute.
     */
    public static String cookieDomain;

    private void initWxApi() {//注册微信
        wxApi = WXAPIFactory.createWXAPI(this, wxAppId, true);
        wxRegistered = wxApi.registerApp(wxAppId);
    }

    private void request(final String api, final Map params, final String[] signKeys, final DefaultCallback callback) {
        String absoluteUrl = baseUrl + api;
        final DefaultCallback wrappedCallback =  //请求参数,请求地址,登录或登录状态变化的改变
                new DefaultCallback() {
                    @Override
                    public void handleResponse(final ResponseObj resultObj) {
                        String identifier = getIdentifier();
                        // When a stored identifier exists, the app logs in again with it, saves
                        // the returned data and resends the same request with the original
                        // callback. If that login fails, the caller receives the original 998
                        // response, not the login error.
                        if (resultObj.errorCode == 998 && identifier.length() > 0) {// 用标识重新登录后重试
                            loginByIdentifier(identifier, new DefaultCallback() {
                                @Override
                                public void handleResponse(ResponseObj loginResult) {//重新请求
                                    if (loginResult.errorCode == 0) {
                                        try {
                                            JSONObject data = loginResult.json.getJSONObject("data");
                                            saveUserInfo(data);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // The retry goes through request again, so its response is
                                        // screened by a fresh wrapper.
                                        request(api, params, signKeys, callback);
                                    } else {
                                        callback.handleResponse(resultObj);
                                    }
                                }
                            });
                        } else if (resultObj.errorCode == 990) { // 清除登录信息
                            // Clears the stored identifier, token and cookies before the caller
                            // sees the response. Later 998 responses then skip the re-login
                            // because the identifier is empty.
                            saveUserInfo(null);
                            callback.handleResponse(resultObj);
                        } else {
                            callback.handleResponse(resultObj);
                        }
                    }
                };
        // Only the wrapper is handed to SignedRequest, so every app API response passes the 998
        // and 990 screening.
        SignedRequest request = new SignedRequest(absoluteUrl, params, signKeys, wrappedCallback);
        requestQueue.add(request);
    }

    public String getIdentifier() {
        // Returns an empty string when nothing is stored, which request treats as having no
        // identifier for re-login.
        SharedPreferences sharedPreferences = getSharedPreferences("SP", Context.MODE_PRIVATE);
        return sharedPreferences.getString("IDENTIFIER", "");
    }

    public String getToken() {
        SharedPreferences sharedPreferences = getSharedPreferences("SP", Context.MODE_PRIVATE);
        return sharedPreferences.getString("TOKEN", "");
    }

    /**
     * The ignored version defaults to the installed versionName. Example: ignored 1.2.9 and new
     * 1.2.10 compare 10 > 9 and return true; ignored 1.2.1 and new 1.2 return false.
     */
    public boolean isUpdateAvailable(String newVersion) {// 版本号按小数点分段逐段比较
        if (null == newVersion || newVersion.length() < 1) {
            return false;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("SP", Context.MODE_PRIVATE);
        String ingV = sharedPreferences.getString("IngoreVersion", versionName);//忽略的版本
        Log.d("999", "ingV" + ingV + " newV:" + newVersion);
        // split takes a regex, so the dot is escaped. Each segment must be an integer, or
        // Integer.valueOf throws NumberFormatException to the caller.
        String[] versions = ingV.split("\\.");//分段
        String[] newestVersion = newVersion.split("\\.");
        // n is the shorter segment count, so only the shared segments are compared.
        int n = (versions.length > newestVersion.length) ? newestVersion.length : versions.length;
        boolean newVersionLonger = newestVersion.length > versions.length;
        for (int i = 0; i < n; ++i) {
            int v1 = Integer.valueOf(newestVersion[i]), v2 = Integer.valueOf(versions[i]);
            if (v1 == v2) {
                continue;
            }
            return v1 > v2;
        }
        // When all shared segments are equal, the new version counts as newer only if it has more
        // segments. Example: ignored 1.2 and new 1.2.0 return true.
        return newVersionLonger;
    }

    /**
     * Writes the same key that isUpdateAvailable reads, so this version and any version not newer
     * than it stop counting as updates.
     */
    public void setIgnoreVersion(String ignVerion) {// 定义忽略的版本
        SharedPreferences sharedPreferences = getSharedPreferences("SP", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("IngoreVersion", ignVerion);
        editor.commit();
    }

    /**
     * Passing null clears the login: every field stays empty, cookies are removed and empty
     * strings are stored.
     */
    public void saveUserInfo(JSONObject userInfoObj) {//存储数据
        String identifier = "";
        String token = "";
        String expires = "";
        String uid = "";
        String name = "";
        String phone = "";
        String email = "";

        if (null != userInfoObj) {
            try {
                // getString throws JSONException when identifier is missing. The catch then leaves
                // every field empty, so data without an identifier is handled exactly like a
                // logout.
                identifier = userInfoObj.getString("identifier");
                // timeout only feeds the cookie's expires attribute and is not stored in
                // preferences.
                expires = userInfoObj.optString("timeout");
                token = userInfoObj.optString("token");
                uid = userInfoObj.optString("id");
                name = userInfoObj.optString("name");
                phone = userInfoObj.optString("phone");
                email = userInfoObj.optString("email");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (null == identifier)
            identifier = "";
        if (null == token)
            token = "";
        if (null == uid)
            uid = "";
        if (null == name)
            name = "";
        if (null == phone)
            phone = "";
        if (null == email)
            email = "";


        // Logged in: the cookie value joins identifier and token with a colon. Example: identifier
        // abc and token xyz give auth=abc:xyz followed by the expires and domain attributes.
        if (identifier.length() > 0) {
            String userInfo = identifier + ":" + token;
            CookieManager cookieManager = CookieManager.getInstance();

            String cookie = "auth=" + userInfo + "; expires=" + expires + "; domain=" + cookieDomain;
            Log.d("233", "设置Cookie:" + cookieDomain);
            cookieManager.setCookie(cookieDomain, cookie);
        } else {//未登录
            CookieManager cookieManager = CookieManager.getInstance();
            String cookieStr = cookieManager.getCookie(cookieDomain);
            System.out.println("cookie:" + (cookieStr != null));
            // API 21 and later use the asynchronous calls, whose callbacks only log; older
            // releases use the synchronous calls. Both paths remove all cookies, not just the auth
            // cookie.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)  {
                cookieManager.removeSessionCookies(new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object o) {
                        System.out.println("remove-- onReceiveValue...." + o);
                    }
                });
                cookieManager.removeAllCookies(new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object o) {
                        System.out.println("removeAll onReceiveValue..." + o);
                    }
                });
            }  else {
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
            }
        }


        // Preferences are written in both branches, so a logout overwrites every stored field with
        // an empty string.
        SharedPreferences sharedPreferences = getSharedPreferences("SP", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("IDENTIFIER", identifier);
        editor.putString("TOKEN", token);
        editor.putString("USERID", uid);
        editor.putString("NAME", name);
        editor.putString("PHONE", phone);
        editor.putString("EMAIL", email);
        editor.commit();
    }

    public void fetchAndroidVersion(String appType, DefaultCallback callback) {
        String path = "c=index&a=get_android_version";
        request(path, null, null, callback);
    }

    public void sendSmsCode(String phone, DefaultCallback callback) {
        Map params = new HashMap();
        params.put("phone", phone);
        params.put("type", "3");
        String path = "c=index&a=code";
        request(path, params, new String[]{"phone", "type"}, callback);
    }

    public void loginWithSmsCode(String phone, String smsCode, DefaultCallback callback) {
        Map params = new HashMap();
        params.put("phone", phone);
        params.put("code", smsCode);
        String path = "c=index&a=codelogin";
        request(path, params, new String[]{"phone", "code"}, callback);
    }

    public void payWithAlipay(String orderId, String total_fee, String subject, DefaultCallback callback) {
        Map params = new HashMap();
        params.put("type", "1");
        if (null != orderId)
            params.put("order_id", orderId);
        // %s copies total_fee unchanged and turns null into the text "null".
        params.put("amount", String.format("%s", total_fee));
        params.put("subject", subject);
        String path = "c=order&a=alipayjsapi";
        request(path, params, new String[]{"type", "order_id", "amount", "subject"}, callback);
    }

    public void payWithWeixin(String orderId, String total_fee, DefaultCallback callback) {
        Map params = new HashMap();
        params.put("order_id", orderId);
        params.put("amount", String.format("%s", total_fee));
        String path = "c=order&a=wxpayjsapi";
        request(path, params, new String[]{"order_id", "amount"}, callback);
    }

    public void queryWxPayOrder(String bmOrderId, DefaultCallback callback) {
        Map params = new HashMap();
        params.put("order_id", bmOrderId);
        String path = "c=order&a=wxpayquery";
        request(path, params, new String[]{"order_id"}, callback);
    }

    /**
     * Also called by request for 998 recovery and by onCreate. Its own response passes the same
     * screening, so a 990 here clears the stored login data.
     */
    public void loginByIdentifier(String identifier, DefaultCallback callback) {//登录
        Map params = new HashMap();
        params.put("identifier", identifier);
        String path = "c=index&a=identifierlogin";
        request(path, params, new String[]{"identifier"}, callback);
    }

    public void loginWithWeixin(String unionId, String openId, String headUrl, String nickname, int sex, DefaultCallback callback) {
        Map params = new HashMap();
        params.put("weixin_id", unionId);
        params.put("open_id", openId);
        params.put("head", headUrl);
        params.put("username", nickname);
        // sex is sent as its decimal text, for example 1 becomes "1".
        params.put("gender", String.format("%d", sex));
        String path = "c=index&a=weixin_login";
        request(path, params, new String[]{"weixin_id", "head", "username", "gender", "open_id"}, callback);
    }

    /**
     * Clears the in-memory user and then the stored identifier, token and cookies; no server call
     * is made.
     */
    public void logout() {
        cachedUser = null;
        saveUserInfo(null);
    }

    /**
     * Talks to WeChat directly rather than through request, so baseUrl, the 998 retry and the 990
     * clearing do not apply, and the body arrives in handleRawResponse.
     */
    public void exchangeWeixinCode(String code, final DefaultCallback callback) {// 用授权码换取access_token
        String getAccessToken = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" +
                "YOUR_WECHAT_APP_ID" +
                "&secret=" +
                "YOUR_WECHAT_APP_SECRET" +
                "&grant_type=" +
                "authorization_code" +
                "&code=" + code;
        SignedRequest request = new SignedRequest(getAccessToken, null, new String[0], new DefaultCallback() {
            @Override
            public void handleRawResponse(Object o) {
                Log.d("8888", "返回数据");
                ResponseObj respObj = new ResponseObj();
                try {
                    JSONObject jsonObject = new JSONObject(o.toString());
                    String openid = jsonObject.optString("openid", null);
                    String access_token = jsonObject.optString("access_token", null);
                    // A missing openid or access_token means an error body, so errcode and errmsg
                    // are copied. If either of those is also absent, getInt or getString throws
                    // and the catch reports -1.
                    if (openid == null || access_token == null) {
                        int errorCode = jsonObject.getInt("errcode");
                        String errorMsg = jsonObject.getString("errmsg");
                        respObj.errorCode = errorCode;
                        respObj.errorMsg = errorMsg;
                        respObj.json = jsonObject;
                        respObj.raw = o.toString();
                        Log.d("8888", "解析成功...");
                        if (callback != null) {
                            callback.handleResponse(respObj);
                        }
                    } else {
                        // On success the callback is not called here; fetchWeixinUserInfo passes
                        // it the user-info response instead.
                        fetchWeixinUserInfo(access_token, openid, callback);
                    }
                } catch (JSONException e) {
                    Log.d("8888", "解析出错..." + e);
                    e.printStackTrace();
                    respObj.errorCode = -1;
                    respObj.errorMsg = "出错啦,请稍后再试";
                    respObj.raw = o.toString();
                    respObj.json = null;
                    if (callback != null) {
                        callback.handleResponse(respObj);
                    }
                }
            }
        });
        requestQueue.add(request);
    }

    private void fetchWeixinUserInfo(String access_token, String openid, final DefaultCallback callback) {// 获取微信用户信息
        String userInfoByAccessToken = "https://api.weixin.qq.com/sns/userinfo?access_token=" + access_token + "&openid=" + openid;
        SignedRequest request = new SignedRequest(userInfoByAccessToken, null, new String[0], new DefaultCallback() {
            @Override
            public void handleRawResponse(Object o) {
                Log.d("8888", "返回数据:" + o.toString());
                ResponseObj respObj = new ResponseObj();
                try {
                    JSONObject jsonObject = new JSONObject(o.toString());

                    String openid = jsonObject.optString("openid", null);
                    String unionid = jsonObject.optString("unionid", null);
                    // Code 0 is reported only when both openid and unionid are present; json is
                    // then the whole user-info object.
                    if ((openid != null) && (unionid != null)) {
                        respObj.errorMsg = "请求成功";
                        respObj.errorCode = 0;
                        respObj.json = jsonObject;
                    } else {
                        int errorCode = jsonObject.getInt("errcode");
                        String errorMsg = jsonObject.getString("errmsg");
                        respObj.errorCode = errorCode;
                        respObj.errorMsg = errorMsg;
                        respObj.json = jsonObject;
                    }
                    Log.d("8888", "解析成功...");
                } catch (JSONException e) {
                    Log.d("8888", "解析出错..." + e);
                    e.printStackTrace();
                    respObj.errorCode = -1;
                    respObj.errorMsg = "出错啦,请稍后再试";
                    respObj.raw = o.toString();
                    respObj.json = null;
                }
                // Set after both branches, so raw is filled even when parsing failed.
                respObj.raw = o.toString();

                if (callback != null) {
                    callback.handleResponse(respObj);
                }
            }
        });
        requestQueue.add(request);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PackageInfo pkgInfo = null;//安装的APK的版本
        try {
            pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // versionName also serves as the default ignored version in isUpdateAvailable; it
            // falls back to 1.0 if the package lookup fails.
            versionName = pkgInfo.versionName;
        } catch (Exception e) {
            versionName = "1.0";
        }
        isDebug = false;
        if (isDebug) {//测试环境
            baseUrl = "http://staging.travelapp.example:8080/index.php?m=app&";
            cookieDomain = "staging.travelapp.example";
        } else {//线上环境
            baseUrl = "https://api.travelapp.example/index.php?m=app&";
            cookieDomain = "m.travelapp.example";
        }
        // The queue must exist before loginByIdentifier below, because request adds to it.
        requestQueue = Volley.newRequestQueue(this);// 创建请求队列
        initWxApi();
        getIdentifier();
        getToken();
        // Silent login with the stored identifier, sent even when it is empty. Success refreshes
        // the stored data. On 990 the request wrapper has already cleared the login, and this
        // clears it again.
        loginByIdentifier(getIdentifier(), new DefaultCallback() {
            @Override
            public void handleResponse(ResponseObj resultObj) {
                if (resultObj.errorCode == 0) {
                    try {
                        JSONObject data = resultObj.json.getJSONObject("data");
                        saveUserInfo(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (resultObj.errorCode == 990) {    // 清除登录信息
                    saveUserInfo(null);
                }
            }
        });
    }
}
