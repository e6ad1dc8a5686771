/*
 * Stand-in for a page statistics service (com.baidu.mobstat): it logs each start and each
 * page start and end in events, where a test can read them.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class StatService {
    public static final List<String> events = new ArrayList<>();
    private static boolean debugOn;

    /**
     * Baidu's SDK sends these events to its service; here each call only appends to events.
     */
    private static void log(String event) {
        events.add(event);
        if (debugOn) {
            Log.d("StatService", event);
        }
    }

    public static void start(Context context) {
        log("start");
    }

    public static void setDebugOn(boolean on) {
        debugOn = on;
    }

    public static void setOn(Context context, int flags) {
        log("on:" + flags);
    }

    public static void onPageStart(Context context, String page) {
        log("page_start:" + page);
    }

    public static void onPageEnd(Context context, String page) {
        log("page_end:" + page);
    }
}
