/*
 * Base for executors that fetch images by URI scheme: a registry maps each scheme to an
 * ImageGetter, and subclasses call getGetter inside submit to choose one. Results come back to an
 * ExecutorListener as an ExecuteInfo holding a status, a stream, the image type and a length.
 */
package com.dortaza.weism.image.loader;

import com.dortaza.weism.image.ImageType;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class ImageExecutor {

    /**
     * Not synchronized; the loader registers its getters during init, before any submit.
     */
    private Map<String, ImageGetter> mRegistry;

    ImageExecutor() {
        mRegistry = new HashMap<>();
    }

    void setGetter(String scheme, ImageGetter getter) {
        mRegistry.put(scheme, getter);
    }

    ImageGetter getGetter(String scheme) {
        return mRegistry.get(scheme);
    }

    abstract void start();
    abstract void stop();
    abstract void submit(String path, ExecutorListener listener);

    interface ExecutorListener {
        void onExecuteDone(ExecuteInfo info);
    }

    static enum Status {
        EXECUTE_OK,
        EXECUTE_UNSUPPORTED,
        EXECUTE_OUT_OF_QUEUE,
        EXECUTE_OOM,
        EXECUTE_INCOMPLETE,
        EXECUTE_FAILED,
        EXECUTE_GIF,
    }

    static class ExecuteInfo {
        ImageExecutor.Status status;
        InputStream stream;
        ImageType type;
        long length;

        /**
         * Failure result with no stream, TYPE_UNKNOWN and zero length, so only the status carries
         * information.
         */
        static ExecuteInfo error(ImageExecutor.Status status) {
            return new ExecuteInfo(status, null, ImageType.TYPE_UNKNOWN, 0);
        }

        ExecuteInfo(ImageExecutor.Status status, InputStream stream, ImageType type, long length) {
            this.status = status;
            this.stream = stream;
            this.type = type;
            this.length = length;
        }
    }
}
