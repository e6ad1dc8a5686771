/*
 * Packs a pair of strings held in b into a length-prefixed byte array wrapped in c, and parses
 * such arrays back into b. Encoding turns both strings into bytes and may pass the body through
 * com.alipay.sdk.d.c.a. When the instance was built with encrypt set, it also uses calls keyed by
 * the value k.c() returned at construction, and pack then joins the parts. Decoding reads a
 * five-digit length, the header, a second five-digit length and that field, then applies the keyed
 * call and com.alipay.sdk.d.c.b in the opposite order to encoding. The flag stored in c records
 * whether the d.c step ran.
 */
package com.alipay.sdk.f;

import com.alipay.sdk.j.k;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Locale;

public final class e {

    /**
     * Chosen per instance; it decides both whether encoding adds the keyed parts and whether
     * decoding passes the body through com.alipay.sdk.d.e.b.
     */
    private boolean encrypt;
    /**
     * Fetched once in the constructor and reused for every encode and decode made through this
     * instance.
     */
    private String key;

    public e(boolean encrypt) {
        this.encrypt = encrypt;
        this.key = k.c();
    }

    // Each part is written with its length as a five digit prefix.
    private static byte[] pack(byte[]... parts) {
        // Stays null when no parts are given or when writing fails, so callers get null rather
        // than an empty array. Example: parts of 3 and 0 bytes give "00003", the 3 bytes, then
        // "00000", 13 bytes in total.
        byte[] result = null;
        if (parts.length != 0) {
            ByteArrayOutputStream byteArrayOutputStream = null;
            DataOutputStream dataOutputStream = null;
            try {
                byteArrayOutputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                for (int i = 0; i < parts.length; i++) {
                    byte[] part = parts[i];
                    int length = part.length;
                    // Locale.US keeps the digits ASCII whatever the device locale; %05d yields
                    // exactly five characters only for lengths up to 99999, and larger lengths
                    // produce a longer prefix.
                    dataOutputStream.write(String.format(Locale.US, "%05d", new Object[]{Integer.valueOf(length)}).getBytes());
                    dataOutputStream.write(part);
                }
                dataOutputStream.flush();
                result = byteArrayOutputStream.toByteArray();
                try {
                    byteArrayOutputStream.close();
                } catch (Exception closeError) {
                }
                try {
                    dataOutputStream.close();
                } catch (Exception closeError) {
                }
            } catch (Exception ex) {
                // Any Exception is swallowed after both streams are closed, and the method returns
                // null.
                if (byteArrayOutputStream != null) {
                    try {
                        byteArrayOutputStream.close();
                    } catch (Exception closeError) {
                    }
                }
                if (dataOutputStream != null) {
                    try {
                        dataOutputStream.close();
                    } catch (Exception closeError) {
                    }
                }
            } catch (Throwable th) {
                if (byteArrayOutputStream != null) {
                    try {
                        byteArrayOutputStream.close();
                    } catch (Exception closeError) {
                    }
                }
                if (dataOutputStream != null) {
                    try {
                        dataOutputStream.close();
                    } catch (Exception closeError) {
                    }
                }
                // Errors other than Exception are rethrown after the same cleanup.
                throw th;
            }
        }
        return result;
    }

    /**
     * Parses the layout pack produces. Example: the bytes "00003abc00000" give header "abc" and a
     * zero body length, so body stays null and the result is a b holding "abc" and null.
     */
    public final b a(c encoded) {
        ByteArrayInputStream byteArrayInputStream = null;
        String header = null;
        String body;
        try {
            byteArrayInputStream = new ByteArrayInputStream(encoded.b);
            byte[] headerLengthBytes = new byte[5];
            // On input shorter than expected, the length array keeps zero bytes, parseInt throws,
            // and the catch below sets body to null.
            byteArrayInputStream.read(headerLengthBytes);
            byte[] headerBytes = new byte[Integer.parseInt(new String(headerLengthBytes))];
            byteArrayInputStream.read(headerBytes);
            header = new String(headerBytes);
            byte[] bodyLengthBytes = new byte[5];
            byteArrayInputStream.read(bodyLengthBytes);
            int bodyLength = Integer.parseInt(new String(bodyLengthBytes));
            // A zero length means no body: body is null and neither transform runs.
            if (bodyLength > 0) {
                byte[] bodyBytes = new byte[bodyLength];
                byteArrayInputStream.read(bodyBytes);
                // The keyed call runs before com.alipay.sdk.d.c.b, the reverse of the order used
                // when encoding.
                if (this.encrypt) {
                    bodyBytes = com.alipay.sdk.d.e.b(this.key, bodyBytes);
                }
                // The flag carried in c, not this instance's setting, decides whether this step
                // runs.
                if (encoded.a) {
                    bodyBytes = com.alipay.sdk.d.c.b(bodyBytes);
                }
                body = new String(bodyBytes);
            } else {
                body = null;
            }
            try {
                byteArrayInputStream.close();
            } catch (Exception closeError) {
            }
        } catch (Exception ex) {
            // The header may already be read when parsing fails, so a b with a header and a null
            // body can still be returned.
            body = null;
            if (byteArrayInputStream != null) {
                try {
                    byteArrayInputStream.close();
                } catch (Exception closeError) {
                }
            }
        } catch (Throwable th) {
            if (byteArrayInputStream != null) {
                try {
                    byteArrayInputStream.close();
                } catch (Exception closeError) {
                }
            }
            throw th;
        }
        if (header == null && body == null) {
            return null;
        }
        return new b(header, body);
    }

    /**
     * Both fields of decoded are dereferenced, so a null header or body string throws before
     * anything is packed.
     */
    public final c a(b decoded, boolean compress) {
        byte[] headerBytes = decoded.a.getBytes();
        byte[] bodyBytes = decoded.b.getBytes();
        // If com.alipay.sdk.d.c.a throws, the original body bytes are kept and the flag is
        // cleared, so the returned c tells a decoder to skip com.alipay.sdk.d.c.b.
        if (compress) {
            try {
                bodyBytes = com.alipay.sdk.d.c.a(bodyBytes);
            } catch (Exception ex) {
                compress = false;
            }
        }
        // With encrypt set, three parts are packed: the header, the result of com.alipay.sdk.d.d.a
        // over the key and com.alipay.sdk.b.a_2.b, and the keyed body. Otherwise only the header
        // and body are packed.
        byte[] packed = this.encrypt
                ? pack(headerBytes, com.alipay.sdk.d.d.a(this.key, com.alipay.sdk.b.a_2.b), com.alipay.sdk.d.e.a(this.key, bodyBytes))
                : pack(headerBytes, bodyBytes);
        return new c(compress, packed);
    }
}
