/*
 * Represents one image bucket from the media store. It is built from a bucket row with a cover
 * path and an image count, and load() fills its image list by querying the external images
 * provider for that bucket. The query runs on an AsyncTask background thread. Its result is
 * applied to the shared image list and count in onPostExecute, and then the listener is told. When
 * a list is already held and no refresh is asked for, the listener is called at once on the
 * caller's thread.
 */
package com.dortaza.weism.image.gallery;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.dortaza.weism.App;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.content.Image;

import java.util.ArrayList;
import java.util.List;

public class Gallery {
    /**
     * Selection that matches one bucket id through a bound argument, and an order that puts the
     * most recently taken image first; both are built once in the static block.
     */
    static private String sWhere;
    static private String sOrderBy;
    private String mName;
    private Image mCover;
    private int mCount;
    private List<Image> mImages;
    private int mBucketId;
    private int mDateTaken;

    static {
        sWhere = String.format("%s=?", MediaStore.Images.Media.BUCKET_ID);
        sOrderBy = String.format("%s DESC", MediaStore.Images.Media.DATE_TAKEN);
    }

    public Gallery(int bucketId, String name, int dateTaken, String cover, int count) {
        mBucketId = bucketId;
        // A null bucket name becomes an empty string, so name() never returns null.
        mName = (name == null ? "" : name);
        mDateTaken = dateTaken;

        String coverPath = "file://" + cover;
        mCover = new Image(coverPath, coverPath);
        // The count comes from the caller until a successful load replaces it with the size of the
        // loaded list.
        mCount = count;
    }

    public void addImage(String path) {
        // The list is created lazily, so images() returns null until addImage or a successful load
        // has run.
        if (mImages == null) {
            mImages = new ArrayList<>();
        }
        mImages.add(new Image(path, path));
    }

    public String name() {
        return mName;
    }

    public String cover() {
        return mCover.thumbnail;
    }

    public int count() {
        return mCount;
    }

    public List<Image> images() {
        return mImages;
    }

    public void load(final long session, final GalleryListener listener, boolean refresh) {
        // A fresh query runs when no list has been loaded yet or the caller asks for a refresh;
        // otherwise the held list is reported as loaded with STATUS_OK.
        if (mImages == null || refresh) {
            // Status is qualified here because AsyncTask declares its own nested Status type
            AsyncTask task = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    GalleryResult external = query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mBucketId);

                    // Only a STATUS_OK query result is copied; any other outcome is reported as
                    // STATUS_UNKNOWN_ERR with an empty list.
                    GalleryResult result = new GalleryResult();
                    result.status = com.dortaza.weism.data.basic.Status.STATUS_UNKNOWN_ERR;
                    result.images = new ArrayList<>();

                    if (external.status == com.dortaza.weism.data.basic.Status.STATUS_OK) {
                        result.status = com.dortaza.weism.data.basic.Status.STATUS_OK;
                        result.images.addAll(external.images);
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(Object o) {
                    // onPostExecute runs on the main thread, so the shared list is changed only
                    // there and never from the background query.
                    GalleryResult result = (GalleryResult) o;
                    if (result.status == com.dortaza.weism.data.basic.Status.STATUS_OK) {
                        if (mImages == null) {
                            mImages = new ArrayList<>();
                        }
                        // The existing list is cleared and refilled rather than replaced, so a
                        // caller holding the list from images() sees the new contents.
                        mImages.clear();
                        mImages.addAll(result.images);
                        mCount = mImages.size();
                    }

                    // The listener is called on failure too, with the error status and the list
                    // left as it was, which may still be null; session is passed back unchanged.
                    listener.onGalleryLoaded(session, result.status, Gallery.this);
                }
            };
            task.execute();
        } else {
            listener.onGalleryLoaded(session, Status.STATUS_OK, this);
        }
    }

    /**
     * Runs on the background thread and reads only the DATA column of rows in the given bucket,
     * newest first. It returns STATUS_OK with a possibly empty list, or STATUS_UNKNOWN_ERR with an
     * empty list when the resolver returns no cursor.
     */
    private static GalleryResult query(Uri volume, int bucketId) {
        ContentResolver resolver = App.getCurrentApplication().getContentResolver();
        String [] projection = {
                MediaStore.Images.Media.DATA,
        };
        Cursor cursor = resolver.query(volume, projection,
                sWhere, new String[]{String.valueOf(bucketId)}, sOrderBy);

        GalleryResult result = new GalleryResult();
        result.status = Status.STATUS_OK;
        result.images = new ArrayList<>();
        if (cursor == null) {
            result.status = Status.STATUS_UNKNOWN_ERR;
            return result;
        }

        while (cursor.moveToNext()) {
            String path = "file://" + cursor.getString(0);
            Image image = new Image(path, path);
            result.images.add(image);
        }

        cursor.close();
        return result;
    }

    public interface GalleryListener {
        void onGalleryLoaded(long session, Status status, Gallery gallery);
    }

    private static class GalleryResult {
        Status status;
        List<Image> images;
    }
}
