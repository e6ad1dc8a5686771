/*
 * Hosts the app's web front end in a WebView and connects it to native login, payment, page
 * analytics and update checks. onCreate shows a fading launch image, picks the home URL and calls
 * setupWebView, which installs the clients and exposes this activity to page scripts under the
 * name bmtrip. Methods marked @JavascriptInterface are called on the WebView's bridge thread, so
 * those that touch the UI post their work to mainHandler. WeChat payment and login leave the app,
 * and their outcome is picked up in onResume through the payPending and wechatLoginPending flags.
 * Alipay runs on a worker thread and reports back through payHandler.
 */
package com.cytevik;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.baidu.mobstat.StatService;
import com.cytevik.api.DefaultCallback;
import com.cytevik.api.ResponseObj;
import com.cytevik.api.WXUserInfo;
import com.cytevik.update.UpdateManager;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Title of the page last reported to StatService as started; empty means no page has been
     * started yet, so trackPage skips the matching page-end call.
     */
    private String currentPageName = "";

    /**
     * Created while the activity is constructed on the main thread, so posting to it moves work
     * from the JavaScript bridge thread onto the UI thread.
     */
    private Handler mainHandler = new Handler();
    /**
     * True only after a WeChat pay request was handed to WeChat and before the user returns;
     * onResume consumes it to confirm the order, and onActivityResult clears it.
     */
    private Boolean payPending = false;
    /**
     * Page loaded after confirmOrder reports success; set by whichever JavaScript payment call ran
     * last.
     */
    private String successUrl;
    /**
     * Chosen in onCreate from BMApplication.isDebug; its scheme also decides whether same-site
     * http links are upgraded to https.
     */
    private String homeUrl;
    /**
     * Starts as homeUrl and is replaced by wechat_login(url); loginWithWechatUser opens it when it
     * is non-empty.
     */
    private String pendingUrl;//保存 wechat_login 传的缓存url
    /**
     * Created once in setupWebView and shared by every flow, so a callback from one flow may
     * dismiss a dialog shown by another.
     */
    private ProgressDialog loadingDialog;
    /**
     * Set from the result of sending the WeChat auth request; onResume reads it to pick up the
     * code the app object received.
     */
    private boolean wechatLoginPending = false;
    private WebView webView;
    /**
     * Server order id from the latest payment request; passed to confirmOrder and reset to null
     * once a result is handled.
     */
    private String pendingOrderId;
    private BMApplication app;
    /**
     * Guards checkUpdate so only one version request runs at a time; only an error response clears
     * it.
     */
    private boolean updateChecking = false;
    /**
     * Set by onPageFinished; if it is still false when the launch fade ends, the loading dialog is
     * shown.
     */
    private boolean pageLoaded = false;

    private UpdateManager updateDialog;
    private ImageView launchImage;
    private final int loadingTimeout = 2000;
    /**
     * Milliseconds the launch image takes to fade out; also the delay before the image is removed.
     */
    private final int fadeDuration = 800;
    private int screenWidth;

    /**
     * Marks a web URL as opened from the app by adding from_android=1, joining with & when a query
     * already exists. Example: page?m=wx becomes page?m=wx&from_android=1, and page becomes
     * page?from_android=1. Null, non-http URLs and URLs already holding the marker come back
     * unchanged, so calling it twice adds nothing.
     */
    public static String appendFromAndroid(String url) {
        if (url != null && url.startsWith("http") && !url.contains("from_android=1")) {
            if (url.contains("?")) {
                return url + "&from_android=1";
            } else {
                return url + "?from_android=1";
            }
        }
        return url;
    }



    /**
     * Sends the WeChat profile to the server through the app object; on errorCode 0 it stores the
     * returned data object as the logged-in user, then opens pendingUrl, falling back to homeUrl
     * when that is null or empty. The loading dialog left open by fetchUserInfo is dismissed first
     * in every outcome.
     */
    private void loginWithWechatUser(WXUserInfo userInfo) {
        app.loginWithWeixin(userInfo.getUnionId(), userInfo.getOpenid(), userInfo.getHeadImgUrl(), userInfo.getNickname(), userInfo.getSex(), new DefaultCallback() {
            @Override
            public void handleResponse(ResponseObj response) {
                loadingDialog.dismiss();
                if (response.errorCode == 0) {
                    Toast.makeText(MainActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                    try {
                        // A response without a data object throws JSONException and ends in the
                        // error toast, with nothing saved and no navigation.
                        JSONObject data = response.json.getJSONObject("data");
                        app.saveUserInfo(data);

                        if (pendingUrl != null && pendingUrl.length() > 0) {
                            //登录前尝试访问其他页面,加载缓存的页面
                            webView.loadUrl(pendingUrl);
                        } else {
                            webView.loadUrl(homeUrl);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(MainActivity.this, "出错了", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(MainActivity.this, response.errorMsg, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Asks the server for a signed WeChat prepay order and hands it to the WeChat app. The caller
     * has already shown the loading dialog, which is why the not-installed path dismisses it.
     */
    private void startWechatPay(String orderId, String amount) {
        if (!app.wxApi.isWXAppInstalled()) {
            loadingDialog.dismiss();
            Toast.makeText(MainActivity.this, "未安装微信", Toast.LENGTH_SHORT).show();
            return;
        }

        // Makes the order id unique per attempt by appending the current time in milliseconds;
        // order 42 at time 123456 becomes wxpay_order_42_123456.
        orderId = "wxpay_order_" + orderId + "_" + Long.toString((new Date()).getTime());
        loadingDialog.show();
        app.payWithWeixin(orderId, amount, new DefaultCallback() {
            @Override
            public void handleResponse(ResponseObj response) {
                if (response.errorCode == 0) {
                    try {
                        JSONObject data = response.json.getJSONObject("data");
                        String appid = data.getString("appid");
                        String noncestr = data.getString("noncestr");
                        String pf = data.getString("package");
                        String partnerid = data.getString("partnerid");
                        String prepayid = data.getString("prepayid");
                        String timestamp = data.getString("timestamp");
                        String sign = data.getString("sign");
                        // The server's own order id, not the one built above, is what confirmOrder
                        // later queries.
                        String orderIdFromServer = data.getString("order_id");

                        MainActivity.this.pendingOrderId = orderIdFromServer;
                        PayReq payReq = new PayReq();

                        payReq.appId = appid;
                        payReq.partnerId = partnerid;
                        payReq.prepayId = prepayid;
                        payReq.packageValue = pf;
                        payReq.nonceStr = noncestr;
                        payReq.timeStamp = timestamp;
                        payReq.sign = sign;

                        // sendReq reports whether the request reached WeChat; only true arms the
                        // check in onResume, so a false result leaves no confirmation pending.
                        payPending = app.wxApi.sendReq(payReq);

                        System.out.println("启动微信支付:" + String.valueOf(payPending));

                        loadingDialog.dismiss();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        Toast.makeText(MainActivity.this, "出错了,请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                } else if (response.errorCode == 333) {
                    loadingDialog.dismiss();
                    Toast.makeText(MainActivity.this, "您多付了", Toast.LENGTH_SHORT).show();
                } else {
                    loadingDialog.dismiss();
                    Toast.makeText(MainActivity.this, response.errorMsg, Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Fetches a signed order string from the server for the transfer, remembers the server order
     * id and starts the Alipay SDK with it; the payment result arrives later through payHandler.
     */
    private void startAlipayPay(String transferId, String amount, String subject) {
        loadingDialog.show();
        app.payWithAlipay(transferId, amount, subject, new DefaultCallback() {
            @Override
            public void handleResponse(ResponseObj response) {
                if (response.errorCode == 0) {
                    try {
                        JSONObject data = response.json.getJSONObject("data");
                        String orderString = data.getString("orderString");
                        String orderIdFromServer = data.getString("order_id");
                        MainActivity.this.pendingOrderId = orderIdFromServer;
                        // Returns at once because payWithAlipay only starts a thread, so the
                        // dialog is dismissed while the payment screen is still open.
                        payWithAlipay(orderString);
                        loadingDialog.dismiss();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        Toast.makeText(MainActivity.this, "出错啦,请稍后再试", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    loadingDialog.dismiss();
                    Toast.makeText(MainActivity.this, response.errorMsg, Toast.LENGTH_SHORT).show();

                }
            }
        });
    }

    /**
     * Covers the WebView with the launch image and fades it from fully opaque to transparent over
     * fadeDuration. After the same delay the image is removed from layout; if the first page has
     * not finished loading, the loading dialog takes over and is hidden after ten seconds at most.
     */
    private void showLaunchScreen() {
        Bitmap bgBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_launch_bg);
        launchImage.setImageBitmap(bgBitmap);
        Animation mAnimation = new AlphaAnimation(1, 0);
        mAnimation.setDuration(fadeDuration);
        launchImage.startAnimation(mAnimation);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                launchImage.setVisibility(View.GONE);
                if (!pageLoaded) {
                    loadingDialog.show();
                    dismissLoadingLater();
                }
            }
        }, fadeDuration);
    }

    /**
     * Reports page views to StatService keyed by page title: a new title ends the previous page,
     * if any, and starts the new one, while a repeated title does nothing. Example: titles A, A, B
     * give start A, then end A and start B.
     */
    private void trackPage(String title) {
        boolean diff = !title.equals(currentPageName); //判断是否不同的页面
        if (diff) {
            if (currentPageName.length() > 0) {
                StatService.onPageEnd(this, currentPageName);
                Log.d("BAIDU_STAT", "page_end" + currentPageName);
            }
            currentPageName = title;
            StatService.onPageStart(this, currentPageName);
            Log.d("BAIDU_STAT", "page_start" + currentPageName);
        }
    }

    /**
     * 延迟消除自己
     */
    private void dismissLoadingLater() {
        // Hides the dialog ten seconds after the call if it is still visible; hide keeps the
        // dialog object so later show calls reuse it.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog.isShowing()) {
                    loadingDialog.hide();
                }
            }
        }, 10000);
    }

    /**
     * PayTask.pay blocks until the user finishes in the Alipay screen, so it runs on a new thread,
     * and the raw result string is sent to payHandler as message 1 so the outcome is handled on
     * the main thread.
     */
    private void payWithAlipay(final String orderString) {

        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(MainActivity.this);
                String result = alipay.pay(orderString, true);
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                payHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Created on the main thread with the activity, so its messages run there; every branch clears
     * pendingOrderId, so one order id is confirmed at most once.
     */
    private Handler payHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    Log.d("888", "msg:" + msg.what + "msg/obj:" + msg.obj);
                    // PayResult parses the raw result string; only its resultStatus decides the
                    // branch below.
                    PayResult payResult = new PayResult((String) msg.obj);

                    // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                    payResult.getResult();

                    String resultStatus = payResult.getResultStatus();
                    // Only this status queries the server and can load successUrl; the others only
                    // show a toast.
                    if (resultStatus.equals("9000")) {
                        confirmOrder(pendingOrderId);
                        pendingOrderId = null;
                    } else {
                        // 判断resultStatus 为非“9000”则代表可能支付失败
                        // “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                        if (resultStatus.equals("8000")) {
                            Toast.makeText(MainActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

                        } else {
                            // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                            Toast.makeText(MainActivity.this, "支付失败", Toast.LENGTH_SHORT).show();

                        }
                    }

                    pendingOrderId = null;
                    break;
                }
                case 2: {
                    Toast.makeText(MainActivity.this, "检查结果为：" + msg.obj,
                            Toast.LENGTH_SHORT).show();
                    pendingOrderId = null;
                    break;
                }
                default:
                    pendingOrderId = null;
                    break;
            }
        }

    };

    /**
     * Configures the WebView with JavaScript and DOM storage, registers this activity as the
     * bmtrip script object, installs the chrome and view clients and loads homeUrl, so homeUrl
     * must be set before it runs.
     */
    private void setupWebView() {
        // Created here, before the delayed task in showLaunchScreen can run, since onCreate calls
        // this method before returning.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(MainActivity.this);
            loadingDialog.setCancelable(true);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setMessage("正在加载...");
        }
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true); //设置为true来启用Javascript
        webView.getSettings().setDefaultTextEncodingName("utf-8");//设置webivew的缺省编码。当HTML中未指定编码时有用。
        webView.getSettings().supportMultipleWindows(); //查询是否支持多窗口
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);//滚动条风格
        webView.getSettings().setDomStorageEnabled(true);
        // Every @JavascriptInterface method of this activity becomes callable from page scripts as
        // bmtrip.name(...).
        webView.addJavascriptInterface(MainActivity.this, "bmtrip");

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {

                Log.d("2333", "progress====" + String.valueOf(progress) + "\n");
                // Full progress closes the loading dialog and triggers the version check; the
                // updateChecking flag stops later page loads from sending more requests.
                if (progress == 100) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }

                    checkUpdate();
                }
                super.onProgressChanged(view, progress);
            }

            /**
             * 获取网页本身的TITLE
             */
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Log.d("ANDROID_LAB", "TITLE=" + title);
                // Empty titles are skipped so they never end the page being tracked.
                if(title.length() > 0){
                    trackPage(title);
                }

            }
        });

        WebViewClient webViewClient = new WebViewClient() {

            // Marks the first load done for showLaunchScreen and, for pages on the app's cookie
            // domain, stores that domain's cookie string in BMApplication.cachedUser.
            @Override
            public void onPageFinished(WebView view, String url) {
                //第一次加载并未自己关闭
                pageLoaded = true;
                // 目标url, url 为用户点击连接后的url
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                if (BMApplication.cookieDomain.equals(host)) {
                    CookieManager cookieManager = CookieManager
                            .getInstance();
                    String cookieStr = cookieManager.getCookie(host);
                    BMApplication.cachedUser = cookieStr;
                    Log.d("007", "Cookie_Url:" + url);
                }
                Log.d("2333", "onPageFinished:" + url);

                super.onPageFinished(view, url);
            }


            // Handles every navigation itself and always returns true, so the WebView never loads
            // a URL on its own: tel: links open the dialer, other hosts go to the system, and
            // same-site links are reloaded here after the scheme and marker rewrite.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url.startsWith("tel:")) {
                    Log.d("233", "电话....");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else if (!BMApplication.cookieDomain.equals(Uri.parse(url).getHost())) {
                    // 站外网页和 mailto:、sms:、其他应用的链接交给系统打开, 不在有 bmtrip 接口的 WebView 里加载
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (url.startsWith("http:") && homeUrl.startsWith("https:")) {
                        url = "https:" + url.substring(5);
                    }
                    url = MainActivity.appendFromAndroid(url);
                    Log.d("5566", url);
                    view.loadUrl(url);
                }

                return true;
            }

        };
        webView.setWebViewClient(webViewClient);

        webView.loadUrl(this.homeUrl);
    }

    /**
     * Asks the server whether the order was paid and, on errorCode 0, loads successUrl and shows
     * the success toast; a null id only logs and leaves the page as it is. Both payment paths use
     * this same query.
     */
    private void confirmOrder(String orderId) {
        if (orderId == null) {
            System.out.println("out_trade_no为空");
        } else {
            loadingDialog.show();
            app.queryWxPayOrder(orderId, new DefaultCallback() {
                @Override
                public void handleResponse(ResponseObj response) {
                    loadingDialog.hide();
                    if (response.errorCode == 0) {
                        System.out.println("支付成功");
                        webView.loadUrl(successUrl);
                        Toast.makeText(MainActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MainActivity.this, response.errorMsg, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

    }

    /**
     * Sends a WeChat authorization request for the user-info scope; the user leaves for the WeChat
     * app, and the resulting code is read from the app object in onResume. The dialog shown by the
     * caller stays up only if the request was sent.
     */
    private void startWechatLogin() {
        //check wechat support
        if (!app.wxApi.isWXAppInstalled()) {
            Log.d("233", "未安装微信");
            Toast.makeText(MainActivity.this, "未安装微信", Toast.LENGTH_SHORT).show();
            return;
        }


        SendAuth.Req req = new SendAuth.Req();

        req.scope = "snsapi_userinfo";
        req.state = "bm_wx_login";
        Boolean launch = app.wxApi.sendReq(req);
        wechatLoginPending = launch;

        if (launch) {
            loadingDialog.show();
        } else {
            loadingDialog.dismiss();
            Toast.makeText(MainActivity.this, "出错了", Toast.LENGTH_SHORT).show();
        }
        Log.d("233", "启动微信结果:" + launch);

    }


    /**
     * Exchanges the authorization code held in app.wechatCode for the WeChat profile; a valid
     * profile moves on to loginWithWechatUser, which then owns the dialog, and every other outcome
     * dismisses it here.
     */
    private void fetchUserInfo(String code) {
        loadingDialog.show();
        app.exchangeWeixinCode(app.wechatCode, new DefaultCallback() {
            @Override
            public void handleResponse(ResponseObj response) {

                if (response.errorCode == 0) {
                    WXUserInfo userInfo = new WXUserInfo(response.json);
                    if (userInfo.isValid()) {
                        loginWithWechatUser(userInfo);
                    } else {
                        loadingDialog.dismiss();
                        Toast.makeText(MainActivity.this, "数据异常", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    loadingDialog.dismiss();

                    Toast.makeText(MainActivity.this, response.errorMsg, Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Fetches the latest version for this build and opens UpdateManager's prompt when the server
     * offers a newer one, as judged by app.isUpdateAvailable. Only an error response clears
     * updateChecking, so after any successful reply the check is not repeated for the life of this
     * activity.
     */
    public void checkUpdate() {
        if (updateChecking) {
            return;
        }

        updateChecking = true;

        app.fetchAndroidVersion(app.versionName, new DefaultCallback() {
            @Override
            public void handleResponse(ResponseObj response) {

                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                if (response.errorCode == 0) {
                    try {
                        JSONObject data = response.json.getJSONObject("data");
                        String url = data.getString("url");
                        String version = data.getString("version");
                        // Example: version 2.1 with a URL ending in app.apk passes; version 21, or
                        // a URL not ending in .apk, is ignored without a message.
                        boolean versionFormatOk = version.contains(".") && url.endsWith(".apk");
                        Log.d("333", url + String.valueOf(versionFormatOk));
                        if (versionFormatOk && app.isUpdateAvailable(version)) {

                            if (url.length() > 0) {
                                updateDialog = new UpdateManager(
                                        MainActivity.this);
                                //设置升级提示文字
                                updateDialog.showUpdate("发现新版本,快更新吧!", version, url, app);

                            }
                        }
                    } catch (Exception e) {
                        // Missing fields or a failing prompt are only logged, and updateChecking
                        // stays set.
                        e.printStackTrace();
                    }

                } else {
                    updateChecking = false;
                }
            }
        });
    }

    /**
     * 安卓调 js ,js 调安卓必须写这个
     */
    @JavascriptInterface
    public void logout() {
        // Clears the login held by the app object on the main thread and returns the WebView to
        // homeUrl.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("666", "退出登录.....");
                Toast.makeText(MainActivity.this, "退出登录", Toast.LENGTH_LONG).show();
                app.logout();
                webView.loadUrl(homeUrl);
            }
        });
    }

    @JavascriptInterface
    public void login() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Request code 1; the returned result is handled in onActivityResult.
                startActivityForResult(new Intent(MainActivity.this, LoginAty.class), 1);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Log.d("997", "key:" + keyCode);

        // Back walks the WebView history: when the previous entry's URL contains m=www it jumps
        // two entries back instead of one, and with no history the task is sent to the background
        // instead of finishing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) { //Back键的keyCode==4
            if (webView.canGoBack()) {
                final WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
                WebHistoryItem whi = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1);
                String url = whi.getUrl();
                if (url.contains("m=www")) {
                    //跳到第一个就不再跳了
                    webView.goBackOrForward(-2);
                } else {
                    webView.goBack();
                }
            } else {
                moveTaskToBack(false);
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returned activity clears payPending, and since this runs before onResume, a pending
        // WeChat payment is then not confirmed there; resultCode 1 is only logged.
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("000", "返回resultCode:" + String.format("%d", resultCode));

        if (resultCode == 1) {
            Log.d("000", "登录成功!!!!!");
        }

        payPending = false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters here: the launch image is looked up before showLaunchScreen uses it, and
        // homeUrl is chosen before setupWebView loads it.
        setContentView(R.layout.activity_main);

        launchImage = findViewById(R.id.imgLaunchBg);
        showLaunchScreen();

        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        screenWidth = metric.widthPixels;       // 屏幕宽度（像素）

        app = (BMApplication) this.getApplication();
        int currentapiVersion = Build.VERSION.SDK_INT;
        Log.d("0101", "系统版本:" + currentapiVersion);

        // Starts StatService so that the page start and end calls in trackPage are recorded.
        StatService.start(this);
        StatService.setDebugOn(false);
        StatService.setOn(this, 1);


        // The debug flag on BMApplication selects the staging or production site; both addresses
        // already carry from_android=1.
        homeUrl = BMApplication.isDebug ? "http://staging.travelapp.example:8080/index.php?m=wx" +
                "&from_android=1" :
                "https://m.travelapp.example/index.php?m=wx&from_android=1";

        // Starting from homeUrl means a login with no requested page lands on the home page.
        pendingUrl = homeUrl;
        setupWebView();
    }


    //为js 提供的接口, 微信支付(微信)
    @JavascriptInterface
    public void order_wxpay(final String transferId, final String amount, final String suc) {
        // Stores the success page, shows the dialog and starts startWechatPay with the page's
        // transfer id and amount, passed through as strings, all on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loadingDialog.show();
                successUrl = suc;
                Log.d("96", "微信支付:" + transferId + "金额:" + amount + "suc:" + suc);
                startWechatPay(transferId, amount);
            }
        });
    }


    @JavascriptInterface
    public void order_alipay(final String orderNo, final String amount, final String subject, final String suc) {
        // Same as order_wxpay, but the subject goes to the server as well and the Alipay flow
        // takes over.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loadingDialog.show();
                successUrl = suc;
                Log.d("96", "支付宝支付:" + orderNo + "金额:" + amount + "subject" + subject + "suc_url" + suc);
                startAlipayPay(orderNo, amount, subject);
            }
        });
    }

    /**
     * 根据微信是否安装返回支持的支付方式
     */
    @JavascriptInterface
    public String pay_type_support() {
        // Reads no UI state, so it runs directly on the bridge thread and its value goes straight
        // back to the calling script.
        boolean supportWechat = app.wxApi.isWXAppInstalled();
        return supportWechat ? "alipay_wxpay" : "alipay";
    }

    /**
     *  微信登录客户端是否安装
     */
    @JavascriptInterface
    public boolean wechat_login_support() {
        return app.wxApi.isWXAppInstalled();
    }

    /**
     * 没有 url 参数的微信登录
     */
    @JavascriptInterface
    public void wechat_login() {
        // Leaves pendingUrl unchanged, so after login the page opened is whatever the last
        // wechat_login(url) stored, or homeUrl.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loadingDialog.show();
                startWechatLogin();
            }
        });
    }

    @JavascriptInterface
    public void wechat_login(final String url) {
        // The requested page is kept so loginWithWechatUser can open it after the server login
        // succeeds; an empty string falls back to homeUrl.
        Log.d("888", "调用微信登录:" + url);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("888", "调用微信登录:" + url);
                loadingDialog.show();
                pendingUrl = url;//缓存登录成功后 要自动进入的页面
                startWechatLogin();
            }
        });
    }

    @JavascriptInterface
    public void postAction(final String param1, final String param2) {
        // Shows both script arguments in a long toast, joined with a dash.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, "js传参:" + param1 + "-" + param2, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onResume() {
        // Picks up results of flows that left the app for WeChat; payment takes precedence when
        // both flags are set. A pending payment is confirmed only when app.wxRegistered is true,
        // and the order id is dropped either way so it is never confirmed twice.
        super.onResume();
        System.out.println("onResume......" + payPending + app.wxRegistered);

        if (payPending) {
            payPending = false;
            if (app.wxRegistered) {
                confirmOrder(pendingOrderId);
                pendingOrderId = null;
            } else {
                System.out.println("支付失败....");
                pendingOrderId = null;
            }

        } else if (wechatLoginPending) {
            loadingDialog.dismiss();
            wechatLoginPending = false;
            // The code is exchanged and then cleared on the app object so a later resume does not
            // reuse it.
            if (app.wechatCode != null) {
                fetchUserInfo(app.wechatCode);
                app.wechatCode = null;
            }

        }

    }
}
