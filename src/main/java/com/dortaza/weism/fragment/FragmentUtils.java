/*
 * Adds a fragment to a container only when that container holds none yet, so repeated calls reuse
 * the existing fragment. The factory is invoked only when a new fragment is needed.
 */
package com.dortaza.weism.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

public class FragmentUtils {

    public interface FragmentFactory {
        Fragment create();
    }

    public static Fragment addFragment(FragmentActivity activity, int id, FragmentFactory factory) {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(id);
        if (fragment == null) {
            fragment = factory.create();
            // commit() is asynchronous, so a newly created fragment returned here may not be
            // attached yet.
            fm.beginTransaction().add(id, fragment).commit();
        }

        return fragment;
    }
}
