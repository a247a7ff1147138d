/*
 * Fills a grid of square image thumbnails and can mark which images belong to a caller-supplied
 * selection. Passing a selection list puts the adapter into multi-select mode for its whole life.
 * The list is stored, not copied, so changes the caller makes to it show the next time rows are
 * drawn. Creating an adapter clears the memory caches of both image loaders before any thumbnail
 * is requested.
 */
package com.dortaza.weism.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dortaza.weism.R;
import com.dortaza.weism.data.content.Image;
import com.dortaza.weism.image.newloader.LocalImageLoader;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ImageGridAdapter extends BaseAdapter {

    List<Image> mImages;
    LayoutInflater mInflater;
    Context mContext;
    Mode mMode;
    List<Image> mSelected;

    public enum Mode {
        MODE_SIMPLE,
        MODE_MULTIPLE_SELECT
    }
    private static final String TAG = ImageGridAdapter.class.getCanonicalName();
    public ImageGridAdapter(Context context, List<Image> objects) {
        this(context, objects, null);
    }

    public ImageGridAdapter(Context context, List<Image> objects,
                            List<Image> selected) {

        mImages = objects;
        mContext = context;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSelected = selected;
        // The mode is fixed here: a null selection means simple mode, where the selection marker
        // stays hidden.
        mMode = (mSelected == null ? Mode.MODE_SIMPLE
                : Mode.MODE_MULTIPLE_SELECT);

        ImageLoader.getInstance().clearMemoryCache();
        LocalImageLoader.getInstance().clearMemoryCache();
    }

    @Override
    public int getCount() {
        return mImages.size();
    }

    @Override
    public Object getItem(int position) {
        return mImages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView,
                        ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.square_image, null);
            holder = new ViewHolder();
            holder.imageIV = (ImageView) convertView
                    .findViewById(R.id.imageIV);
            holder.selectedIV = (ImageView) convertView
                    .findViewById(R.id.selectedIV);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // A recycled cell that last showed another position has its bitmap cleared so the old
            // thumbnail does not show while the new one loads. A cell redrawn for the same
            // position keeps its image.
            if (holder.position != position)
                holder.imageIV.setImageBitmap(null);
        }

        Image data = mImages.get(position);

        if (mMode == Mode.MODE_MULTIPLE_SELECT) {


            holder.selectedIV
                    .setVisibility(isSeleted(data) ? View.VISIBLE
                            : View.GONE);

        } else {
            holder.selectedIV.setVisibility(View.GONE);
        }

        // Recorded after the check above so the next reuse of this cell can tell whether its
        // position changed.
        holder.position = position;


        LocalImageLoader.getInstance().displayImage(
                data.thumbnail, holder.imageIV);

        return convertView;
    }

    /**
     * Membership uses indexOf, so it depends on Image equality and scans the whole selection for
     * each visible cell.
     */
    private boolean isSeleted(Image image) {
        return mSelected.indexOf(image) >= 0;
    }

    private static class ViewHolder {
        ImageView imageIV;
        ImageView selectedIV;
        int position;
    }


}
