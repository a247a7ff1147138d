/*
 * Converts Apache HttpClient cookies to and from a JSON array string for storage, and builds a
 * Cookie request header value. Each cookie becomes an object with name, value, comment, domain,
 * path, version, secure flag, and an expiry in epoch milliseconds when there is one. fromString
 * reverses this, applying optional fields only when present.
 */
package com.dortaza.weism.net;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.cookie.ClientCookie;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CookieUtils {

    private static final String JSON_COOKIE_NAME = "name";
    private static final String JSON_COOKIE_VALUE = "value";
    private static final String JSON_COOKIE_COMMENT = "comment";
    private static final String JSON_COOKIE_DOMAIN = "domain";
    private static final String JSON_COOKIE_EXPIRY_DATE = "expiry_date";
    private static final String JSON_COOKIE_PATH = "path";
    private static final String JSON_COOKIE_VERSION = "version";
    private static final String JSON_COOKIE_IS_SECURE = "is_secure";

    /**
     * A null list gives null and an empty list gives "[]".
     */
    public static String toString(List<Cookie> cookies, boolean stop_error) {
        if (null == cookies) {
            return null;
        }

        String cookies_ = null;
        JSONArray array = toJSON(cookies, stop_error);
        cookies_ = array.toString();
        return cookies_;
    }

    /**
     * A cookie that fails to serialize is skipped. With stop_error set, the loop instead stops
     * there and keeps the cookies already added.
     */
    private static JSONArray toJSON(List<Cookie> cookies, boolean stop_error) {
        JSONArray array = new JSONArray();
        for (Cookie c : cookies) {
            JSONObject obj = toJSON(c);
            if (null != obj) {
                array.put(obj);
            } else if (stop_error) {
                break;
            }
        }
        return array;
    }

    /**
     * Returns null on JSONException. org.json's put with a null value leaves the key out, so a
     * missing comment, domain or path is simply absent, and fromJSON treats that as unset.
     */
    private static JSONObject toJSON(Cookie c) {
        JSONObject obj = new JSONObject();
        try {
            obj.put(JSON_COOKIE_NAME, c.getName());
            obj.put(JSON_COOKIE_VALUE, c.getValue());
            obj.put(JSON_COOKIE_COMMENT, c.getComment());
            obj.put(JSON_COOKIE_DOMAIN, c.getDomain());
            Date date = c.getExpiryDate();
            if (date != null) {
                // Cookies without an expiry get no expiry_date key, so they come back without one.
                obj.put(JSON_COOKIE_EXPIRY_DATE, date.getTime());
            }
            obj.put(JSON_COOKIE_PATH, c.getPath());
            obj.put(JSON_COOKIE_VERSION, c.getVersion());
            obj.put(JSON_COOKIE_IS_SECURE, c.isSecure());
        } catch (JSONException e) {
            e.printStackTrace();
            obj = null;
        }

        return obj;
    }

    /**
     * Null input gives null. Malformed JSON discards every cookie and returns null rather than a
     * partial list. An entry that fails in fromJSON is dropped on its own.
     */
    public static List<Cookie> fromString(String string) {
        if (null == string) {
            return null;
        }

        List<Cookie> cookies = new ArrayList<Cookie>();
        try {
            JSONArray array = new JSONArray(string);
            for (int i = 0; i < array.length(); ++i) {
                Cookie cookie = fromJSON((JSONObject) array.get(i));
                if (null != cookie) {
                    cookies.add(cookie);
                }
            }
        } catch (JSONException e) {
            cookies = null;
        }
        return cookies;
    }

    /**
     * Name and value are required: getString throws when either is missing, so the cookie becomes
     * null.
     */
    private static Cookie fromJSON(JSONObject obj) {
        BasicClientCookie cookie;
        try {
            String name = obj.getString(JSON_COOKIE_NAME);
            String value = obj.getString(JSON_COOKIE_VALUE);
            cookie = new BasicClientCookie(name, value);
            if (obj.has(JSON_COOKIE_COMMENT)) {
                cookie.setComment(obj.getString(JSON_COOKIE_COMMENT));
            }

            if (obj.has(JSON_COOKIE_DOMAIN)) {
                cookie.setDomain(obj.getString(JSON_COOKIE_DOMAIN));
                // As on the received cookie, so that it matches the domain's sub-domains.
                cookie.setAttribute(ClientCookie.DOMAIN_ATTR, cookie.getDomain());
            }

            if (obj.has(JSON_COOKIE_EXPIRY_DATE)) {
                // Rebuilds the expiry from the stored milliseconds.
                Date date = new Date();
                date.setTime(obj.getLong(JSON_COOKIE_EXPIRY_DATE));
                cookie.setExpiryDate(date);
            }

            if (obj.has(JSON_COOKIE_PATH)) {
                cookie.setPath(obj.getString(JSON_COOKIE_PATH));
            }

            if (obj.has(JSON_COOKIE_VERSION)) {
                cookie.setVersion(obj.getInt(JSON_COOKIE_VERSION));
            }

            if (obj.has(JSON_COOKIE_IS_SECURE)) {
                cookie.setSecure(obj.getBoolean(JSON_COOKIE_IS_SECURE));
            }
        } catch (JSONException e) {
            cookie = null;
        }

        return cookie;
    }

    /**
     * Joins name=value pairs with ";" and no space; for example, cookies a=1 and b=2 give
     * "a=1;b=2". A null or empty list gives "". Values are not escaped.
     */
    public static String toHeaderString(List<Cookie> cookies) {
        String s;
        if (null != cookies && 0 != cookies.size()) {
            String[] cs = new String[cookies.size()];
            for (int i = 0; i < cs.length; ++i) {
                Cookie c = cookies.get(i);
                cs[i] = c.getName() + "=" + c.getValue();
            }
            s = TextUtils.join(";", cs);
        } else {
            s = "";
        }
        return s;
    }
}
