/*
 * Wraps the Android DownloadManager to save URLs into the app's download directory, tracking each
 * download both by URL and by DownloadManager id. download enqueues a request, optionally sending
 * NetService's cookies, and records a DownloadItem in both maps. A completion broadcast finds the
 * item by id, reads its media type and local file, marks it FINISHED and posts a notification that
 * opens the file. The singleton is built when the class loads, so App.getCurrentApplication() must
 * already be set.
 */
package com.dortaza.weism.net;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.service.BackgroundService;
import com.dortaza.weism.util.FileSystem;
import com.dortaza.weism.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.cookie.Cookie;

public class MyDownloadManager {
    private static String TAG = MyDownloadManager.class.getCanonicalName();
    private static MyDownloadManager sInstance = new MyDownloadManager();
    /**
     * Both maps point at the same DownloadItem objects. The id map lets the completion receiver
     * find an item.
     */
    private Map<String, DownloadItem> mMap = new ConcurrentHashMap<>();
    private Map<Long, DownloadItem> mReferenceMap = new ConcurrentHashMap<>();

    public static class DownloadItem {
        public String url;
        public String description;
        public Status status;
        public long reference;
        public Uri localURI;
        public String mimeType;
        DownloadItem(String u){
            url = u;
            status = Status.DOWNLOADING;
        }
    }

    private DownloadManager mManager = null;
    private NotificationCompat.Builder mBuilder = null;
    /**
     * Incremented before each completion notification, so every notification gets its own id and
     * does not replace the last one.
     */
    private int mSeq = 0;

    public static MyDownloadManager getInstance() {
        return sInstance;
    }

    public enum Status {DOWNLOADING,FAILED,FINISHED,}

    private String mRoot;

    private MyDownloadManager() {
        mManager = (DownloadManager) App
                .getCurrentApplication().getSystemService(Context.DOWNLOAD_SERVICE);

        mBuilder = new NotificationCompat.Builder(App.getCurrentApplication());
        mRoot = App.getCurrentApplication().getDownloadPath("");
        FileSystem.mkdirs(mRoot, true);

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The receiver is registered on the application context once, for the singleton's
        // lifetime.
        App.getCurrentApplication().registerReceiver(mReceiver, filter);
    }

    private Uri getURI(String file) {
        // For example, "a.pdf" gives a file URI for "<mRoot>/a.pdf".
        File f = new File(String.format("%s/%s", mRoot, file));
        return Uri.fromFile(f);
    }

    public void download(String url, String description, boolean retry) {
        download(url, description, retry, true);
    }

    /**
     * Repeating a URL without retry returns at once, whatever that download's state. With retry,
     * the old download is first removed from the DownloadManager and its id dropped, and then a
     * fresh one is enqueued.
     */
    public void download(String url, String description, boolean retry, boolean use_cookie) {
        DownloadItem item = mMap.get(url);
        if (null != item) {
            if (!retry) {
                return;
            } else {
                mMap.remove(item);
                mReferenceMap.remove(item.reference);
                mManager.remove(item.reference);
            }
        }

        item = new DownloadItem(url);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        if (use_cookie) {
            String cookies = getCookies();
            request.addRequestHeader("Cookie", cookies);
        }

        request.setTitle(App.getCurrentApplication().getString(R.string.app_name));
        request.setDescription(description);
        // The description is also the destination file name, so it must be a usable relative name
        // under mRoot.
        Uri uri = getURI(description);
        request.setDestinationUri(uri);
        item.description = description;

        // allowScanningByMediaScanner exists only from API 11.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
        }

        mMap.put(url, item);

        // The id is known only once enqueue returns, so the id map is filled after it.
        item.reference = mManager.enqueue(request);
        mReferenceMap.put(item.reference, item);
    }

    /**
     * Builds the header value as name=value pairs joined by ";"; for example, "a=1;b=2".
     */
    private String getCookies() {
        List<Cookie> cookies = NetService.instance().getCookies();
        List<String> outputs = new ArrayList<>();
        for (Cookie c: cookies) {
            outputs.add(c.getName()+"="+c.getValue());
        }
        return StringUtils.join(";", outputs);
    }

    /**
     * Returns the live item, or null if the URL was never requested. Its status stays DOWNLOADING
     * until a completion broadcast reports a local file.
     */
    public DownloadItem queryDownloadStatus(String url) {
        DownloadItem item = mMap.get(url);
        return item;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ids not in mReferenceMap, including other apps' downloads, are ignored.
            long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            DownloadItem item = mReferenceMap.get(reference);
            if (null != item) {
                String[] results = query(item.reference, new String[]{
                        DownloadManager.COLUMN_MEDIA_TYPE, DownloadManager.COLUMN_LOCAL_FILENAME
                });
                String mimetype = results[0];
                String filename = results[1];
                // A null local file name leaves the item as it was, still DOWNLOADING.
                if (null != filename) {
                    item.localURI = Uri.fromFile(new File(filename));
                    item.status = Status.FINISHED;
                    item.mimeType = mimetype;

                    String msg = App.getCurrentApplication().getString(R.string.download_completed,
                            item.description, item.localURI);

                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    i.setDataAndType(item.localURI, mimetype);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mBuilder.setContentTitle(msg)
                            .setContentIntent(PendingIntent.getActivity(App.getCurrentApplication(), 0, i, 0))
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentText(msg)
                            .setTicker(msg)
                            .setAutoCancel(true);
                    Notification n = mBuilder.build();
                    // The pre-increment gives the first notification id 1.
                    BackgroundService.show(TAG, ++mSeq, n);
                }
            }
        }
    };

    /**
     * Returns the values as strings in column order. All are null when no row matches the id. The
     * cursor is closed before returning.
     */
    private String[] query(long reference, String[] columns) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(reference);
        String[] results = new String[columns.length];
        Cursor download = mManager.query(query);
        if(download.moveToFirst()){
            for (int i = 0; i < columns.length; ++i) {
                int idx = download.getColumnIndex(columns[i]);
                results[i] = download.getString(idx);
            }
        }
        download.close();

        return results;
    }
}
