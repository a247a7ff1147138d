package stubs.host;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Stand-in for the device's download service behind android.app.DownloadManager (Robolectric's
 * shadow keeps the requests but downloads nothing): Device.idle() fetches each enqueued request
 * from its URI (the stand-in server, through the hosts file), writes it to the request's file
 * destination and broadcasts ACTION_DOWNLOAD_COMPLETE; query answers the id, status, local file
 * name and media type of what was fetched. Registered in robolectric.properties.
 */
@Implements(DownloadManager.class)
public class Downloads extends ShadowDownloadManager {
    private static final List<Long> sPending = new ArrayList<>();
    /** id to {status, local file name, media type} */
    private static final Map<Long, Object[]> sDone = new HashMap<>();

    @Resetter
    public static void reset() {
        ShadowDownloadManager.reset();
        sPending.clear();
        sDone.clear();
    }

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        sPending.add(id);
        return id;
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID,
                DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_LOCAL_FILENAME,
                DownloadManager.COLUMN_MEDIA_TYPE});
        for (long id : ((ShadowQuery) Shadow.extract(query)).getIds()) {
            Object[] done = sDone.get(id);
            if (getRequest(id) != null) {
                cursor.addRow(done == null ? new Object[] {id, DownloadManager.STATUS_PENDING, null, null}
                        : new Object[] {id, done[0], done[1], done[2]});
            }
        }
        return cursor;
    }

    /** Downloads what was enqueued and tells the app; returns whether there was anything. */
    static boolean deliver(Context context) {
        if (sPending.isEmpty()) {
            return false;
        }
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Downloads shadow = Shadow.extract(manager);
        while (!sPending.isEmpty()) {
            long id = sPending.remove(0);
            if (shadow.getRequest(id) == null) {
                continue; // removed before it ran
            }
            ShadowRequest request = Shadow.extract(shadow.getRequest(id));
            File file = new File(request.getDestination().getPath());
            Object[] done = {DownloadManager.STATUS_FAILED, null, null};
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
                for (android.util.Pair<String, String> h : request.getRequestHeaders()) {
                    c.addRequestProperty(h.first, h.second);
                }
                if (c.getResponseCode() == 200) {
                    file.getParentFile().mkdirs();
                    try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        in.transferTo(out);
                    }
                    done = new Object[] {DownloadManager.STATUS_SUCCESSFUL, file.getPath(), c.getContentType()};
                }
            } catch (Exception e) {
                // a failed download is reported as such
            }
            request.setStatus((Integer) done[0]);
            sDone.put(id, done);
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        return true;
    }
}
