package com.dortaza.weism.preference;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dortaza.weism.R;
import com.dortaza.weism.fragment.BaseFragment;

/**
 * Shows the preferences added from xml resources in the ListView (id android:id/list) of its
 * layout. Resources may be added before or after the view is made; the list follows.
 */
public class PreferenceFragment extends BaseFragment {
    private final PreferenceManager mPreferenceManager = new PreferenceManager();
    private ListView mList;

    /**
     * Subclasses give their own layout; it must hold a ListView with id android:id/list.
     */
    protected int getLayout() {
        return R.layout.preference_list_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayout(), container, false);
        mList = (ListView) view.findViewById(android.R.id.list);
        bindPreferences();
        return view;
    }

    @Override
    public void onDestroyView() {
        mList = null;
        super.onDestroyView();
    }

    public void addPreferencesFromResource(int xml) {
        mPreferenceManager.addPreferencesFromResource(getActivity(), xml);
        bindPreferences();
    }

    private void bindPreferences() {
        PreferenceScreen screen = mPreferenceManager.getPreferenceScreen();
        if (mList != null && screen != null) {
            screen.bind(mList);
        }
    }

    public PreferenceManager getPreferenceManager() {
        return mPreferenceManager;
    }

    public PreferenceScreen getPreferenceScreen() {
        return mPreferenceManager.getPreferenceScreen();
    }
}
