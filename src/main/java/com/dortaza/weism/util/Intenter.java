/*
 * Builds and launches intents for the app's outward actions: sharing text or files, viewing links
 * and URIs, the login screen, the store page and a registration page, plus four update checks.
 * Failures to start an activity are caught and shown as an error toast. Two update checks use the
 * update agent's listener, and two use SiteHelper's latest-version query; each stores the version
 * it receives as the last-checked version in App.preferences(). startAutoCheckUpdate2 reads that
 * stored version back to decide whether to notify. Manual checks report through toasts or through
 * the calling context's Shower interface.
 */
package com.dortaza.weism.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.activity.LoginActivity;
import com.dortaza.weism.activity.Shower;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.site.SiteHelper;
import com.dortaza.weism.data.site.SoftwareItem;
import com.dortaza.weism.net.MyDownloadManager;
import com.dortaza.weism.service.BackgroundService;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;

public class Intenter {
    private static final String TAG = Intenter.class.getSimpleName();

    /**
     * Shares the app's description as text with shareApp set, so the intent's type becomes
     * image/jpeg rather than text/plain.
     */
    public static void shareWeism(Context context) {
        startShare(context,
                context.getString(R.string.share_weism),
                context.getString(R.string.share_weism_description),
                null, null, true);
    }

    public static Intent getShareWeismIntent(Context context) {
        return getShareIntent(context,
                context.getString(R.string.share_weism),
                context.getString(R.string.share_weism_description),
                null, null, true);
    }

    /**
     * extra_manual is always true. With newClear, FLAG_ACTIVITY_CLEAR_TOP brings an existing
     * LoginActivity in the task forward and finishes the activities above it.
     */
    public static void startLogin(Context context, boolean newClear) {
        Intent intent = new Intent(context, LoginActivity.class);
        if (newClear) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        intent.putExtra("extra_manual", true);
        context.startActivity(intent);
    }

