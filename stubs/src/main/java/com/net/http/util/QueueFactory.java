/*
 * Stand-in for the HTTP library's queue factory (com.net.http.util), which no registry serves.
 */
package com.net.http.util;

import android.content.Context;

import com.net.http.HttpRequestQueue;

public class QueueFactory {

    public static HttpRequestQueue create(Context context) {
        return new HttpRequestQueue();
    }
}
