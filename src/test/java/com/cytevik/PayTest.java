/*
 * Tests MainActivity's payment methods order_alipay and order_wxpay against StubServer and the
 * PayTask class, whose static result status a test can set. A reported success is confirmed by a
 * server query before the success toast and URL load; each outcome is read from the latest toast
 * and the WebView's last loaded URL.
 */
package com.cytevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

public class PayTest extends AppTestBase {
    /**
     * The page MainActivity loads once payment is confirmed.
     */
    static final String SUCCESS = "http://m.travelapp.example/index.php?m=wx&c=paid";

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        return main;
    }

    private String lastUrl() {
        return shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    private String alipay(String orderNo, String status) {
        PayTask.setResultStatus(status);
        // Resetting toasts lets the wait below see only this payment's toast.
        ShadowToast.reset();
        main.order_alipay(orderNo, "9.90", "门票", SUCCESS);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @After
    public void unpaid() {
        // The status is static and shared, so each test leaves it at 6001.
        PayTask.setResultStatus("6001");
    }

    @Test
    public void alipayPaidOrderLoadsSuccessUrl() {
        start();
        // Marking A1 paid first lets the wxpayquery confirmation after status 9000 succeed.
        StubServer.notifyPaid("A1");
        assertEquals("支付成功", alipay("A1", "9000"));
        assertEquals(SUCCESS, lastUrl());
        // The order string passed to PayTask carries the order number as out_trade_no.
        assertTrue(PayTask.lastOrderString.contains("out_trade_no=A1"));
        assertTrue(StubServer.calls.contains("c=order&a=wxpayquery"));
    }

    @Test
    public void alipayOtherResults() {
        start();
        // Status 9000 without a server-side payment reads as unpaid; 8000 reports pending and 6001
        // failure; an error from alipayjsapi shows its errorMsg.
        assertEquals("订单未支付", alipay("A2", "9000"));
        assertEquals("支付结果确认中", alipay("A3", "8000"));
        assertEquals("支付失败", alipay("A4", "6001"));
        StubServer.answerNext("alipayjsapi", "{\"errorCode\":300,\"errorMsg\":\"订单已关闭\"}");
        assertEquals("订单已关闭", alipay("A5", "9000"));
    }

    @Test
    public void wechatPayConfirmedOnResume() {
        start();
        // Without WeChat registered the call stops at a toast.
        main.order_wxpay("W1", "20.00", SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());

        installWeChat();
        main.order_wxpay("W1", "20.00", SUCCESS);
        waitFor(() -> !sentRequests().isEmpty());
        // The request built from the server's answer has packageValue Sign=WXPay and a prepay id
        // starting with wx, while the server-side order id starts with wxpay_order_W1_.
        PayReq payReq = (PayReq) sentRequests().get(0);
        assertEquals("Sign=WXPay", payReq.packageValue);
        assertTrue(payReq.prepayId.startsWith("wx"));
        assertTrue(StubServer.lastOrderId.startsWith("wxpay_order_W1_"));
        // Payment is marked while paused; resuming runs the query that loads SUCCESS.
        controller.pause();
        StubServer.notifyPaid(StubServer.lastOrderId);
        controller.resume();
        waitFor(() -> SUCCESS.equals(lastUrl()));
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wechatPayUnpaidAndOverpaid() {
        installWeChat();
        start();
        main.order_wxpay("W2", "20.00", SUCCESS);
        waitFor(() -> !sentRequests().isEmpty());
        // Resuming with nothing paid still queries, and the answer is shown as unpaid.
        controller.pause().resume();
        waitForCall("c=order&a=wxpayquery");
        assertEquals("订单未支付", ShadowToast.getTextOfLatestToast());

        // Code 333 gets its own toast instead of the server's errorMsg.
        StubServer.answerNext("wxpayjsapi", "{\"errorCode\":333,\"errorMsg\":\"overpaid\"}");
        main.order_wxpay("W3", "20.00", SUCCESS);
        waitForCall("c=order&a=wxpayjsapi");
        assertEquals("您多付了", ShadowToast.getTextOfLatestToast());
    }
}
