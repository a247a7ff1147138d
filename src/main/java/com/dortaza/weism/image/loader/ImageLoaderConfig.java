/*
 * Settings read by MyImageLoader.init, with defaults held in public fields that callers can change
 * before init.
 */
package com.dortaza.weism.image.loader;

import com.dortaza.weism.util.FileSystem;

public class ImageLoaderConfig {

    private static final String CACHE_PATH = "/cache";

    public static enum CachingMode {
        MEMORY_ONLY,
        DISK_ONLY,
        MEMORY_DISK,
    }

    public static enum ExecuteMode {
        MODE_FILO,
        MODE_FIFO,
    }

    public ExecuteMode loadingMode = ExecuteMode.MODE_FILO;

    public int threads = 3;
    public int maxQueue = 32;

    public int memoryMaxSize = 360000;
    public float memoryRatio = 0.25f;

    public int diskSize = 100;
    public int maxWidth = 800;
    public int maxHeight = 800;
    /**
     * Resolved when the config object is created, from FileSystem.getAppSDPath given the cache
     * path.
     */
    public String diskDir = FileSystem.getAppSDPath(CACHE_PATH);
}
