/*
 * Shows a list of local image galleries, each row with a title built from the gallery's name and
 * image count plus a cover thumbnail. getView inflates a row only when there is no view to recycle
 * and keeps a Holder in the view's tag. On every call it refills that holder from the gallery at
 * the given position.
 */
package com.dortaza.weism.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaza.weism.R;
import com.dortaza.weism.image.gallery.Gallery;
import com.dortaza.weism.image.newloader.LocalImageLoader;

import java.util.List;

public class GalleryListAdapter extends BaseAdapter {

    private List<Gallery> mItems;

    private int mLayout;

    private Context mContext;
    LayoutInflater mInflater;

    public GalleryListAdapter(Context context, int layout, List<Gallery> items) {

        mItems = items;
        mLayout = layout;
        mContext = context;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they shift whenever the list contents change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView != null) {
            holder = (Holder) convertView.getTag();
        } else {
            // Inflated with no parent, so the layout parameters of the row's root element are not
            // resolved against the list.
            convertView = mInflater.inflate(mLayout, null);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        }

        Gallery item = mItems.get(position);

        holder.fill(mContext, item);

        return convertView;
    }

    public static class Holder {
        TextView titleTV;

        ImageView iconIV;

        Holder(View view) {
            titleTV = ((TextView) view.findViewById(R.id.title));
            iconIV = ((ImageView) view.findViewById(R.id.icon));
        }

        /**
         * The format string gets the name and the count as its two arguments, and the cover is
         * handed to the local image loader singleton for display.
         */
        void fill(Context context, Gallery gallery) {
            titleTV.setText(context.getString(
                    R.string.gallery_picker_item_title,
                    gallery.name(), gallery.count()));

            LocalImageLoader.getInstance().displayImage(
                    gallery.cover(),
                    iconIV);
        }

    }

}
