/*
 * Shows a row of thumbnails, one view per Image, with the bitmap loaded through Universal Image
 * Loader. Each child shares one click proxy and one long-click proxy. A proxy finds the touched
 * child's index by identity and passes the pager, view and index to the listener set at that time.
 * Positions are current child indexes, so they shift after removeView or clear.
 */
package com.dortaza.weism.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dortaza.weism.R;
import com.dortaza.weism.data.content.Image;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ImagePager extends LinearLayout {
	private OnItemClickListener mClickListener;
	private OnItemLongClickListener mLongClickListener;

	public interface OnItemClickListener {
		public void onItemClick(View parent, View v, int position);
	}
	
	public interface OnItemLongClickListener {
		public boolean onItemLongClick(View parent, View v, int position);
	}
	
	/**
	 * The proxy reads mClickListener when the click happens, so a listener set later applies to
	 * every child. With no listener, clicks are dropped.
	 */
	private OnClickListener mClickProxy = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mClickListener != null) {
				for (int i = 0; i < getChildCount(); ++i) {
					if (getChildAt(i) == v) {
						mClickListener.onItemClick(ImagePager.this, v, i);
					}
				}
			}
		}
	};

	private OnLongClickListener mLongClickProxy = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (mLongClickListener != null) {
				for (int i = 0; i < getChildCount(); ++i) {
					if (getChildAt(i) == v) {
						// Returns the listener's result. With no listener, or a view that is no
						// longer a child, it returns false and the long click is not consumed.
						return mLongClickListener.onItemLongClick(ImagePager.this, v, i);
					}
				}
			}
			return false;
		}
	};
	
	public ImagePager(Context context) {
		super(context);
	}

	public ImagePager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addView(Image image) {
		LayoutInflater inflater = (LayoutInflater)getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing false for attach builds layout params for this parent without adding the view,
		// so it can be added once, explicitly, below.
		View v = inflater.inflate(R.layout.preview_image, this, false);
		ImageView iv = (ImageView) v.findViewById(R.id.image_image);
		ImageLoader.getInstance().displayImage(image.thumbnail, iv);
		// This calls LinearLayout's addView(View), not the Image overload, so it does not recurse.
		addView(v);
		v.setOnClickListener(mClickProxy);
		v.setOnLongClickListener(mLongClickProxy);
	}

	public void addViews(List<Image> images) {
		for (Image image : images) {
			addView(image);
		}
	}

	/**
	 * Position is a child index. removeViewAt fails for an index out of range.
	 */
	public void removeView(int position) {
		removeViewAt(position);
	}
	public void clear() {
		removeAllViews();
	}
	public void setOnItemClickListener(OnItemClickListener listener) {
		mClickListener = listener;
		// Children already get the proxy in addView. Here the proxy is set again on each existing
		// child.
		for (int i = 0; i < getChildCount(); ++i) {
			getChildAt(i).setOnClickListener(mClickProxy);
		}
	}

	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		mLongClickListener = listener;
		for (int i = 0; i < getChildCount(); ++i) {
			getChildAt(i).setOnLongClickListener(mLongClickProxy);
		}
	}
}
