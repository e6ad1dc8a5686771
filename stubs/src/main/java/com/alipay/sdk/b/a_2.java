/*
 * Stand-in for Alipay SDK's constants: b is the RSA public key (base64, X.509) that the
 * envelope's key is encrypted with; this stand-in's own, made once, its private key not kept.
 */
package com.alipay.sdk.b;

public final class a_2 {
    public static final String b = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxt/FGmpwAa8vwr9ae5dcalk5M7kFpuXE0bh5WKEd/r5a38cCa3E0hQlXzlEOKIvzN5IxUU+7h6Q1Ur3qimb1l3DnGxRSCM+53t5dV8n9To2sfdQMqL9YT4YUUV7WIY2NEeFK0mWWFDGJozSTK5BFSQNYO0smhCUc1J1dYew9PTmVB12GDmCcuSS88zsdcnNKfDG/uel+sWuTo/R85rbZppXXdtAdSWz/4xuvLPgv2IjMAYQvRsvNK96b9OraQ4WaEnvcX7wRcHmL/f4qGo5CQ19MxpGKj8dXi0hbRK8mBUfSbnEfTi4+MdzblMXf1nn0tleuCyaz+CMq8oNZXYd8QQIDAQAB";
}
