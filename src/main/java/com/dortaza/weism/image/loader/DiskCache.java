/*
 * Contract for a disk cache keyed by URI string. Files are stored from a stream along with their
 * image type and a size argument, and the cache also supports removal, a full purge and a load
 * step. Entries are handed out as AutoFile objects that carry a reference count.
 */
package com.dortaza.weism.image.loader;

import com.dortaza.weism.image.ImageType;

import java.io.File;
import java.io.InputStream;

public interface DiskCache {

    AutoFile get(String uri);
    StoreStatus put(String uri, InputStream stream, ImageType type, long max);
    void remove(String uri);
    boolean purge();
    void load();

    enum StoreStatus {
        STORE_OK,
        STORE_INCOMPLETE,
        STORE_SKIP,
        STORE_FAILED,
    }

    class AutoFile {
        String file;
        Integer count;

        AutoFile(String file) {
            this.file = file;
            count = 0;
        }

        AutoFile inc() {
            synchronized (this) {
                ++count;
            }
            return this;
        }

        /**
         * Lowers the count and deletes the backing file when the count reaches zero; the count
         * starts at zero, so each dec has to follow an inc.
         */
        synchronized AutoFile dec() {
            synchronized (this) {
                --count;
                if (count == 0) {
                    File f = new File(file);
                    f.delete();
                }
                return this;
            }
        }

        String file() {
            return file;
        }
    }
}
