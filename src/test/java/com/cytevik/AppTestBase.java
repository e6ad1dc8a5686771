/*
 * Shared Robolectric setup for the application tests: StubServer starts once per class, and every
 * test begins only after the app's own start-up relogin has been answered and the call log
 * cleared. The static helpers poll a condition while running the main looper, since Volley hands
 * answers to that looper; the rest read preferences, log in by SMS, and play WeChat's side of
 * install checks and auth.
 */
package com.cytevik;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.cytevik.api.DefaultCallback;
import com.cytevik.api.ResponseObj;
import com.cytevik.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.openapi.WXAPIStandIn;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/** The app as Robolectric starts it, against the server stand-in, after its own start-up call. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BMApplication app;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void waitForStart() {
        app = (BMApplication) RuntimeEnvironment.getApplication();
        // Without this wait the start-up answer could land in the middle of a test and change the
        // saved user or the call log.
        waitForCall("c=index&a=identifierlogin");
        StubServer.calls.clear();
    }

    static void waitFor(BooleanSupplier done) {
        // Ten-second deadline; each pass idles the looper, checks, then sleeps 20 ms so network
        // threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits until the server answered that call and the answer reached the main looper. */
    static void waitForCall(String call) {
        waitFor(() -> StubServer.calls.contains(call));
        // The call is logged when the server sees it, before its answer crosses back, so the loop
        // keeps idling a further 500 ms to let the delivery run.
        long delivered = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > delivered);
    }

    SharedPreferences prefs() {
        // Preference file "SP", where the tests find TOKEN, IDENTIFIER, PHONE and NAME.
        return app.getSharedPreferences("SP", Context.MODE_PRIVATE);
    }

    /** Logs a user in by SMS through the app, the code read from the stand-in's SMS gateway. */
    ResponseObj loginBySms(String phone) {
        final ResponseObj[] result = new ResponseObj[1];
        // The answer to the send is ignored; waitForCall makes sure the code exists before codeFor
        // reads it.
        app.sendSmsCode(phone, new DefaultCallback());
        waitForCall("c=index&a=code");
        app.loginWithSmsCode(phone, StubServer.codeFor(phone), new DefaultCallback() {
            @Override
            public void handleResponse(ResponseObj resultObj) {
                result[0] = resultObj;
            }
        });
        waitFor(() -> result[0] != null);
        return result[0];
    }

    List<BaseReq> sentRequests() {
        return ((WXAPIStandIn) app.wxApi).sentRequests;
    }

    void installWeChat() {
        PackageInfo info = new PackageInfo();
        info.packageName = WXAPIStandIn.WECHAT_PACKAGE;
        // Registering the package is what the app's installed check sees.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** WeChat's part: it answers an auth request by starting the app's callback activity. */
    void deliverWeChatCode(String code) {
        Intent intent = new Intent(app, WXEntryActivity.class)
                .putExtra(WXAPIStandIn.EXTRA_ERR_CODE, 0).putExtra(WXAPIStandIn.EXTRA_CODE, code).putExtra(WXAPIStandIn.EXTRA_STATE, "bm_wx_login");
        // create() runs WXEntryActivity.onCreate, which passes this intent to
        // app.wxApi.handleIntent.
        Robolectric.buildActivity(WXEntryActivity.class, intent).create();
    }
}
