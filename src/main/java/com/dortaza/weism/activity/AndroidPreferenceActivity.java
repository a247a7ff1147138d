/*
 * Generic settings screen that inflates a preference XML, chosen by the launching intent, into the
 * PreferenceFragment already in its layout. The resource id comes from the KEY_XML int extra set
 * by start, or else from the intent's data string looked up as an xml resource name; if neither
 * yields an id, the activity finishes at once. Changes to the keys in the keys array take effect
 * immediately. On pause, the preferences are reloaded and the timer service is rescheduled.
 */
package com.dortaza.weism.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.preference.PreferenceFragment;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.net.NetService;
import com.dortaza.weism.service.TimerService;

public class AndroidPreferenceActivity extends BaseActivity implements
                                                            Preference.OnPreferenceClickListener,
                                                            Preference.OnPreferenceChangeListener {
    public static final String KEY_XML = "key_xml";
    /**
     * Only these keys get the change listener; other preferences are simply saved by the
     * framework.
     */
    private static String[] keys = {
        "settings_sliding_direction",
        "settings_network_timeout",
    };

    public static void start(Context context, int resId) {
        Intent intent = new Intent(context, AndroidPreferenceActivity.class);
        intent.putExtra(KEY_XML, resId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_android_preference);

        int resId = 0;
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(KEY_XML)) {
                resId = intent.getIntExtra(KEY_XML, 0);
            } else {
                String uri = intent.getDataString();
                // getIdentifier returns 0 when no xml resource has that name, which sends the
                // activity to finish below.
                resId = getResources().getIdentifier(
                        uri, "xml", getPackageName());
            }
        }
        if (resId == 0) {
            finish();
        } else {
            // Assumes the view with id fragment in the layout is a PreferenceFragment.
            PreferenceFragment fragment = (PreferenceFragment)
                                          getSupportFragmentManager()
                                          .findFragmentById(R.id.fragment);
            fragment.addPreferencesFromResource(resId);
            PreferenceManager manager = fragment.getPreferenceManager();
            setActionBarTitle(fragment.getPreferenceScreen().getTitle().toString());
            for (String key : keys) {
                // Keys absent from the inflated XML are skipped.
                if (manager.findPreference(key) != null) {
                    manager.findPreference(key).setOnPreferenceChangeListener(this);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reloads so values the framework has just written are picked up, then enables or disables
        // the session update timer to match.
        App.preferences().reload();
        TimerService.schedule(App.getCurrentApplication(),
                              App.preferences().getSessionInfoUpdateEnabled());
    }


    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        if (key.equals("settings_sliding_direction")) {
            try {
                // The new value arrives as a String; "30" parses to 30, while a non-numeric value
                // throws and is swallowed.
                int direction = Integer.valueOf((String) newValue);
                App.preferences().setSlidingDirection(direction);
                // The mode is read back through the getter rather than using the parsed value
                // directly.
                getSlidingMenu().setMode(App.preferences().getSlidingDirection());
            } catch (Exception e) {
                // Ignore invalid value
            }
        } else if (key.equals("settings_network_timeout")) {
            try {
                int timeout = Integer.valueOf((String) newValue);
                App.preferences().setNetworkTimeout(timeout);
                // The network service is given the timeout converted to milliseconds by
                // Preferences.
                NetService.instance().setTimeout(App.preferences().getNetworkTimeoutInMill());
            } catch (Exception e) {
                // Ignore invalid value
            }
        }

        // Returning true lets the framework save the new value, even when parsing failed above.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }
}
