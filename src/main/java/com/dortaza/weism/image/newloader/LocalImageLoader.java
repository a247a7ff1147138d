/*
 * Gives a lazily created, process-wide LocalImageLoader that is separate from the instance
 * returned by ImageLoader.getInstance().
 */
package com.dortaza.weism.image.newloader;

import com.nostra13.universalimageloader.core.ImageLoader;

public class LocalImageLoader extends ImageLoader {
    private static volatile LocalImageLoader sInstance = null;

    public static LocalImageLoader getInstance() {
        // Double-checked locking: the volatile field makes the instance visible to other threads
        // once it is set.
        if (null==sInstance) {
            synchronized (ImageLoader.class) {
                if (null == sInstance) {
                    sInstance = new LocalImageLoader();
                }
            }
        }

        return  sInstance;
    }
}
