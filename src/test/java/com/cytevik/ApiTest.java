/*
 * Tests the application's server calls against StubServer: relogin with the saved identifier at
 * start, the retry after code 998, the logout on 990, error codes for unparseable bodies and dead
 * connections, and signing with a missing value. Each callback stores its ResponseObj in a
 * one-element array that waitFor polls while idling the main looper.
 */
package com.cytevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.cytevik.api.DefaultCallback;
import com.cytevik.api.ResponseObj;
import com.cytevik.api.SignedRequest;

import java.util.Arrays;

import org.junit.Test;

import stubs.server.StubServer;

public class ApiTest extends AppTestBase {

    private ResponseObj queryOrder() {
        final ResponseObj[] result = new ResponseObj[1];
        app.queryWxPayOrder("order-1", new DefaultCallback() {
            @Override
            public void handleResponse(ResponseObj resultObj) {
                result[0] = resultObj;
            }
        });
        waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void startLogsSavedUserInAgainAndClearsUnknownOne() throws Exception {
        app.saveUserInfo(loginBySms("13800000001").json.getJSONObject("data"));
        String identifier = app.getIdentifier();
        // Overwriting TOKEN and rerunning onCreate checks that the start-up relogin fetches a new
        // token while keeping the identifier and phone.
        prefs().edit().putString("TOKEN", "old").commit();
        app.onCreate();
        waitForCall("c=index&a=identifierlogin");
        assertEquals(identifier, app.getIdentifier());
        assertNotEquals("old", app.getToken());
        assertEquals("13800000001", prefs().getString("PHONE", ""));

        // An identifier the server does not know makes the start-up relogin fail, and the app then
        // drops identifier and phone.
        prefs().edit().putString("IDENTIFIER", "unknown").commit();
        // Clearing the log keeps waitForCall from matching the first relogin.
        StubServer.calls.clear();
        app.onCreate();
        waitForCall("c=index&a=identifierlogin");
        assertEquals("", app.getIdentifier());
        assertEquals("", prefs().getString("PHONE", ""));
    }

    @Test
    public void answer998LogsInAgainAndRetries() throws Exception {
        app.saveUserInfo(loginBySms("13800000002").json.getJSONObject("data"));
        StubServer.calls.clear();
        // Only the first wxpayquery gets 998; the app logs in again with its identifier, repeats
        // the query, and passes on the retry's answer, 201, in the call order asserted below.
        StubServer.answerNext("wxpayquery", "{\"errorCode\":998,\"errorMsg\":\"expired\"}");
        assertEquals(201, queryOrder().errorCode);
        assertEquals(Arrays.asList("c=order&a=wxpayquery", "c=index&a=identifierlogin", "c=order&a=wxpayquery"), StubServer.calls);

        // With a bad identifier the relogin fails, so the 998 itself reaches the callback and the
        // user is cleared.
        prefs().edit().putString("IDENTIFIER", "unknown").commit();
        StubServer.answerNext("wxpayquery", "{\"errorCode\":998,\"errorMsg\":\"expired\"}");
        assertEquals(998, queryOrder().errorCode);
        assertEquals("", app.getIdentifier());
    }

    @Test
    public void answer990ClearsUserAndPassesOn() throws Exception {
        app.saveUserInfo(loginBySms("13800000003").json.getJSONObject("data"));
        // Code 990 is passed through unchanged, with no retry, after the saved user is cleared.
        StubServer.answerNext("wxpayquery", "{\"errorCode\":990,\"errorMsg\":\"logged out\"}");
        ResponseObj answer = queryOrder();
        assertEquals(990, answer.errorCode);
        assertEquals("logged out", answer.errorMsg);
        assertEquals("", app.getIdentifier());
    }

    @Test
    public void badBodiesAndFailedConnectionsGiveErrorCodes() {
        final ResponseObj[] result = new ResponseObj[2];
        // An HTML body cannot be parsed as JSON, so the callback gets a non-zero code with the
        // text kept in raw.
        StubServer.answerNext("code", "<html>busy</html>");
        app.sendSmsCode("13800000004", new DefaultCallback() {
            @Override
            public void handleResponse(ResponseObj resultObj) {
                result[0] = resultObj;
            }
        });
        // Nothing listens on port 1, so this GET fails and arrives through deliverError with a
        // message.
        com.android.volley.toolbox.Volley.newRequestQueue(app).add(new SignedRequest("http://localhost:1/", null, null, new DefaultCallback() {
            @Override
            public void handleResponse(ResponseObj resultObj) {
                result[1] = resultObj;
            }
        }));
        waitFor(() -> result[0] != null && result[1] != null);
        assertNotEquals(0, result[0].errorCode);
        assertEquals("<html>busy</html>", result[0].raw);
        assertNotEquals(0, result[1].errorCode);
        assertTrue(result[1].errorMsg.length() > 0);
    }

    @Test
    public void signatureSkipsMissingOrderId() {
        final ResponseObj[] result = new ResponseObj[1];
        // With a null order id the signature skips that key; code 0 shows the server accepted it,
        // and the raw body serves as the assertion message on failure.
        app.payWithAlipay(null, "1.00", "门票", new DefaultCallback() {
            @Override
            public void handleResponse(ResponseObj resultObj) {
                result[0] = resultObj;
            }
        });
        waitFor(() -> result[0] != null);
        assertEquals(result[0].raw, 0, result[0].errorCode);
        assertTrue(result[0].json.optJSONObject("data").optString("order_id").length() > 0);
    }
}
