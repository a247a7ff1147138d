/*
 * Result passed to image loader listeners: a load status, the detected image type, the URI to read
 * and a sign value copied from the request. The copy constructor lets one result be given to
 * several listeners, each with its own sign.
 */
package com.dortaza.weism.image.loader;

import android.net.Uri;

import com.dortaza.weism.image.ImageType;

public class ImageInfo {
    public static enum LoadStatus {
        LOAD_OK,
        LOAD_NET_ERROR,
        LOAD_OOM,
        LOAD_UNSUPPORTED,
        LOAD_OUT_OF_QUEUE,
        LOAD_INCOMPLETE,
        LOAD_UNKNOWN,
    }

    public LoadStatus status;
    public ImageType type;
    public Uri uri;
    public long sign;

    ImageInfo(ImageInfo other) {
        this.status = other.status;
        this.type = other.type;
        this.uri = other.uri;
        this.sign = other.sign;
    }

    ImageInfo(LoadStatus status, ImageType type, Uri uri, long sign) {
        this.status = status;
        this.type = type;
        this.uri = uri;
        this.sign = sign;
    }

    static ImageInfo ok(ImageType type, Uri uri, long sign) {
        return new ImageInfo(LoadStatus.LOAD_OK, type, uri, sign);
    }

    /**
     * Error results carry no type and no URI; only the status and sign are set.
     */
    static ImageInfo error(LoadStatus status, long sign) {
        return new ImageInfo(status, null, null, sign);
    }
}
