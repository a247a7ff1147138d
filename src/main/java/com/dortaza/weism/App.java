/*
 * Sets up app-wide state when the process starts and exposes it through a static accessor and path
 * helpers. onCreate stores the instance, builds preferences, then runs initSystem, which starts
 * the database helper, the singleton managers, three image loaders, the text-to-image service, the
 * background service, the working directories, the timer and the IP database. Relative names such
 * as "/tmp" are resolved under the app's external storage root by FileSystem.getAppSDPath. The
 * instance registers with ActivityManager, so board info is saved whenever the last resumed
 * activity pauses.
 */
package com.dortaza.weism;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.dortaza.weism.activity.ActivityManager;
import com.dortaza.weism.data.db.DBContainer;
import com.dortaza.weism.data.db.DBHelper;
import com.dortaza.weism.data.db.IPDBHelper;
import com.dortaza.weism.data.posts.BoardInfoManager;
import com.dortaza.weism.data.posts.BoardManager;
import com.dortaza.weism.data.user.Preferences;
import com.dortaza.weism.data.user.UserManager;
import com.dortaza.weism.image.convertor.TextToImageService;
import com.dortaza.weism.image.loader.ImageLoaderConfig;
import com.dortaza.weism.image.loader.MyImageLoader;
import com.dortaza.weism.image.newloader.LocalImageLoader;
import com.dortaza.weism.image.newloader.SessionDownloader;
import com.dortaza.weism.service.BackgroundService;
import com.dortaza.weism.service.TimerService;
import com.dortaza.weism.util.FileSystem;
import com.dortaza.weism.util.Intenter;
import com.dortaza.weism.util.Time;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiscCache;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.IOException;

