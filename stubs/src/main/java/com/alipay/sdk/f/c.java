/*
 * Stand-in for Alipay SDK's packed envelope: whether the body is compressed, and the bytes.
 */
package com.alipay.sdk.f;

public final class c {
    public final boolean a;
    public final byte[] b;

    public c(boolean compressed, byte[] bytes) {
        this.a = compressed;
        this.b = bytes;
    }
}
