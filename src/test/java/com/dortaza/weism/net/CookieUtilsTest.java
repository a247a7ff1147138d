/*
 * Tests the round trip of CookieUtils.toString and fromString, which keeps name, value, domain,
 * path and expiry, and the rendering of a Cookie header. It also checks that unparsable text and
 * entries without a value are dropped.
 */
package com.dortaza.weism.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The session cookies are saved as JSON after a login and restored at start-up. */
@RunWith(RobolectricTestRunner.class)
public class CookieUtilsTest {

    @Test
    public void savedCookiesComeBackWithDomainPathAndExpiry() {
        BasicClientCookie session = new BasicClientCookie("session", "abc");
        session.setDomain(".vallanex.net");
        session.setPath("/");
        session.setExpiryDate(new Date(4102444800000L));
        // This cookie has no domain, path or expiry. Its expiry must come back as null, not as a
        // default date.
        BasicClientCookie plain = new BasicClientCookie("lang", "zh");

        List<Cookie> back = CookieUtils.fromString(
                CookieUtils.toString(Arrays.<Cookie>asList(session, plain), false));

        assertEquals(2, back.size());
        assertEquals("session", back.get(0).getName());
        assertEquals("abc", back.get(0).getValue());
        assertEquals(".vallanex.net", back.get(0).getDomain());
        assertEquals("/", back.get(0).getPath());
        assertEquals(4102444800000L, back.get(0).getExpiryDate().getTime());
        assertNull(back.get(1).getExpiryDate());
        // The header is written as name=value pairs in list order, joined by ';' with no space.
        assertEquals("session=abc;lang=zh", CookieUtils.toHeaderString(back));
    }

    @Test
    public void malformedOrIncompleteCookiesAreDropped() {
        // Unparsable text gives null, not an empty list. An entry missing its value is skipped,
        // and a null list renders as an empty header.
        assertNull(CookieUtils.fromString("not json"));
        assertEquals(1, CookieUtils.fromString("[{\"name\":\"a\"},{\"name\":\"b\",\"value\":\"1\"}]").size());
        assertEquals("", CookieUtils.toHeaderString(null));
    }
}
