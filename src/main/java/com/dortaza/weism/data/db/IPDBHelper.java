/*
 * Looks up a location name for an IP address in a read-only SQLite table named qqwry, unpacked
 * from a downloaded zip. init(false) runs prepareDB, which unzips the archive when the database
 * file is missing and then opens it as the shared instance. init(true) only deletes the old zip
 * and starts a new download. A fresh zip is unpacked only while the database file is missing.
 * getInstance stays null until a prepare succeeds.
 */
package com.dortaza.weism.data.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dortaza.weism.App;
import com.dortaza.weism.net.MyDownloadManager;
import com.dortaza.weism.util.FileSystem;
import com.dortaza.weism.util.Log;
import com.dortaza.weism.util.SimpleCrypto;

import java.io.File;
import java.sql.SQLDataException;

public class IPDBHelper {

    private static final String TAG = IPDBHelper.class.getSimpleName();

    private static IPDBHelper sInstance;

    private static final String DB_PATH = App.getCurrentApplication().getExternalPath("/qqwry.db");
    private static final String ZIP_PATH = App.getCurrentApplication().getDownloadPath("/qqwry.zip");

    private SQLiteDatabase mDB;

    public static IPDBHelper getInstance() {
        return sInstance;
    }

    private static boolean prepareDB() {
        boolean success = false;

        // Cleared first, so a failed prepare leaves getInstance returning null rather than an
        // older instance.
        sInstance = null;

        if (!new File(DB_PATH).exists()) {
            if (!new File(ZIP_PATH).exists()) {
                Log.i(TAG, "no zip file");
                return success;
            } else if (!FileSystem.unzip(ZIP_PATH, DB_PATH)) {
                // A zip that fails to unpack is deleted, so a later attempt does not unpack the
                // same archive again.
                new File(ZIP_PATH).delete();
                Log.i(TAG, "unable unzip qqwry file");
                return success;
            }
        }

        try {
            sInstance = new IPDBHelper();
            success = true;
        } catch (Exception e) {
            Log.i(TAG, e.toString());
            // If opening fails, the database file is removed so the next prepare unpacks the zip
            // again.
            new File(DB_PATH).delete();
        }
        return success;
    }

    public static synchronized void init(boolean forceUpdate) {
        if (!forceUpdate) {
            prepareDB();
            return;
        }

        new File(ZIP_PATH).delete();
        MyDownloadManager.getInstance().download(
                "http://download.example/qqwry.php?key=" + SimpleCrypto.getServerKey(),
                "qqwry.zip",
                true,
                false
        );
    }

    private IPDBHelper() throws SQLDataException {
        mDB = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
    }

    // dotted IP ('*' read as 1) to the signed 32-bit form stored in the table
    private String ipToLong(String ip) {
        ip = ip.replace('*', '1');
        String[] parts = ip.split("\\.");

        long sum = 0;
        for (String part : parts) {
            sum = Integer.parseInt(part) + 256 * sum;
        }

        // Sums not below Integer.MAX_VALUE have 2^32 subtracted, as the two MAX_VALUE terms plus 2
        // make 2^32, so 3232235777 becomes -1062731519.
        if (sum < (long) Integer.MAX_VALUE) {
            return String.valueOf(sum);
        } else {
            return String.valueOf(sum - Integer.MAX_VALUE - Integer.MAX_VALUE - 2);
        }
    }

    public synchronized String getLocation(String ip) {
        String intip = ipToLong(ip);
        // Picks the row with the largest ip below the converted value, the start of the range the
        // address falls in; with no such row the result is null.
        String query = "select ip,country from qqwry where ip < " + intip + " order by ip desc limit 1";
        Cursor result = mDB.rawQuery(query, null);
        String country = null;
        if (result.moveToFirst()) {
            country = result.getString(1);
        }
        result.close();
        return country;
    }

    /**
     * Accepts any non-empty string made only of digits, dots and '*'; it does not check how many
     * parts there are or their range.
     */
    public static boolean isIP(String ip) {
        return ip.matches("^[0-9.*]+$");
    }
}
