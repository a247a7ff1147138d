/*
 * Loads images by URI for listeners, going through a disk cache and a fetch executor keyed by
 * scheme. Each result is delivered as an ImageInfo on the handler's thread. handle records the
 * request as pending under its normalized URI, then answers from the cache, straight from a local
 * file, or by submitting a fetch. A fetched stream is stored in the cache and then read back from
 * it. Every path ends in finishPendings, which takes all requests waiting on that URI at once, so
 * concurrent requests for one URI share a single result. init must run before any load, since it
 * creates the cache, the executor and the pending map.
 */
package com.dortaza.weism.image.loader;

import android.net.Uri;
import android.os.Handler;

import com.dortaza.weism.image.ImageType;
import com.dortaza.weism.image.ImageUtils;
import com.dortaza.weism.util.Log;
import com.dortaza.weism.util.Time;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyImageLoader {

    private static MyImageLoader sInstance;
    private static final String TAG = MyImageLoader.class.getCanonicalName();

    public static MyImageLoader getInstance() {
        if (sInstance == null) {
            sInstance = new MyImageLoader();
        }
        return sInstance;
    }

    ImageLoaderConfig mConfig;
    HashMap<Uri, List<ExecuteItem>> mPendings;
    private DiskCache mDiskCache;
    private ImageExecutor mExecutor;
    private final Handler mHandler;

    protected MyImageLoader() {
        // new Handler() binds to the looper of the current thread, so every listener callback is
        // posted to the thread that first called getInstance.
        mHandler = new Handler();
    }

    public void init(ImageLoaderConfig config) {
        mConfig = config;
        // The cache is loaded and the http and https getters are registered before the executor
        // starts; any other non-file scheme fails as unsupported when submitted.
        mDiskCache = new SimpleDiskCache(config.diskDir, config.diskSize);
        mDiskCache.load();

        mExecutor = ImageExecutorFactory.create(
                config.loadingMode, config.threads, config.maxQueue);
        ImageGetter httpGetter = new ImageHTTPGetter();
        mExecutor.setGetter("http", httpGetter);
        mExecutor.setGetter("https", httpGetter);
        mExecutor.start();

        mPendings = new HashMap<>();
    }

    /**
     * Each pending request is stamped with Time.now(), and that stamp is copied into the ImageInfo
     * its listener receives.
     */
    private Long sign() {
        return Time.now();
    }

    public void load(String url, ImageLoaderListener listener, boolean reload) {
        handle(url, listener, reload);
    }

    public File getLocalCacheFile(String url) {
        Log.d(TAG, "getLocalCacheFile url=" + url);
        DiskCache.AutoFile localFile = null;
        File cacheFile = null;
        // The lookup and inc happen under one lock on the cache, and dec follows once the path has
        // been read.
        synchronized (mDiskCache) {
            localFile = mDiskCache.get(url);
            if (localFile != null) {
                localFile.inc();
            }
        }

        if (localFile != null) {
            cacheFile = new File(localFile.file());
            Log.d(TAG, "getLocalCacheFile local path=" + cacheFile);
            localFile.dec();
        }

        return cacheFile;
    }

    private Uri normalize(String url) {
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null) {
            uri = Uri.parse("file://" + url);
        }
        return uri;
    }

    private boolean tryLoadFromCache(Uri uri) {
        DiskCache.AutoFile cached = null;

        synchronized (mDiskCache) {
            cached = mDiskCache.get(uri.toString());
            if (cached != null) {
                cached.inc();
            }
        }

        boolean success = false;
        if (cached != null) {
            // The cached file path becomes a file URI and is delivered under the original URI,
            // which is the key the pending requests are stored by.
            Uri localUri = Uri.parse("file://" + cached.file());
            finish(uri, localUri);
            cached.dec();
            success = true;
        }

        return success;
    }

    private void addPending(Uri uri, ImageLoaderListener listener) {
        ExecuteItem item = new ExecuteItem();
        item.listener = listener;
        item.uri = uri;
        item.sign = sign();

        // Requests for the same URI are appended to one list, so a single later finish answers all
        // of them.
        synchronized (mPendings) {
            if (mPendings.get(uri) == null) {
                mPendings.put(uri, new ArrayList<ExecuteItem>());
            }
            mPendings.get(uri).add(item);
        }
    }

    public void handle(String url, ImageLoaderListener listener, boolean reload) {
        final Uri uri = normalize(url);
        // The request is queued before any lookup, because finish and handleError find listeners
        // only through the pending map.
        addPending(uri, listener);

        // reload skips the cache lookup but not the fetch and store that follow.
        if (!reload && tryLoadFromCache(uri)) {
            return;
        }

        // Local files are reported directly without caching; a content or other non-http scheme
        // goes to the executor, which reports EXECUTE_UNSUPPORTED.
        if (uri.getScheme().equals("file")) {
            finish(uri, uri);
            return;
        }

        mExecutor.submit(uri.toString(), new ImageExecutor.ExecutorListener() {
            @Override
            public void onExecuteDone(ImageExecutor.ExecuteInfo info) {
                // Runs on an executor pool thread, or on the caller's thread when the scheme has
                // no getter.
                handleLoadResult(info, uri);
            }
        });
    }

    private void handleLoadResult(ImageExecutor.ExecuteInfo info, Uri uri) {
        if (info.status != ImageExecutor.Status.EXECUTE_OK) {
            handleError(uri, info.status);
            return;
        }

        // The fetched stream is written to disk under the original URI string, with the response
        // length passed as the size argument.
        DiskCache.StoreStatus storeStatus = mDiskCache.put(
                uri.toString(), info.stream, info.type, info.length);
        // A skipped store and any other non-OK store status both end as EXECUTE_FAILED, which
        // listeners see as LOAD_UNKNOWN.
        if (storeStatus == DiskCache.StoreStatus.STORE_SKIP) {
            handleError(uri, ImageExecutor.Status.EXECUTE_FAILED);
            return;
        }

        if (storeStatus != DiskCache.StoreStatus.STORE_OK) {
            handleError(uri, ImageExecutor.Status.EXECUTE_FAILED);
            return;
        }

        // After storing, the image is delivered by reading it back from the cache, so listeners
        // get the cached file's URI rather than the network one.
        if (!tryLoadFromCache(uri)) {
            handleError(uri, ImageExecutor.Status.EXECUTE_FAILED);
        }
    }

    private void handleError(Uri originalUri, ImageExecutor.Status error) {
        ImageInfo.LoadStatus status = ImageInfo.LoadStatus.LOAD_UNKNOWN;
        // EXECUTE_FAILED maps to LOAD_UNKNOWN. EXECUTE_GIF and EXECUTE_OK have no case and fall
        // through to LOAD_UNKNOWN as well.
        switch (error) {
            case EXECUTE_OUT_OF_QUEUE:
                status = ImageInfo.LoadStatus.LOAD_OUT_OF_QUEUE;
                break;
            case EXECUTE_UNSUPPORTED:
                status = ImageInfo.LoadStatus.LOAD_UNSUPPORTED;
                break;
            case EXECUTE_FAILED:
                status = ImageInfo.LoadStatus.LOAD_UNKNOWN;
                break;
            case EXECUTE_INCOMPLETE:
                status = ImageInfo.LoadStatus.LOAD_INCOMPLETE;
                break;
            case EXECUTE_OOM:
                status = ImageInfo.LoadStatus.LOAD_OOM;
                break;
            default:
                status = ImageInfo.LoadStatus.LOAD_UNKNOWN;
                break;
        }

        // The sign given here is replaced for each listener in finishPendings.
        ImageInfo info = ImageInfo.error(status, 0);
        finishPendings(originalUri, info);
    }

    private void finish(Uri originalUri, Uri uri) {
        // The type is detected from the file at the URI's path; a null type marks the result
        // LOAD_UNSUPPORTED but keeps the URI.
        ImageType type = ImageUtils.decodeForType(uri.getPath());
        ImageInfo.LoadStatus status = ImageInfo.LoadStatus.LOAD_OK;

        if (type == null) {
            status = ImageInfo.LoadStatus.LOAD_UNSUPPORTED;
        }

        ImageInfo info = new ImageInfo(status, type, uri, 0);
        finishPendings(originalUri, info);
    }

    private void finishPendings(Uri originalUri, ImageInfo baseInfo) {
        List<ExecuteItem> pendings = null;
        // The list is copied and removed under the lock, so a request added afterwards starts a
        // new pending list and is not answered by this result. A URI with no pending list produces
        // no callbacks.
        synchronized (mPendings) {
            List<ExecuteItem> items = mPendings.get(originalUri);
            if (items != null) {
                pendings = new ArrayList<>(items);
                mPendings.remove(originalUri);
            } else {
                pendings = new ArrayList<>();
            }
        }

        for (final ExecuteItem item : pendings) {
            final ImageLoaderListener listener = item.listener;
            // Each listener gets its own copy, so setting its sign does not touch the others.
            final ImageInfo info = new ImageInfo(baseInfo);
            info.sign = item.sign;

            // Callbacks are posted to the handler rather than called here, since this may run on a
            // pool thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadingEnd(info);
                }
            });
        }
    }

    /**
     * Purges under the same lock that guards cache lookups.
     */
    public boolean clearDiskCache() {
        synchronized (mDiskCache) {
            return mDiskCache.purge();
        }
    }

    /**
     * One waiting request: its listener, its stamp from sign() and the normalized URI it waits on.
     */
    class ExecuteItem {
        ImageLoaderListener listener;
        long sign;
        Uri uri;
    }

    public interface ImageLoaderListener {
        void onLoadingEnd(ImageInfo info);
    }
}