public class App extends Application
                 implements DBContainer,
                            ActivityManager.OnAllActivitiesPausedListener {
    private static final String TAG = App.class.getName();

    /**
     * Assigned at the start of onCreate; getCurrentApplication and the static helpers return or
     * use null before that.
     */
    private static App sApp;
    private DBHelper mDB;
    private Preferences mPrefs;
    private boolean mExiting;

    /**
     * Suffixes appended to the app's external storage root to form the working directories.
     */
    private static final String BG_TMP_PATH = "/bg";
    private static final String USER_PATH = "/users";
    public static final String TMP_PATH = "/tmp";

    public String getBGTmpPath() {
        return getExternalPath(BG_TMP_PATH);
    }

    /**
     * For example, name "a1" resolves "/users/a1"; an empty name gives "/users/", which
     * initFileSystem uses to create the parent directory.
     */
    public String getUserPath(String name) {
        return getExternalPath(String.format("%s/%s", USER_PATH, name));
    }

    public String getExternalPath(String name) {
        return FileSystem.getAppSDPath(name);
    }

    @Override
    public void onCreate() {
        // Must come first because initSystem reaches the preferences through
        // getCurrentApplication().
        sApp = this;
        // Preferences must exist before initSystem, which reads them directly and, through
        // initOnlineImageLoader, for the disk cache size.
        sApp.initPreferences();
        sApp.initSystem();
    }

    public void setExiting(boolean e) {
        mExiting = e;
    }

    public boolean exiting() {
        return mExiting;
    }

    private void initSystem() {
        // Same object as mPrefs, fetched through the static accessor.
        Preferences prefs = getCurrentApplication().getPreferences();
        mDB = new DBHelper(this);

        Time.init();
        // init creates the listener list and the activity stack, so it must run before
        // addPausedListener adds to that list.
        ActivityManager.getInstance().init();
        ActivityManager.getInstance().addPausedListener(this);

        BoardInfoManager.getInstance().init();

        UserManager.getInstance().init();
        // UserManager is registered as the reset listener before setUP re-applies the stored
        // username, password and login state.
        mPrefs.setOnUPResetListener(UserManager.getInstance());
        prefs.setUP(prefs.getUsername(),
                    prefs.getPassword(),
                    prefs.getLoginState());

        BoardManager.getInstance().load();

        // Configures the library ImageLoader singleton and LocalImageLoader; MyImageLoader gets
        // its own config on the next lines.
        initImageLoader();
        ImageLoaderConfig loader_config = new ImageLoaderConfig();

        MyImageLoader.getInstance().init(loader_config);

        // Rendered text images are written under the tmp directory root.
        TextToImageService.TIConfig ti_config = new TextToImageService.TIConfig(getTmpPath(""));
        TextToImageService.getInstance().init(ti_config);

        Intent backgroundService = new Intent(this, BackgroundService.class);
        this.startService(backgroundService);

        initFileSystem();
        initTimerService();
        IPDBHelper.init(false);
    }

    private void initDir(String path, boolean ignore_media) {
        // Every directory gets an empty .nomedia file when ignore_media is true, which keeps the
        // Android media scanner from indexing the images stored there.
        FileSystem.mkdirs(path, true);
        if (ignore_media) {
            FileSystem.makeEmptyFile(path + "/.nomedia");
        }
    }

    /**
     * Creates the bg, cache, tmp and users directories, each marked with .nomedia.
     */
    private void initFileSystem() {
        initDir(getBGTmpPath(), true);
        initDir(getExternalPath("/cache"), true);
        initDir(getTmpPath(""), true);
        initDir(getUserPath(""), true);
    }

    /**
     * name is appended with no separator, so callers pass a leading slash: "/a.apk" gives
     * "/download/a.apk".
     */
    public String getDownloadPath(String name) {
        return getExternalPath("/download" + name);
    }

    private void initTimerService() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        TimerService.init();
        // The timer is scheduled at startup only while the screen is on.
        if (pm.isScreenOn()) {
            TimerService.schedule(this, true);
        }
    }

    private void initImageLoader() {
        initOnlineImageLoader();
        initLocalImageLoader();
    }

    private void initOnlineImageLoader() {
        // Network images are cached in memory and on disk, scaled exactly to the target size and
        // decoded at full 32-bit colour.
        DisplayImageOptions defaultOptions =
                new DisplayImageOptions.Builder()
                                       .cacheInMemory(true)
                                       .cacheOnDisk(true)
                                       .imageScaleType(ImageScaleType.EXACTLY)
                                       .considerExifParams(true)
                                       .bitmapConfig(Bitmap.Config.ARGB_8888)
                                       .build();

        File cacheDir = new File(getExternalPath("/online_image"));

        ImageLoaderConfiguration.Builder builder;
        // The LruDiscCache constructor can throw IOException; the catch then builds the same
        // configuration without an explicit disk cache.
        try {
            builder = new ImageLoaderConfiguration.Builder(this)
                .imageDownloader(new SessionDownloader(this))
                .defaultDisplayImageOptions(defaultOptions)
                .diskCache(new LruDiscCache(cacheDir,
                           DefaultConfigurationFactory.createFileNameGenerator(),
                           mPrefs.getLocalDiscCacheSize()));
        } catch (IOException e) {
            e.printStackTrace();
            builder = new ImageLoaderConfiguration.Builder(this)
                .imageDownloader(new SessionDownloader(this))
                .defaultDisplayImageOptions(defaultOptions);
        }

        ImageLoaderConfiguration config = builder.build();
        ImageLoader.getInstance().init(config);
    }

    private void initLocalImageLoader() {
        // Local images skip the disk cache, are subsampled by powers of two and decoded as
        // RGB_565, which takes 2 bytes per pixel instead of 4.
        DisplayImageOptions defaultOptions =
                new DisplayImageOptions.Builder()
                                       .cacheInMemory(true)
                                       .cacheOnDisk(false)
                                       .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                                       .considerExifParams(true)
                                       .bitmapConfig(Bitmap.Config.RGB_565)
                                       .build();

        File cacheDir = new File(getExternalPath("/local_images"));

        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this)
            .defaultDisplayImageOptions(defaultOptions);

        ImageLoaderConfiguration config = builder.build();
        ImageLoader.getInstance().init(config);

        // LocalImageLoader receives the same configuration that was passed to the library
        // singleton.
        LocalImageLoader.getInstance().init(config);
    }

    public static App getCurrentApplication() {
        return sApp;
    }

    public static Preferences preferences() {
        return App.getCurrentApplication().getPreferences();
    }

    public Preferences getPreferences() {
        return mPrefs;
    }

    public void savePreferences() {
        mPrefs.save();
    }

    private void initPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mPrefs = new Preferences(prefs);
        mPrefs.init();
    }

    /**
     * Compile-time flag from BuildConfig, unlike isDebugVersion, which reads the debuggable flag
     * of the installed package at runtime.
     */
    public static boolean debug() {
        return BuildConfig.DEBUG;
    }

    @Override
    public DBHelper getDB() {
        return mDB;
    }

    @Override
    public void onAllActivitiesPaused() {
        BoardInfoManager.getInstance().save();
    }

    public String getTmpPath(String file) {
        // file is appended with no separator; "" yields the tmp directory itself, as used by
        // initFileSystem and clearTmpDirectory.
        return String.format("%s%s", FileSystem.getAppSDPath(TMP_PATH), file);
    }

    public boolean clearTmpDirectory() {
        return FileSystem.clearDir(getTmpPath(""));
    }

    /**
     * Clears all three caches, but the return value reflects only MyImageLoader's result.
     */
    public boolean clearImageDiskCache() {
        ImageLoader.getInstance().clearDiskCache();
        LocalImageLoader.getInstance().clearDiskCache();
        return MyImageLoader.getInstance().clearDiskCache();
    }

    public boolean isDebugVersion() {
        return ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    /**
     * Returns null when the package manager cannot find this package.
     */
    public String getVersion() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void checkAutoUpdate() {
        // Static, so it relies on sApp having been set by onCreate.
        if (preferences().readyToAutoUpdate()) {
            Intenter.startAutoCheckUpdate(getCurrentApplication());
        }
    }
}
