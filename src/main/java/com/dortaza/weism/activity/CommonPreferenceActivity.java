/*
 * Shows a preference screen from an xml resource chosen by an int extra, or by a resource name in
 * the intent data, and acts on clicks of a fixed set of keys. onCreate inflates the resource into
 * the layout's fragment and titles the action bar from the screen. It attaches this activity as
 * click listener to each key in keys that the screen contains, and fills in the version summary.
 * onPreferenceClick then dispatches by key: logging out, confirming and clearing caches on a
 * background task, checking for updates, opening settings or starting feedback.
 */
package com.dortaza.weism.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.data.user.UserManager;
import com.dortaza.weism.preference.BasePreferenceFragment;
import com.dortaza.weism.preference.Preference;
import com.dortaza.weism.preference.PreferenceManager;
import com.dortaza.weism.util.Intenter;
import com.umeng.fb.FeedbackAgent;

public class CommonPreferenceActivity extends BaseActivity implements Preference.OnPreferenceClickListener {
    /**
     * Only these keys get the click listener; onPreferenceClick handles each of them and returns
     * false for any other key.
     */
    private static String[] keys = new String[] {
            "more_data_manager_clear_cache", "more_data_manager_clear_tmp", "more_settings_logout",
            "more_about_update", "more_settings", "more_about_report"
    };

    public static final String KEY_XML = "key_xml";

    public static void start(Context context, int menu) {
        Intent intent = new Intent(context, CommonPreferenceActivity.class);
        intent.putExtra(KEY_XML, menu);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_preference);
        // Stays 0 when nothing names a resource, which closes the activity below.
        int res = 0;
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(KEY_XML)) {
                res = intent.getIntExtra(KEY_XML, 0);
            } else {
                // The data string names an xml resource
                String xml = intent.getDataString();
                // getIdentifier returns 0 when no xml resource has that name, so an unknown name
                // also finishes the activity.
                res = getResources().getIdentifier(xml, "xml", getPackageName());
            }
        }
        if (res == 0) {
            finish();
        } else {
            // The fragment comes from the layout set above, so setContentView must run before
            // resources are added to it.
            BasePreferenceFragment fragment = (BasePreferenceFragment) getSupportFragmentManager().findFragmentById(
                    R.id.fragment);
            fragment.addPreferencesFromResource(res);
            PreferenceManager manager = fragment.getPreferenceManager();
            setActionBarTitle(manager.getPreferenceScreen().getTitleRes());
            // A screen holds only some of these keys; missing ones are skipped, so the same list
            // works for any screen.
            for (String key : keys) {
                if (manager.findPreference(key) != null) {
                    manager.findPreference(key).setOnPreferenceClickListener(this);
                }
            }
            Preference preference = manager.findPreference("more_about_update");
            if (preference != null) {
                // The update entry shows the running app version as its summary.
                preference.setSummary(App.getCurrentApplication().getVersion());
            }
            // Only the about screen calls sync on a FeedbackAgent.
            if (res == R.xml.more_about) {
                FeedbackAgent agent = new FeedbackAgent(this);
                agent.sync();
            }
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean handled = true;

        String key = preference.getKey();
        if (key.equals("more_settings_logout")) {
            // The logout completion listener does nothing, and the activity finishes and starts
            // the login screen without waiting for it.
            UserManager.getInstance().logout(new UserManager.OnLoginCompleteListener() {

                @Override
                public void onLoginComplete(com.dortaza.weism.data.basic.Status status, String statusInfo) {
                }
            });
            finish();
            Intenter.startLogin(this, true);
        } else if (key.equals("more_data_manager_clear_cache")) {
            // The clear runs only after the user confirms the dialog; the progress indicator then
            // stays up until the background task ends.
            createDialog(R.string.confirm_clear_cache, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    showProgress(R.string.clearing_cache, false);
                    new AsyncTask<String, Integer, String>() {

                        @Override
                        protected String doInBackground(String... params) {
                            // Clearing the disk cache runs off the main thread; onPostExecute runs
                            // back on the main thread, where it dismisses the progress and shows
                            // the done message.
                            App.getCurrentApplication().clearImageDiskCache();
                            return null;
                        }

                        protected void onPostExecute(String arg) {
                            dismissProgress();
                            showError(R.string.clear_cache_done);
                        };
                    }.execute((String) null);
                }
            }).show();
        } else if (key.equals("more_data_manager_clear_tmp")) {
            // Same confirm, progress and background pattern as the cache branch, but clearing the
            // temporary directory.
            createDialog(R.string.confirm_clear_tmp, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    showProgress(R.string.clearing_cache, false);
                    new AsyncTask<String, Integer, String>() {

                        @Override
                        protected String doInBackground(String... params) {
                            App.getCurrentApplication().clearTmpDirectory();
                            return null;
                        }

                        protected void onPostExecute(String arg) {
                            dismissProgress();
                            showError(R.string.clear_tmp_done);
                        };
                    }.execute((String) null);
                }
            }).show();
        } else if (key.equals("more_about_update")) {
            Intenter.startCheckUpdate(this);
        } else if (key.equals("more_settings")) {
            AndroidPreferenceActivity.start(this, R.xml.more_settings);
        } else if (key.equals("more_about_report")) {
            FeedbackAgent agent = new FeedbackAgent(this);
            agent.startFeedbackActivity();
        } else {
            handled = false;
        }

        return handled;
    }
}
