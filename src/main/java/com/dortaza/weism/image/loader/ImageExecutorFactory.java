/*
 * Whatever the mode, returns an ImageDequeExecutor built from the given mode, thread count and
 * queue limit.
 */
package com.dortaza.weism.image.loader;

public class ImageExecutorFactory {
    static ImageExecutor create(ImageLoaderConfig.ExecuteMode executeMode, int threads, int maxQueue) {
        ImageExecutor ret = new ImageDequeExecutor(executeMode, threads, maxQueue);
        return ret;
    }
}
