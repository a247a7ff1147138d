/*
 * Fetches one URL and reports the outcome as an ExecuteInfo; the executor calls it on a pool
 * thread and uses the return value as the result.
 */
package com.dortaza.weism.image.loader;

public interface ImageGetter {
    ImageExecutor.ExecuteInfo get(String url);
}
