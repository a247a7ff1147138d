/*
 * Fetches an image over HTTP through the shared network worker and turns the response into an
 * ExecuteInfo. The worker reports through a callback, so get blocks the calling thread on a
 * one-slot array until the callback stores the response and notifies. A usable response yields
 * EXECUTE_OK with the entity's open content stream, its MIME-derived image type and its declared
 * length; anything else yields EXECUTE_FAILED.
 */
package com.dortaza.weism.image.loader;

import com.dortaza.weism.image.ImageType;
import com.dortaza.weism.image.ImageUtils;
import com.dortaza.weism.net.HttpWorker;
import com.dortaza.weism.net.NetService;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class ImageHTTPGetter implements ImageGetter {
    private static final String TAG = ImageHTTPGetter.class.getCanonicalName();

    private HttpWorker mWorker;

    ImageHTTPGetter() {
        mWorker = NetService.instance().getWorker();
    }

    /**
     * Maps the Content-Type header value to an ImageType through ImageUtils.
     */
    ImageType parseType(Header type) {
        String value = type.getValue();
        return ImageUtils.getTypeFromMime(value);
    }

    @Override
    public ImageExecutor.ExecuteInfo get(String url) {
        // A final one-element array lets the callback hand the response back, and it is also the
        // monitor for wait and notify.
        final HttpWorker.Response[] results = new HttpWorker.Response[1];
        mWorker.get(null, url, null, new HttpWorker.OnHttpDoneListener() {
            @Override
            public void onHttpDone(HttpWorker.Response response) {
                synchronized (results) {
                    results[0] = response;
                    results.notify();
                }
            }

            @Override
            public void onProgress(int progress) {

            }
        });

        synchronized (results) {
            // The loop covers spurious wakeups and a callback that ran before waiting began, in
            // which case the slot is already filled and no wait happens. An interrupt is only
            // logged and waiting resumes, so get returns only once a response has arrived.
            while (results[0] == null) {
                try {
                    results.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        HttpWorker.Response response = results[0];
        ImageExecutor.ExecuteInfo ret = null;

        // Response type 1 carries the raw entity
        if (response.type != 1 || response.entity == null
                || ((HttpEntity) response.entity).getContentType() == null) {
            ret = ImageExecutor.ExecuteInfo.error(ImageExecutor.Status.EXECUTE_FAILED);
        } else {
            HttpEntity entity = (HttpEntity) response.entity;
            ImageType type = parseType(entity.getContentType());

            try {
                InputStream stream = entity.getContent();
                // This is the declared Content-Length, which HttpEntity reports as negative when
                // it is unknown; the stream is left open for the caller to read.
                long length = entity.getContentLength();
                ret = new ImageExecutor.ExecuteInfo(ImageExecutor.Status.EXECUTE_OK, stream, type, length);
            } catch (IOException e) {
                e.printStackTrace();
                ret = ImageExecutor.ExecuteInfo.error(ImageExecutor.Status.EXECUTE_FAILED);
            }
        }

        return ret;
    }
}
