/*
 * Tests MainActivity as a WebView shell over StubServer: the launch image and first load, how
 * links are rewritten or sent outside, copying the site cookie to BMApplication.cachedUser, page
 * statistics from titles, the back key, the update check with its ignore choice, and the methods
 * the page calls through the "bmtrip" bridge. start() builds a fresh activity and keeps it and its
 * WebView in fields.
 */
package com.cytevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.baidu.mobstat.StatService;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.server.StubServer;

public class MainActivityTest extends AppTestBase {
    /**
     * The home page, already carrying from_android=1, which the activity loads first and returns
     * to on logout.
     */
    static final String HOME = "https://m.travelapp.example/index.php?m=wx&from_android=1";

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private WebView webView;

    private ShadowWebView start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        webView = main.findViewById(R.id.webView);
        return shadowOf(webView);
    }

    @Test
    public void startShowsLaunchImageAndLoadsHome() {
        // Clearing first means the "start" event below must come from this launch.
        StatService.events.clear();
        // Only create() has run, so the launch image is still visible; after resume, 800 ms of
        // looper time hide it.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        main = controller.get();
        ImageView launch = main.findViewById(R.id.imgLaunchBg);
        assertTrue(((BitmapDrawable) launch.getDrawable()).getBitmap().getWidth() > 0);
        assertEquals(View.VISIBLE, launch.getVisibility());
        ShadowWebView web = shadowOf((WebView) main.findViewById(R.id.webView));
        assertEquals(HOME, web.getLastLoadedUrl());
        assertSame(main, web.getJavascriptInterface("bmtrip"));
        assertTrue(StatService.events.contains("start"));
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(View.GONE, launch.getVisibility());
    }

    @Test
    public void navigationCookiesAndPageStatistics() {
        ShadowWebView web = start();
        // A site link loaded over http is reloaded over https with from_android=1 appended, after
        // '?' when there is no query and after '&' when there is one.
        web.getWebViewClient().shouldOverrideUrlLoading(webView, "http://m.travelapp.example/a.php");
        assertEquals("https://m.travelapp.example/a.php?from_android=1", web.getLastLoadedUrl());
        web.getWebViewClient().shouldOverrideUrlLoading(webView, "http://m.travelapp.example/a.php?id=2");
        assertEquals("https://m.travelapp.example/a.php?id=2&from_android=1", web.getLastLoadedUrl());
        // HOME already has the marker and loads unchanged, with no second from_android.
        web.getWebViewClient().shouldOverrideUrlLoading(webView, HOME);
        assertEquals(HOME, web.getLastLoadedUrl());
        // A tel: link goes to an outside activity through an ACTION_VIEW intent.
        web.getWebViewClient().shouldOverrideUrlLoading(webView, "tel:10086");
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        // Another host or a mailto: link is handed to an outside activity and the WebView stays on
        // HOME.
        for (String outside : new String[]{"http://other.example/pay.html", "mailto:help@travelapp.example"}) {
            web.getWebViewClient().shouldOverrideUrlLoading(webView, outside);
            assertEquals(outside, shadowOf(main).getNextStartedActivity().getDataString());
            assertEquals(HOME, web.getLastLoadedUrl());
        }
        web.getWebViewClient().onPageFinished(webView, "about:blank");

        // Once a site page finishes, the cookie for cookieDomain is copied into
        // BMApplication.cachedUser.
        CookieManager.getInstance().setCookie(BMApplication.cookieDomain, "auth=id:token");
        web.getWebViewClient().onPageFinished(webView, "http://m.travelapp.example/b.php");
        assertEquals("auth=id:token", BMApplication.cachedUser);

        StatService.events.clear();
        // A repeated title starts nothing new; a different one ends the current page before
        // starting the next, giving the three events asserted.
        web.getWebChromeClient().onReceivedTitle(webView, "首页");
        web.getWebChromeClient().onReceivedTitle(webView, "首页");
        web.getWebChromeClient().onReceivedTitle(webView, "订单");
        assertEquals(java.util.Arrays.asList("page_start:首页", "page_end:首页", "page_start:订单"), StatService.events);
    }

    @Test
    public void backKeyGoesBackOrMovesTaskToBack() {
        ShadowWebView web = start();
        // With no history the key moves the task to the back instead of closing.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(shadowOf(main).isTaskMovedToBack());

        // History indices: 0 HOME, 1 index.php?m=www, 2 c.php, 3 d.php, current at 3.
        web.pushEntryToHistory(HOME);
        web.pushEntryToHistory("http://m.travelapp.example/index.php?m=www");
        web.pushEntryToHistory("http://m.travelapp.example/c.php");
        web.pushEntryToHistory("http://m.travelapp.example/d.php");
        // The first press steps from 3 to 2; the second goes from 2 straight to 0, passing over
        // the m=www entry.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(2, webView.copyBackForwardList().getCurrentIndex());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(0, webView.copyBackForwardList().getCurrentIndex());
    }

    @Test
    public void updateCheckOffersNewerVersionOnce() {
        // StubServer's version fields are static, so the end of this test sets the version back to
        // "1.0".
        StubServer.androidVersion = "1.2";
        StubServer.androidUrl = "http://api.travelapp.example/download/app-1.2.apk";
        ShadowWebView web = start();
        // Two finished loads still make only one version check.
        web.getWebChromeClient().onProgressChanged(webView, 100);
        web.getWebChromeClient().onProgressChanged(webView, 100);
        waitForCall("c=index&a=get_android_version");
        assertEquals(1, StubServer.calls.size());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("1.2"));
        // Accepting opens the download URL; declining then marks 1.2 as ignored.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StubServer.androidUrl, shadowOf(main).getNextStartedActivity().getDataString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.isUpdateAvailable("1.2"));

        // Reset so the second pass sees only its own dialogs; a fresh activity checks again, and
        // with 1.2 ignored only ProgressDialogs appear.
        ShadowDialog.reset();
        web = start();
        web.getWebChromeClient().onProgressChanged(webView, 100);
        waitForCall("c=index&a=get_android_version");
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertTrue(shown instanceof ProgressDialog);
        }
        StubServer.androidVersion = "1.0";
    }

    @Test
    public void versionRules() {
        // Since 1.0 is refused but 1.0.1 accepted, the running version compares equal to 1.0; a
        // blank version is never offered.
        assertTrue(app.isUpdateAvailable("1.0.1"));
        assertTrue(app.isUpdateAvailable("1.10"));
        assertFalse(app.isUpdateAvailable("1.0"));
        assertFalse(app.isUpdateAvailable("0.9.9"));
        assertFalse(app.isUpdateAvailable(""));
        // Ignoring 2.1 hides every version up to 2.1, here 2.0, while 2.1.1 still passes.
        app.setIgnoreVersion("2.1");
        assertFalse(app.isUpdateAvailable("2.0"));
        assertTrue(app.isUpdateAvailable("2.1.1"));
    }

    @Test
    public void bridgeCallsPostActionLoginAndLogout() throws Exception {
        ShadowWebView web = start();
        main.postAction("a", "b");
        // Bridge calls post their work to the main looper, so idling runs it before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("js传参:a-b", ShadowToast.getTextOfLatestToast());

        main.login();
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LoginAty.class.getName(), login.getComponent().getClassName());
        // Result code 1 is what LoginAty returns on success.
        shadowOf(main).receiveResult(login, 1, new Intent());

        // Logging out from a page other than HOME reloads HOME, forgets the identifier and removes
        // the site cookie.
        app.saveUserInfo(loginBySms("13700000001").json.getJSONObject("data"));
        webView.loadUrl("http://m.travelapp.example/me.php");
        main.logout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HOME, web.getLastLoadedUrl());
        assertEquals("", app.getIdentifier());
        assertNull(CookieManager.getInstance().getCookie(BMApplication.cookieDomain));
    }
}
