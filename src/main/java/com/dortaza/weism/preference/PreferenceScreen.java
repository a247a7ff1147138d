package com.dortaza.weism.preference;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The root of a preference xml: its title and its rows in xml order. A category and the rows
 * inside it are all rows of the screen, the category first, so getPreference reaches every row.
 */
public class PreferenceScreen extends Preference {
    private final List<Preference> mPreferences = new ArrayList<Preference>();
    private final List<Integer> mLayouts = new ArrayList<Integer>();
    private final PreferenceAdapter mAdapter = new PreferenceAdapter();

    void addPreference(Preference preference) {
        mPreferences.add(preference);
        if (!mLayouts.contains(preference.getLayout())) {
            mLayouts.add(preference.getLayout());
        }
        preference.setScreen(this);
        notifyChanged();
    }

    public int getPreferenceCount() {
        return mPreferences.size();
    }

    public Preference getPreference(int index) {
        return mPreferences.get(index);
    }

    /**
     * Null when no row has the key.
     */
    public Preference findPreference(String key) {
        for (Preference preference : mPreferences) {
            if (key.equals(preference.getKey())) {
                return preference;
            }
        }
        return null;
    }

    void notifyChanged() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the rows in the list and passes its item clicks to them.
     */
    void bind(ListView listView) {
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(mAdapter);
    }

    private class PreferenceAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        @Override
        public int getCount() {
            return mPreferences.size();
        }

        @Override
        public Object getItem(int position) {
            return mPreferences.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // The list reads this when bound, so the screen is bound again after rows are added.
            return Math.max(1, mLayouts.size());
        }

        @Override
        public int getItemViewType(int position) {
            return mLayouts.indexOf(mPreferences.get(position).getLayout());
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return mPreferences.get(position).isSelectable();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return mPreferences.get(position).getView(convertView, parent);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Header rows of the list come before the preferences
            int index = position - ((ListView) parent).getHeaderViewsCount();
            if (index >= 0 && index < mPreferences.size()) {
                mPreferences.get(index).performClick(parent.getContext());
            }
        }
    }
}
