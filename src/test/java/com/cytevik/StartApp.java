/*
 * Boots MainActivity under Robolectric against the HTTPS StubServer and prints the WebView's last
 * URL and the server's call list; it asserts nothing. The server is started once for the class,
 * then the test waits on the identifier login call, builds the activity, reports the page as fully
 * loaded, and waits on the version check.
 */
package com.cytevik;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/** Starts the app as Android would, under Robolectric, with the server stand-in up: mvn -B test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @BeforeClass
    public static void startServer() throws Exception {
        // start returns at once once started is set, so calling it again in the same JVM does not
        // bind port 443 a second time.
        StubServer.start();
    }

    @Test
    public void start() {
        AppTestBase.waitForCall("c=index&a=identifierlogin");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = main.findViewById(R.id.webView);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100); // the page has finished loading
        AppTestBase.waitForCall("c=index&a=get_android_version");
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        // calls lists each answered call in answer order, for example c=index&a=identifierlogin
        // for the travel API or a path such as /sns/userinfo for WeChat.
        System.out.println("Server answered: " + StubServer.calls);
    }
}