    public static void startBrowser(Context context, Uri uri, String type) {
        try {
            Intent it = new Intent();
            it.setAction(Intent.ACTION_VIEW);
            it.setDataAndType(uri, type);
            // FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as the application, start
            // the activity.
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);
        } catch (Exception e) {
            Toast.makeText(context, R.string.error_no_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the link in whichever app handles ACTION_VIEW for its URI, or shows a toast if the
     * start fails.
     */
    public static void startBrowser(Context context, String link) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent it = new Intent(Intent.ACTION_CHOOSER);
        it.putExtra(Intent.EXTRA_TITLE, link);
        it.putExtra(Intent.EXTRA_INTENT, intent);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, R.string.error_no_app, Toast.LENGTH_SHORT).show();
        }
    }

    public static void startShare(Context context, String title, String text,
                                  String path, String mime) {
        startShare(context, title, text, path, mime, false);
    }

    /**
     * Type rule: text sets text/plain, or image/jpeg when shareApp is true. A path adds the file
     * as EXTRA_STREAM and replaces the type with one derived from its extension, which can be null
     * for an unknown extension. With neither text nor path, no type is set.
     */
    public static Intent getShareIntent(Context context, String title, String text,
                                        String path, String mime, boolean shareApp) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TITLE, title);
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.setType(shareApp ? "image/jpeg" : "text/plain");
        }
        if (path != null) {
            File file = new File(path);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            intent.setType(getMimeType(file));
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * The extension comes from the path string; e.g. "/sdcard/a.png" gives "png" and then
     * "image/png".
     */
    private static String getMimeType(File file) {
        String mimeType = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getPath());
        Log.d("Intenter", "file extension=" + extension);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimeType = mime.getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }

    /**
     * Compares dot-separated parts numerically, treating missing parts of the shorter string as
     * "0". If either part isn't an integer, that pair is compared as strings. E.g. "1.10" vs "1.9"
     * is positive, and "1.0" vs "1" is 0.
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            int c;
            try {
                c = Integer.valueOf(Integer.parseInt(x)).compareTo(Integer.parseInt(y));
            } catch (NumberFormatException e) {
                c = x.compareTo(y);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    public static void startShare(Context context, String title, String text,
                                  String path, String mime, boolean shareApp) {
        Intent intent = getShareIntent(context, title, text, path, mime, shareApp);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, R.string.error_no_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clicking the dialog opens the registration page through startBrowser.
     */
    public static void showRegister(Shower shower, final Context context) {
        shower.createDialog(R.string.register_hint, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                startBrowser(context, "http://www.vallanex.net/nForum/#!reg");
            }
        }).show();
    }

    public static void startRating(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // Opens this package's store listing through the market: scheme.
        Uri uri = Uri.parse("market://details?id=com.dortaza.weism");
        intent.setData(uri);

        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, R.string.error_no_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Silent automatic check: no automatic popup and any network allowed. A "no update" result
     * shows nothing; only an available update shows the dialog.
     */
    public static void startAutoCheckUpdate(final Context context) {
        UmengUpdateAgent.setDefault();
        UmengUpdateAgent.setUpdateAutoPopup(false);
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                switch (updateStatus) {
                    case 0: // update available
                        UmengUpdateAgent.showUpdateDialog(context, updateInfo);
                        App.preferences().setLastCheckedVersion(updateInfo.version);
                        break;
                    case 1: // no update
                        if (updateInfo != null) {
                            App.preferences().setLastCheckedVersion(updateInfo.version);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        UmengUpdateAgent.update(context);
    }

    /**
     * Versions are compared with String.compareTo, so ordering is lexicographic. A notification
     * that opens LoginActivity as a launcher entry is posted only when the server version sorts
     * after the last-checked one. The last-checked version is updated on every successful reply,
     * so the same version is not notified twice.
     */
    public static void startAutoCheckUpdate2(Context context) {
        SiteHelper.getInstance().checkLatestVersion(
                context.getPackageName(), new SiteHelper.SoftwareLatestVersionListener() {
            @Override
            public void onLatestVersionAvailable(Status status, final SoftwareItem info) {
                if (status == Status.STATUS_OK && info != null) {
                    if (info.version().compareTo(
                            App.preferences().getLastCheckedVersion()) > 0) {
                        Context context = App.getCurrentApplication();

                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.setAction(Intent.ACTION_MAIN);

                        String msg = App.getCurrentApplication()
                                .getString(R.string.new_version, info.version());

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                        // FLAG_UPDATE_CURRENT makes an existing pending intent with request code 0
                        // take this intent's extras.
                        builder.setContentTitle(msg)
                                .setContentIntent(
                                        PendingIntent.getActivity(
                                                App.getCurrentApplication(), 0, intent,
                                                PendingIntent.FLAG_UPDATE_CURRENT))
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setContentText(msg)
                                .setTicker(msg)
                                .setAutoCancel(true);

                        Notification notification = builder.build();

                        // Posted through BackgroundService under this class's tag.
                        BackgroundService.show(TAG, R.string.app_name, notification);
                    }
                    App.preferences().setLastCheckedVersion(info.version());
                }
            }
        });
    }

    /**
     * Manual check: unlike startAutoCheckUpdate, it toasts when there is no update or on timeout,
     * and leaves the Wi-Fi-only setting as setDefault left it.
     */
    public static void startCheckUpdate(final Context context) {
        UmengUpdateAgent.setDefault();
        UmengUpdateAgent.setUpdateAutoPopup(false);
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                switch (updateStatus) {
                    case 0: // update available
                        UmengUpdateAgent.showUpdateDialog(context, updateInfo);
                        App.preferences().setLastCheckedVersion(updateInfo.version);
                        break;
                    case 1: // no update
                        if (updateInfo != null) {
                            App.preferences().setLastCheckedVersion(updateInfo.version);
                        }
                        Toast.makeText(context, R.string.no_new_version, Toast.LENGTH_SHORT).show();
                        break;
                    case 3: // timeout
                        Toast.makeText(context, R.string.error_net, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        });
        UmengUpdateAgent.forceUpdate(context);
    }

    /**
     * The context must implement Shower or the cast throws. The progress shown here is dismissed
     * first in every callback outcome.
     */
    public static void startCheckUpdate2(final Context context) {
        final Shower shower = (Shower) context;
        shower.showProgress(R.string.content_loading, false);
        SiteHelper.getInstance().checkLatestVersion(context.getPackageName(), new SiteHelper.SoftwareLatestVersionListener() {
            @Override
            public void onLatestVersionAvailable(Status status, final SoftwareItem info) {
                shower.dismissProgress();
                if (status == Status.STATUS_OK) {
                    if (info != null) {
                        App.preferences().setLastCheckedVersion(info.version());
                        // Compared with the installed version through compareVersions, so "2.10"
                        // counts as newer than "2.9".
                        if (compareVersions(info.version(), App.getCurrentApplication().getVersion()) <= 0) {
                            shower.showError(R.string.no_new_version);
                        } else {
                            shower.createDialog(
                                    context.getString(R.string.confirm_update, info.version()),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // E.g. version 2.1 is saved as weism_2.1.apk.
                                            String name = String.format("weism_%s.apk", info.version());
                                            MyDownloadManager.getInstance().download(
                                                    info.url(), name, true, false);
                                            shower.showError(R.string.download_started);
                                        }
                                    }).show();
                        }
                    } else {
                        shower.showError(R.string.error_server);
                    }
                } else {
                    shower.showError(R.string.error_net);
                }
            }
        });
    }
}
