package com.dortaza.weism.image.newloader;

import android.content.Context;
import android.text.TextUtils;

import com.dortaza.weism.App;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Image downloader that sends the login session's cookies, so images that need a login (e.g.
 * attachments) load too.
 */
public class SessionDownloader extends BaseImageDownloader {

    public SessionDownloader(Context context) {
        super(context);
    }

    @Override
    protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
        HttpURLConnection connection = super.createConnection(url, extra);
        String cookies = App.preferences().getCookieHeader();
        if (!TextUtils.isEmpty(cookies)) {
            connection.setRequestProperty("Cookie", cookies);
        }
        return connection;
    }
}
