/*
 * Checks MainActivity's WeChat support, login and refused-login paths under Robolectric, with
 * WXAPIFactory giving a WXAPIStandIn and StubServer answering the HTTPS calls. Each test builds
 * its own activity through start, which keeps the controller so that the test can pause and resume
 * that activity around a delivered WeChat code.
 */
package com.cytevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class WechatTest extends AppTestBase {
    /**
     * Set by start and used later in the same test to pause and resume the activity around
     * deliverWeChatCode.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        // setup() takes the activity through create, start and resume, so the WebView can be
        // looked up as soon as start returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private ShadowWebView web(MainActivity main) {
        return shadowOf((WebView) main.findViewById(R.id.webView));
    }

    @Test
    public void supportDependsOnWeChatInstalled() {
        MainActivity main = start();
        assertEquals("alipay", main.pay_type_support());
        assertFalse(main.wechat_login_support());
        installWeChat();
        // The same activity answers differently after installWeChat, so support is read on each
        // call and not fixed when the activity is created.
        assertEquals("alipay_wxpay", main.pay_type_support());
        assertTrue(main.wechat_login_support());
    }

    @Test
    public void wechatLoginSavesUserAndLoadsPendingUrl() {
        MainActivity main = start();
        main.wechat_login("http://m.travelapp.example/index.php?m=wx&c=order");
        // Runs the main looper's pending tasks, so a toast shown from a posted task exists before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());

        installWeChat();
        main.wechat_login("http://m.travelapp.example/index.php?m=wx&c=order");
        shadowOf(Looper.getMainLooper()).idle();
        // WXAPIStandIn.sendReq records nothing while WeChat's package is missing, so index 0 can
        // only be the second attempt's request.
        SendAuth.Req request = (SendAuth.Req) sentRequests().get(0);
        assertEquals("bm_wx_login", request.state);
        controller.pause();
        deliverWeChatCode("wx-code-2");
        controller.resume();
        // The pending URL given to wechat_login is expected to load only once the login calls
        // checked below have finished, so this waits for it rather than checking at once.
        waitFor(() -> web(main).getLastLoadedUrl().endsWith("c=order"));
        // StubServer names a WeChat user 微信用户 plus four characters of the openid, and that name
        // reaches NAME through weixin_login.
        assertTrue(prefs().getString("NAME", "").startsWith("微信用户"));
        assertTrue(app.getIdentifier().length() > 0);
        // Exactly three calls, in this order: the code buys a token, the token buys the userinfo,
        // then the travel API login stores the user.
        assertEquals(java.util.Arrays.asList("/sns/oauth2/access_token", "/sns/userinfo", "c=index&a=weixin_login"),
                stubs.server.StubServer.calls);
    }

    @Test
    public void refusedCodeSavesNothing() {
        installWeChat();
        MainActivity main = start();
        main.wechat_login();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause();
        // An empty code makes StubServer answer access_token with errcode 40029 and errmsg invalid
        // code, which is the toast text asserted below; the identifier is expected to stay empty.
        deliverWeChatCode("");
        controller.resume();
        waitForCall("/sns/oauth2/access_token");
        assertEquals("invalid code", ShadowToast.getTextOfLatestToast());
        assertEquals("", app.getIdentifier());
    }
}
