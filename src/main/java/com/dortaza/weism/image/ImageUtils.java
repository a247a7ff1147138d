package com.dortaza.weism.image;

import android.graphics.BitmapFactory;

/**
 * Tells an image's type from its MIME type or from the file itself.
 */
public class ImageUtils {

    /**
     * Parameters such as "; charset=..." are ignored; an unknown or null type gives TYPE_UNKNOWN.
     */
    public static ImageType getTypeFromMime(String mime) {
        if (mime == null) {
            return ImageType.TYPE_UNKNOWN;
        }
        String type = mime.split(";")[0].trim().toLowerCase();
        if (type.equals("image/jpeg") || type.equals("image/jpg") || type.equals("image/pjpeg")) {
            return ImageType.TYPE_JPEG;
        } else if (type.equals("image/png")) {
            return ImageType.TYPE_PNG;
        } else if (type.equals("image/gif")) {
            return ImageType.TYPE_GIF;
        } else if (type.equals("image/bmp") || type.equals("image/x-ms-bmp")) {
            return ImageType.TYPE_BMP;
        }
        return ImageType.TYPE_UNKNOWN;
    }

    /**
     * Reads only the bounds of the file. Null when it can't be decoded as an image.
     */
    public static ImageType decodeForType(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outMimeType == null) {
            return null;
        }
        return getTypeFromMime(options.outMimeType);
    }
}
