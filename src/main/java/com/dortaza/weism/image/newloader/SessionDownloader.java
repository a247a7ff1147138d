package com.dortaza.weism.image.newloader;

import android.content.Context;
import android.text.TextUtils;

import com.dortaza.weism.App;
import com.dortaza.weism.net.CookieUtils;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.cookie.Cookie;

/**
 * Image downloader that sends the login session's cookies to the hosts they belong to, so images
 * that need a login (e.g. attachments) load too, and images of other sites get none.
 */
public class SessionDownloader extends BaseImageDownloader {

    public SessionDownloader(Context context) {
        super(context);
    }

    @Override
    protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
        HttpURLConnection connection = super.createConnection(url, extra);
        String cookies = CookieUtils.toHeaderString(cookiesFor(connection.getURL().getHost()));
        if (!TextUtils.isEmpty(cookies)) {
            connection.setRequestProperty("Cookie", cookies);
        }
        return connection;
    }

    /** The session's cookies whose domain is the host or a domain above it. */
    private static List<Cookie> cookiesFor(String host) {
        String dotted = "." + host.toLowerCase(Locale.ROOT);
        List<Cookie> cookies = new ArrayList<>();
        for (Cookie cookie : App.preferences().getCookies()) {
            String domain = cookie.getDomain();
            if (domain != null && dotted.endsWith(domain.startsWith(".") ? domain : "." + domain)) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }
}
