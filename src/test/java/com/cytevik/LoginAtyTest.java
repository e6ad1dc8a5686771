/*
 * Drives LoginAty through Robolectric: the SMS path with its resend countdown, the refusals made
 * before or by the server, and WeChat login where the code arrives while the screen is paused.
 * Success is read from the result code 1, the saved preferences and the auth cookie.
 */
package com.cytevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

public class LoginAtyTest extends AppTestBase {

    private ActivityController<LoginAty> controller;

    private LoginAty start() {
        // setup() runs create, start, resume and visible, so the views exist.
        controller = Robolectric.buildActivity(LoginAty.class).setup();
        return controller.get();
    }

    @Test
    public void smsLoginSavesUserAndFinishes() {
        LoginAty login = start();
        EditText phone = login.findViewById(R.id.editTextPhone);
        Button getCode = login.findViewById(R.id.btnGetCode);
        assertNotNull(login.findViewById(R.id.btnWechat));
        phone.setText("13900000001");
        getCode.performClick();
        waitForCall("c=index&a=code");
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        // After a send the button counts down; 61 seconds of looper time bring back its label, so
        // the countdown is shorter than that.
        assertTrue(getCode.getText().toString().endsWith("s后重新发送"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("发送验证码!", getCode.getText().toString());

        ((EditText) login.findViewById(R.id.editTextCode)).setText(StubServer.codeFor("13900000001"));
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(login::isFinishing);
        assertEquals(1, shadowOf(login).getResultCode());
        assertEquals("13900000001", prefs().getString("PHONE", ""));
        assertTrue(prefs().getString("IDENTIFIER", "").length() > 0);
        // The cookie for cookieDomain carries auth=identifier:token of the saved user.
        String cookie = CookieManager.getInstance().getCookie(BMApplication.cookieDomain);
        assertTrue(cookie, cookie.contains("auth=" + app.getIdentifier() + ":" + app.getToken()));
    }

    @Test
    public void smsLoginRefusals() {
        LoginAty login = start();
        // With no phone entered the click is refused locally, as is login without a code, and no
        // request reaches StubServer.
        login.findViewById(R.id.btnGetCode).performClick();
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.editTextPhone)).setText("13900000002");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        assertTrue(StubServer.calls.isEmpty());

        ((EditText) login.findViewById(R.id.editTextCode)).setText("000000x");
        login.findViewById(R.id.btnLogin).performClick();
        waitForCall("c=index&a=codelogin");
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertEquals("", app.getIdentifier());
    }

    @Test
    public void wechatButtonLogsIn() {
        LoginAty login = start();
        login.findViewById(R.id.btnWechat).performClick();
        // Before the package is registered the button only shows a toast.
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());

        installWeChat();
        login.findViewById(R.id.btnWechat).performClick();
        assertEquals("snsapi_userinfo", ((SendAuth.Req) sentRequests().get(0)).scope);
        // The code is delivered while paused, as WeChat would; resuming lets LoginAty pick it up
        // from the application and finish the login.
        controller.pause();
        deliverWeChatCode("wx-code-1");
        controller.resume();
        waitFor(login::isFinishing);
        assertEquals(1, shadowOf(login).getResultCode());
        assertTrue(prefs().getString("NAME", "").startsWith("微信用户"));
    }
}
