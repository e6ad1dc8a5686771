/*
 * Stand-in for Alipay SDK's envelope: a header and a body, as com.alipay.sdk.f.e packs them.
 */
package com.alipay.sdk.f;

public final class b {
    public final String a;
    public final String b;

    public b(String header, String body) {
        this.a = header;
        this.b = body;
    }
}
