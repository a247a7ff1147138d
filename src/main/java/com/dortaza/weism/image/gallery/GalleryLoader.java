/*
 * Lists the image buckets of the external media store as Gallery objects, one per bucket, through
 * one shared instance. load() runs a grouped provider query on an AsyncTask background thread.
 * Then, on the main thread, it copies the rows into the instance's gallery list and passes that
 * list to the listener. Once a list is held and no refresh is asked for, load() answers at once
 * with STATUS_OK and the same list.
 */
package com.dortaza.weism.image.gallery;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.dortaza.weism.App;
import com.dortaza.weism.data.basic.Status;

import java.util.ArrayList;
import java.util.List;

public class GalleryLoader {
    private static GalleryLoader sLoader;
    /**
     * Aggregate column giving each bucket's latest date taken, and an order that sorts buckets by
     * that latest date, most recent first.
     */
    private static String sMaxDateTaken;
    private static String sOrderBy;

    static {
        sLoader = new GalleryLoader();
        sMaxDateTaken = String.format("MAX(%s)", MediaStore.Images.Media.DATE_TAKEN);
        sOrderBy = String.format("MAX(%s) DESC", MediaStore.Images.Media.DATE_TAKEN);
    }

    private List<Gallery> mGalleries;

    private GalleryLoader() {

    }

    public static GalleryLoader getInstance() {
        return sLoader;
    }

    public void load(final long session, final GalleryListListener listener, boolean refresh) {
        if (mGalleries == null || refresh) {
            // Status is qualified here because AsyncTask declares its own nested Status type
            AsyncTask task = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    GalleryListResult external = query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                    // A non-OK query result is collapsed to STATUS_UNKNOWN_ERR with no galleries.
                    GalleryListResult result = new GalleryListResult();
                    result.status = com.dortaza.weism.data.basic.Status.STATUS_UNKNOWN_ERR;
                    result.galleries = new ArrayList<>();

                    if (external.status == com.dortaza.weism.data.basic.Status.STATUS_OK) {
                        result.status = com.dortaza.weism.data.basic.Status.STATUS_OK;
                        result.galleries.addAll(external.galleries);
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(Object o) {
                    GalleryListResult result = (GalleryListResult) o;
                    if (result.status == com.dortaza.weism.data.basic.Status.STATUS_OK) {
                        if(mGalleries == null) {
                            mGalleries = new ArrayList<>();
                        }
                        // The same list object is cleared and refilled on each successful refresh,
                        // so a list handed to an earlier listener changes along with it.
                        mGalleries.clear();
                        mGalleries.addAll(result.galleries);
                    }

                    // On failure the previous list is passed, or null if nothing was ever loaded.
                    listener.onGalleryListLoaded(session, result.status, mGalleries);
                }
            };
            task.execute();
        } else {
            listener.onGalleryListLoaded(session, Status.STATUS_OK, mGalleries);
        }
    }

    /**
     * Builds one Gallery per result row. The columns are read by position, so the projection order
     * must match the getInt and getString indexes in the loop. COUNT(*) and the MAX date are
     * per-bucket values only because of the grouping the selection adds.
     */
    private static GalleryListResult query(Uri volume) {
        ContentResolver resolver = App.getCurrentApplication().getContentResolver();
        String [] projection = {
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATA,
                "COUNT(*)",
                sMaxDateTaken,
        };
        // The selection closes the WHERE clause early to group rows by bucket
        Cursor cursor = resolver.query(volume, projection, "1) GROUP BY (1", null, sOrderBy);

        GalleryListResult result = new GalleryListResult();
        result.status = Status.STATUS_OK;
        result.galleries = new ArrayList<>();

        // A null cursor means the provider query failed, and the empty list is returned with an
        // error status.
        if (cursor == null) {
            result.status = Status.STATUS_UNKNOWN_ERR;
            return result;
        }

        while (cursor.moveToNext()) {
            int bucketId = cursor.getInt(0);
            String name = cursor.getString(1);
            String cover = cursor.getString(2);
            int count = cursor.getInt(3);
            int dateTaken = cursor.getInt(4);

            Gallery gallery = new Gallery(bucketId, name, dateTaken, cover, count);
            result.galleries.add(gallery);
        }

        cursor.close();
        return result;
    }

    public interface GalleryListListener {
        void onGalleryListLoaded(long session, Status status, List<Gallery> galleries);
    }

    private static class GalleryListResult {
        Status status;
        List<Gallery> galleries;
    }
}
