/*
 * Pages through a list of images, one inflated page per position, and opens the full gallery when
 * a page is tapped. Each page starts loading its thumbnail as soon as it is created. Whether it
 * uses a normal load or a local-only load depends on the download-strategy preference and on
 * whether the active network is Wi-Fi. Pages are removed from the container when the pager
 * destroys them.
 */
package com.dortaza.weism.adapter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.activity.GalleryActivity;
import com.dortaza.weism.controller.ImageLoaderHelper;
import com.dortaza.weism.data.content.Image;
import com.dortaza.weism.data.user.Preferences;
import com.dortaza.weism.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {

    List<Image> mImages;
    LayoutInflater mInflater;
    Context mContext;
    ConnectivityManager mConnectivityManager;
    private static final String TAG = ImagePagerAdapter.class.getCanonicalName();
    public ImagePagerAdapter(Context context, List<Image> objects) {

        mImages = objects;
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mConnectivityManager =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }


    private boolean isWifi() {
        NetworkInfo activeNetInfo = mConnectivityManager.getActiveNetworkInfo();
        // With no active network this is false, so under a non-automatic strategy the page falls
        // back to local loading.
        return activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }


    @Override
    public int getCount() {
        return mImages.size();
    }


    @Override
    public boolean isViewFromObject(View v, Object obj) {
        return v == obj;
    }

    @Override
    public void destroyItem(ViewGroup view, int position, Object object) {

        view.removeView((View) object);

    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting POSITION_NONE for every page makes the pager destroy and recreate all pages on
        // each notifyDataSetChanged, so a changed image list is always redrawn.
        return POSITION_NONE;
    }



    @Override
    public Object instantiateItem(ViewGroup view, final int position) {
        View itemView = mInflater.inflate(R.layout.pager_image, view, false);


        final View addButton = itemView;

        Log.i(TAG, Integer.toString(hashCode()) + ", " + Integer.toString(itemView.hashCode()) + ", " + Integer.toString(position));

        ImageLoaderHelper.SmallImageLoader imageLoader = new ImageLoaderHelper.SmallImageLoader(itemView, mImages.get(position).thumbnail);

        int strategy = App.preferences().getDownloadStrategy();

        // Example: with a strategy other than automatic on a mobile connection, isWifi is false
        // and only loadFromLocal runs. On Wi-Fi, the next page created calls load.
        if (strategy == Preferences.DOWNLOAD_STRATEGY_AUTO || isWifi())
            imageLoader.load();
        else
            imageLoader.loadFromLocal();

        view.addView(itemView);


        // The whole page is the click target, and the captured position decides which image the
        // gallery opens at.
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                startGallery(position, v.getContext(), mImages);
            }
        });
        return itemView;
    }



    void startGallery(int idx, Context context, List<Image> images) {
        if (idx >= 0) {
            // The gallery gets a new ArrayList holding the same images, so later additions or
            // removals in the adapter's list do not change what it was given.
            ArrayList<Image> images_ = new ArrayList<Image>(images);
            GalleryActivity.start(context, images_, idx);
        }
    }
}
