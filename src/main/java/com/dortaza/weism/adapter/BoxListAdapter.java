package com.dortaza.weism.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.theme.ThemeUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rows of boxes: the box icon and its display line. Multiple choice adds a check box toggled by a
 * tap on the row; edit mode shows a remove button that reports to the listener. The row layout
 * holds text1 and optionally icon, icon_check and the remove button pin.
 */
public class BoxListAdapter extends BaseAdapter {

    public interface OnItemToRemoveListener {
        void onItemToRemove(Box box);
    }

    /**
     * Light rows use the icons drawn for light backgrounds, dark rows the "_dark" ones.
     */
    public static final int STYLE_LIGHT = 0;
    public static final int STYLE_DARK = 1;

    private List<Box> mBoxes;
    private LayoutInflater mInflater;
    private int mViewResourceId;

    private int mStyle;
    private boolean mMultipleChoice;
    private boolean mEditing;
    private Set<Box> mSelects;
    private OnItemToRemoveListener mListener;

    public BoxListAdapter(Context context, int viewResourceId, List<Box> boxes) {
        mBoxes = boxes;
        mViewResourceId = viewResourceId;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Until setStyle is called the rows follow the app theme.
        mStyle = App.preferences().getTheme() == ThemeUtils.THEME_LIGHT ? STYLE_LIGHT : STYLE_DARK;
        mSelects = new HashSet<Box>();
    }

    public void setStyle(int style) {
        mStyle = style;
        notifyDataSetChanged();
    }

    public void setListener(OnItemToRemoveListener listener) {
        mListener = listener;
    }

    public void enableMultipleChoice() {
        mMultipleChoice = true;
        notifyDataSetChanged();
    }

    /**
     * Returns the selected boxes in list order.
     */
    public List<Box> getSelects() {
        List<Box> selects = new ArrayList<Box>();
        for (Box box : mBoxes) {
            if (mSelects.contains(box)) {
                selects.add(box);
            }
        }
        return selects;
    }

    public void enableEdit() {
        mEditing = true;
        notifyDataSetChanged();
    }

    public void disableEdit() {
        mEditing = false;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mBoxes.size();
    }

    @Override
    public Box getItem(int position) {
        return mBoxes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Box box = getItem(position);
        if (convertView == null) {
            convertView = mInflater.inflate(mViewResourceId, parent, false);
        }
        boolean light = mStyle == STYLE_LIGHT;

        TextView text = (TextView) convertView.findViewById(R.id.text1);
        text.setText(box.getDisplayLine());

        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        if (icon != null) {
            icon.setImageResource(box.getDisplayIcon(light));
        }

        ImageView remove = (ImageView) convertView.findViewById(R.id.pin);
        if (remove != null) {
            if (mEditing) {
                remove.setVisibility(View.VISIBLE);
                remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onItemToRemove(box);
                        }
                    }
                });
            } else {
                remove.setVisibility(View.GONE);
            }
        }

        final ImageView check = (ImageView) convertView.findViewById(R.id.icon_check);
        if (check != null) {
            check.setVisibility(mMultipleChoice ? View.VISIBLE : View.GONE);
            check.setImageResource(mSelects.contains(box) ? R.drawable.btn_checked
                    : R.drawable.btn_unchecked);
        }
        if (mMultipleChoice) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean selected = !mSelects.contains(box);
                    if (selected) {
                        mSelects.add(box);
                    } else {
                        mSelects.remove(box);
                    }
                    if (check != null) {
                        check.setImageResource(selected ? R.drawable.btn_checked
                                : R.drawable.btn_unchecked);
                    }
                }
            });
        }
        return convertView;
    }
}
