/*
 * Wraps java.io work for the app: copying streams, creating and clearing directories, reading and
 * writing whole files as text, storing string lists as JSON arrays, and extracting a zip's first
 * entry. Most methods report failure through a boolean or null rather than throwing. copy and
 * doUnzip throw IOException, and unzip turns that into false. storeStringList writes through
 * storeString, and loadStringList parses text read by textFromFile. Paths under external storage
 * come from getAppSDPath.
 */
package com.dortaza.weism.util;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class FileSystem {

    private static final String TAG = FileSystem.class.getCanonicalName();
    private static final String APP_PATH = "/weism";
    private static final int BUFFER_SIZE = 65536;

    /**
     * Copies until end of stream and returns the byte count. Neither stream is closed, so the
     * caller owns both. Only a negative read ends the loop, so a read of 0 just repeats.
     */
    public static long copy(InputStream is, OutputStream os) throws IOException {
        long count = 0;
        int n;
        byte[] buffer = new byte[BUFFER_SIZE];

        while (true) {
            n = is.read(buffer, 0, BUFFER_SIZE);
            if (n < 0) {
                Log.i(TAG, "dxssx count: " + String.valueOf(n));
                break;
            }
            count += n;
            os.write(buffer, 0, n);
        }

        return count;
    }

    /**
     * Returns null only when the path exists as a non-directory and clear is false. With clear,
     * that file is deleted and a directory is made in its place. The returned File is built from
     * the path whether or not creation succeeded.
     */
    public static File mkdirs(String path, boolean clear) {
        File dir = new File(path);

        if (dir.exists()) {
            if (!dir.isDirectory()) {
                if (clear) {
                    dir.delete();
                    dir.mkdirs();
                } else {
                    dir = null;
                }
            }
        } else {
            dir.mkdirs();
        }

        return dir;
    }

    /**
     * True when the path already exists, file or directory; otherwise an empty file is written
     * through storeString.
     */
    public static boolean makeEmptyFile(String path) {
        File f = new File(path);
        return f.exists() || storeString(f.getAbsolutePath(), "");
    }

    /**
     * The result is the external storage root, then "/weism", then path, so path should start with
     * a separator; e.g. "/cache" gives "<root>/weism/cache".
     */
    public static String getAppSDPath(String path) {
        return Environment.getExternalStorageDirectory().toString() + APP_PATH
                + path;
    }

    public static boolean textToFile(String text, String path) {
        return textToFile(text, new File(path));
    }

    /**
     * Encodes with the platform default charset and overwrites any existing file; returns false on
     * any IOException.
     */
    public static boolean textToFile(String text, File file) {
        boolean ok = false;
        OutputStream fos = null;
        try {
            fos = new FileOutputStream(file);

            fos.write(text.getBytes());

            fos.close();
            ok = true;
        } catch (IOException e) {
            IOUtils.closeQuietly(fos);
        }

        return ok;
    }

    /**
     * Every line gets "\n" appended, the last one included, so "a\r\nb" comes back as "a\nb\n".
     * Returns null on a read error, and the stream is left open for the caller.
     */
    public static String textFromStream(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder buffer = new StringBuilder();
        String line;
        String fileAllData = null;

        try {
            while ((line = reader.readLine()) != null) {
                buffer.append(line).append("\n");
            }
            fileAllData = buffer.toString();
        } catch (IOException e) {
        }

        return fileAllData;
    }

    public static String textFromFile(File file) {
        return textFromFile(file.getAbsolutePath());
    }

    /**
     * Null when the file can't be opened. The stream is closed here after textFromStream has read
     * it.
     */
    public static String textFromFile(String path) {
        String fileAllData;
        try {
            FileInputStream fis = new FileInputStream(new File(path));

            fileAllData = textFromStream(fis);

            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            fileAllData = null;
            e.printStackTrace();
        }

        return fileAllData;
    }

    /**
     * Appends to the caller's list rather than replacing it. Returns false for a missing file,
     * text that isn't a JSON array, or an element that can't be read as a string; elements added
     * before such a failure stay in the list.
     */
    public static boolean loadStringList(String path, List<String> infos) {
        String fileAllData = FileSystem.textFromFile(path);

        boolean parsed = false;
        if (fileAllData != null) {
            JSONArray jarr;
            try {
                jarr = new JSONArray(fileAllData);
            } catch (JSONException e1) {
                return false;
            }

            for (int i = 0; i < jarr.length(); ++i) {
                try {
                    infos.add(jarr.getString(i));
                } catch (JSONException e) {
                    return false;
                }
            }

            parsed = true;
        }

        return parsed;
    }

    /**
     * Writes the whole list as one JSON array, the form loadStringList reads back.
     */
    public static boolean storeStringList(String path, List<String> infos) {
        JSONArray jarr = new JSONArray();
        for (String info : infos) {
            jarr.put(info);
        }
        return FileSystem.storeString(path, jarr.toString());
    }

    /**
     * Overwrites the file with the string's platform-default-charset bytes; returns false on
     * IOException.
     */
    public static boolean storeString(String path, String infoPack) {
        boolean saved = false;
        FileOutputStream fo = null;
        try {
            File f = new File(path);
            fo = new FileOutputStream(f);
            byte[] buffer = infoPack.getBytes();
            fo.write(buffer);
            fo.close();
            saved = true;
        } catch (IOException e) {
            e.printStackTrace();
            IOUtils.closeQuietly(fo);
        }

        return saved;
    }

    /**
     * Recurses into directories but deletes only files, so directories themselves stay in place.
     * It stops and returns false at the first file that fails to delete.
     */
    private static boolean clearItem(File item) {
        if (item.isDirectory()) {
            for (File sub : item.listFiles()) {
                if (!clearItem(sub)) {
                    return false;
                }
            }

            return true;
        } else {
            return item.delete();
        }
    }

    public static boolean clearDir(String path) {
        // only directories belonging to the app may be cleared
        if (path.contains("weism")) {
            File dir = new File(path);
            // A directory that doesn't exist counts as already cleared.
            return !dir.exists() || clearItem(dir);
        } else {
            return false;
        }
    }

    public static boolean delete(String path) {
        return delete(new File(path));
    }

    public static boolean delete(File file) {
        return file.delete();
    }

    public static String[] paths(String path) {
        File file = new File(path);

        // The parent is null for a bare name with no separator; e.g. "a.txt" gives {null,
        // "a.txt"}.
        return new String[]{file.getParent(), file.getName()};
    }

    /**
     * Only the first entry is extracted, and it is written to targetPath whatever the entry's
     * name. An archive with no entries throws. Closing the zip stream also closes the file stream
     * beneath it.
     */
    private static void doUnzip(String sourcePath, String targetPath) throws IOException {
        InputStream sourceStream = new FileInputStream(new File(sourcePath));
        ZipInputStream zipInputStream = new ZipInputStream(sourceStream);
        try {
            ZipEntry zipEntry = zipInputStream.getNextEntry();
            if (zipEntry != null) {
                File target = new File(targetPath);
                if (target.exists()) {
                    target.delete();
                }
                OutputStream targetStream = new FileOutputStream(target);
                try {
                    copy(zipInputStream, targetStream);
                } finally {
                    targetStream.close();
                }
            } else {
                throw new IOException("extracting zip failed");
            }
        } finally {
            zipInputStream.close();
        }
    }

    public static boolean unzip(String sourcePath, String targetPath) {
        boolean ok;
        try {
            doUnzip(sourcePath, targetPath);
            ok=true;
        } catch (IOException e) {
            e.printStackTrace();
            ok=false;
        }

        return ok;
    }
}
