/*
 * Checks the com.alipay.sdk.f classes e, b and c only through observable results: a pack and
 * unpack round trip with both flag values, the byte layout when the constructor flag is true, and
 * ASCII length prefixes under an Arabic default locale.
 */
package com.cytevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alipay.sdk.f.b;
import com.alipay.sdk.f.c;
import com.alipay.sdk.f.e;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.Test;

public class EnvelopeTest {

    @Test
    public void packsAndUnpacksWithAndWithoutCompression() {
        e codec = new e(false);
        for (boolean compress : new boolean[]{false, true}) {
            c packed = codec.a(new b("{\"api\":\"pay\"}", "total_amount=9.90&subject=门票"), compress);
            assertEquals(compress, packed.a);
            b unpacked = codec.a(packed);
            assertEquals("{\"api\":\"pay\"}", unpacked.a);
            assertEquals("total_amount=9.90&subject=门票", unpacked.b);
        }
    }

    @Test
    public void encryptedRequestHoldsHeaderKeyAndHiddenBody() {
        c packed = new e(true).a(new b("header", "plain body text"), false);
        // ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets.
        String text = new String(packed.b, StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("00006header00256"));
        // Five-digit length, six-byte "header", five-digit length, then the 256 bytes that prefix
        // announces: 272 in all.
        int bodyAt = 5 + 6 + 5 + 256;
        int bodyLength = Integer.parseInt(text.substring(bodyAt, bodyAt + 5));
        // Everything ends at 272 + 5 + bodyLength, so no bytes trail.
        assertEquals(packed.b.length, bodyAt + 5 + bodyLength);
        assertFalse(text.contains("plain body text"));
    }

    @Test
    public void lengthPrefixesStayAsciiInAnArabicLocale() {
        Locale before = Locale.getDefault();
        // Locale-aware formatting in Java can print Arabic-Indic digits under this locale; the
        // finally block restores the default for later tests.
        Locale.setDefault(Locale.forLanguageTag("ar"));
        try {
            c packed = new e(false).a(new b("header", "body"), false);
            assertEquals("00006header00004body", new String(packed.b, StandardCharsets.UTF_8));
        } finally {
            Locale.setDefault(before);
        }
    }
}
