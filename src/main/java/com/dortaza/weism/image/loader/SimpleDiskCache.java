/*
 * Stores downloaded image files in one directory and indexes them in an in-memory LRU map. Each
 * entry is keyed by the MD5-based key of its URL. put copies a stream into a file named from a day
 * prefix, an underscore, the key and an image extension, and indexes the file only when exactly
 * the expected length was written. load walks the directory tree and re-indexes every non-empty
 * file, recovering its key from the file name. When an entry leaves the map through eviction,
 * replacement or removal, its AutoFile gets dec, which balances the inc done on insert.
 */
package com.dortaza.weism.image.loader;

import android.support.v4.util.LruCache;

import com.dortaza.weism.image.ImageType;
import com.dortaza.weism.util.FileSystem;
import com.dortaza.weism.util.Log;
import com.dortaza.weism.util.Sign;
import com.dortaza.weism.util.Time;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimpleDiskCache implements DiskCache {

    private static final String TAG = SimpleDiskCache.class.getCanonicalName();

    private static Pattern sPicSuffix = Pattern.compile(".*(\\.jpg|\\.gif|\\.bmp|\\.jpeg)");

    /**
     * The hook forwards to the outer entryRemoved so that method decides what happens to a
     * released entry. sizeOf is not overridden, so maxSize counts entries.
     */
    class Cache extends LruCache<String, AutoFile> {
        public Cache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected void entryRemoved(boolean evicted, String key,
                                    AutoFile oldValue, AutoFile newValue) {
            Log.i("cache", "remove " + key);
            SimpleDiskCache.this.entryRemoved(evicted, key, oldValue, newValue);
        }

    }

    private ConcurrentHashMap<String, Boolean> mPending;
    private String mDir;
    private Cache mCache;

    /**
     * LruCache calls this for evictions, for values replaced by put, for remove and for evictAll.
     * The old value is therefore released exactly once per insert.
     */
    protected void entryRemoved(boolean evicted, String key,
                                AutoFile oldValue, AutoFile newValue) {
        oldValue.dec();
    }

    /**
     * The map starts empty. load() must run before files already on disk can be found.
     */
    SimpleDiskCache(String dir, int size) {
        mDir = dir;
        mCache = new Cache(size);
    }

    private String path(String file) {
        return mDir + "/" + file;
    }

    /**
     * A given key is reused, otherwise one is computed from the URL. For example, TYPE_JPEG gives
     * "<yyyy-MM-dd>_<key>.jpg". A type with no extension falls back to the URL's extension, and a
     * URL with none gives a name without an extension.
     */
    private String fileFromUrl(String url, String key, ImageType type) {
        if (null == key) {
            key = key(url);
        }

        // The same URL stored on different days gets different file names. keyFromFile strips this
        // prefix again.
        String date_prefix = new SimpleDateFormat("yyyy-MM-dd").format(Time.now());

        key = date_prefix + "_" + key;

        String t = imageTypeToExtension(type);
        if (null == t || t.isEmpty()) {
            Matcher m = sPicSuffix.matcher(url.toLowerCase());
            if (m.find()) {
                key += m.group(1);
            }
        } else {
            key += t;
        }
        return key;
    }

    // strips the extension and the date prefix
    private String keyFromFile(String file) {
        // Both patterns are non-greedy. The first removes from the first dot to the end, and the
        // second removes up to and including the first underscore, which sits right after the day
        // prefix; "<day>_abc.gif" gives "abc".
        return file.replaceFirst("\\..*?$", "").replaceFirst("^.*?_", "");
    }

    private String key(String url) {
        return Sign.md5Key(url);
    }

    @Override
    public AutoFile get(String url) {
        // Returns null when the URL has no entry. A hit also marks the entry as most recently
        // used.
        return mCache.get(key(url));
    }

    /**
     * Any type without a case, including an unknown one, yields "". fileFromUrl then takes the
     * extension from the URL.
     */
    private final String imageTypeToExtension(ImageType type) {
        String extension = "";
        switch (type) {
            case TYPE_GIF: {
                extension = ".gif";
            }
            break;
            case TYPE_PNG: {
                extension = ".png";
            }
            break;
            case TYPE_JPEG: {
                extension = ".jpg";
            }
            break;
            case TYPE_BMP: {
                extension = ".bmp";
            }
            break;
            default: {
            }
            break;
        }
        return extension;
    }

    @Override
    public StoreStatus put(String url, InputStream stream, ImageType type, long length) {
        StoreStatus status;
        // Local file URLs are not copied and are reported as STORE_SKIP.
        if (url.startsWith("file://")) {
            status = StoreStatus.STORE_SKIP;
        } else {
            String key = key(url);
            String file = fileFromUrl(url, key, type);
            String path = path(file);
            Log.i(TAG, url);
            Log.i(TAG, path);

            status = StoreStatus.STORE_OK;
            try {
                // Opening a path that already exists, such as the same URL stored twice on one
                // day, truncates the old file.
                OutputStream os = new BufferedOutputStream(new FileOutputStream(path));

                try {
                    long copied = FileSystem.copy(stream, os);
                    // A short or long copy compared with the expected length counts as incomplete.
                    // The file is then deleted rather than indexed.
                    if (copied != length) {
                        status = StoreStatus.STORE_INCOMPLETE;
                    }
                } catch (IOException e) {
                    Log.i(TAG, "error 1");
                    status = StoreStatus.STORE_INCOMPLETE;
                    e.printStackTrace();
                } finally {
                    // Closing also flushes the buffered bytes. A failed close can leave the file
                    // short, so it also downgrades the status.
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(TAG, "error 4");
                        status = StoreStatus.STORE_INCOMPLETE;
                    }
                }
            } catch (FileNotFoundException e) {
                Log.i(TAG, "error 3");
                status = StoreStatus.STORE_FAILED;
                e.printStackTrace();
                // The file could not be created, so there is nothing to delete or index.
                return status;
            }
            Log.i(TAG, "dxssx " + "ok: " + key + ", " + path);
            if (status == StoreStatus.STORE_OK) {
                // Inserting under an existing key replaces that entry, and entryRemoved decrements
                // its AutoFile.
                put(key, path);
                status = StoreStatus.STORE_OK;
            } else {
                // Removes the partial file so a later load() cannot index it.
                new File(path).delete();
            }
        }

        return status;
    }

    private void loadFile(File f) {
        try {
            FileInputStream fs = new FileInputStream(f);
            try {
                // For a FileInputStream, available() reports the bytes left. Zero therefore means
                // an empty file, which is deleted instead of indexed. Files that cannot be opened
                // or read are skipped.
                if (fs.available() == 0) {
                    f.delete();
                    return;
                }
            } finally {
                fs.close();
            }
        } catch (FileNotFoundException e) {
            return;
        } catch (IOException e) {
            return;
        }

        String key = keyFromFile(f.getName());
        Log.i(TAG, "dxssx " + "load: " + key + ", " + f.getAbsolutePath());
        put(key, f.getAbsolutePath());
    }

    private void put(String key, String file) {
        // The new AutoFile is incremented before insertion, so the map holds one reference per
        // entry until entryRemoved releases it.
        mCache.put(key, new AutoFile(file).inc());
    }

    private void loadDirectory(File d) {
        // listFiles returns null when the path is not a directory or cannot be read.
        File[] fs = d.listFiles();
        if (null == fs) {
            return;
        }

        for (int i = 0; i < fs.length; ++i) {
            File f = fs[i];
            if (f.isDirectory()) {
                loadDirectory(f);
            } else {
                loadFile(fs[i]);
            }
        }
    }

    @Override
    public void load() {
        // Creates the directory if needed before scanning it. Files that resolve to the same key,
        // such as one URL stored on different days, replace each other in listing order.
        File dir = FileSystem.mkdirs(mDir, true);
        loadDirectory(dir);
    }

    @Override
    public void remove(String file) {
        // Takes a file name, not a URL, and recovers its key. The removal triggers entryRemoved.
        String key = keyFromFile(file);
        mCache.remove(key);
    }

    @Override
    public boolean purge() {
        // Evicting first releases every AutoFile before the directory's files are deleted. The
        // result is clearDir's.
        mCache.evictAll();
        boolean result = FileSystem.clearDir(mDir);
        return result;
    }

}
