package com.dortaza.weism.preference;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaza.weism.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * One row of a preference screen, read from a preference xml by PreferenceManager. A click goes
 * to the click listener first; when there is none or it returns false, the row's intent (an
 * <intent> child in the xml) is started. The icon is a drawable resource or a url loaded by the
 * image loader.
 */
public class Preference {

    public interface OnPreferenceClickListener {
        /**
         * Returns true when the click is handled, so the preference's intent is not started.
         */
        public boolean onPreferenceClick(Preference preference);
    }

    private String mKey;
    private CharSequence mTitle;
    private int mTitleRes;
    private CharSequence mSummary;
    private int mIcon;
    private String mIconUrl;
    private Intent mIntent;
    private int mLayout = R.layout.preference;
    private OnPreferenceClickListener mOnClickListener;
    /**
     * The screen showing this row, told of every change so the list is redrawn.
     */
    private PreferenceScreen mScreen;

    void setKey(String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }

    void setTitle(CharSequence title, int titleRes) {
        mTitle = title;
        mTitleRes = titleRes;
    }

    /**
     * 0 when the title is no string resource.
     */
    public int getTitleRes() {
        return mTitleRes;
    }

    public void setSummary(CharSequence summary) {
        mSummary = summary;
        notifyChanged();
    }

    public void setIcon(int icon) {
        mIcon = icon;
        mIconUrl = null;
        notifyChanged();
    }

    public void setIconUrl(String url) {
        mIconUrl = url;
        notifyChanged();
    }

    void setIntent(Intent intent) {
        mIntent = intent;
    }

    void setLayout(int layout) {
        mLayout = layout;
    }

    int getLayout() {
        return mLayout;
    }

    public void setOnPreferenceClickListener(OnPreferenceClickListener listener) {
        mOnClickListener = listener;
        // The row may become clickable
        notifyChanged();
    }

    void setScreen(PreferenceScreen screen) {
        mScreen = screen;
    }

    private void notifyChanged() {
        if (mScreen != null) {
            mScreen.notifyChanged();
        }
    }

    boolean isSelectable() {
        return mOnClickListener != null || mIntent != null;
    }

    void performClick(Context context) {
        if (mOnClickListener != null && mOnClickListener.onPreferenceClick(this)) {
            return;
        }
        if (mIntent != null) {
            context.startActivity(mIntent);
        }
    }

    /**
     * Binds the row; convertView is reused only when it was made from the same layout.
     */
    View getView(View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(mLayout, parent, false);
        }
        TextView title = (TextView) view.findViewById(android.R.id.title);
        if (title != null) {
            title.setText(mTitle);
        }
        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        if (summary != null) {
            summary.setText(mSummary);
            summary.setVisibility(TextUtils.isEmpty(mSummary) ? View.GONE : View.VISIBLE);
        }
        ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
        if (icon != null) {
            ImageLoader.getInstance().cancelDisplayTask(icon);
            if (mIconUrl != null) {
                icon.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(mIconUrl, icon);
            } else if (mIcon != 0) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(mIcon);
            } else {
                icon.setVisibility(View.GONE);
            }
        }
        return view;
    }
}
