/*
 * Drives image views that show a progress bar while loading and a tap-to-retry view on failure.
 * ReloadableImage holds the shared views and state. Its constructor calls init and then prepare.
 * load(boolean) resets the views through prepare, and finish(boolean) hides the progress bar and
 * shows either the reloader or the image. BigImageLoader fetches through MyImageLoader, sends GIF
 * results to a separate gif view and other results to LocalImageLoader. SmallImageLoader fetches
 * through the universal image loader and maps its callbacks onto finish.
 */
package com.dortaza.weism.controller;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dortaza.weism.R;
import com.dortaza.weism.image.ImageType;
import com.dortaza.weism.image.loader.ImageInfo;
import com.dortaza.weism.image.loader.MyImageLoader;
import com.dortaza.weism.image.newloader.LocalImageLoader;
import com.dortaza.weism.widget.MyGifView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

/**
 * 图片加载帮助类
 */
public class ImageLoaderHelper {
	/**
	 * Options for showing a file that is already local: no memory or disk caching and no scaling,
	 * so the bitmap is decoded at full size in ARGB_8888 with EXIF orientation applied.
	 */
	private static final DisplayImageOptions sOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(false)
			.cacheOnDisk(false)
			.imageScaleType(ImageScaleType.NONE)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.build();
	/**
	 * 大图加载器
	 */
	public static class BigImageLoader extends ReloadableImage implements
			MyImageLoader.ImageLoaderListener {
		
		/**
		 * Highest result sign handled so far. onLoadingEnd drops any result with a lower sign, so
		 * an older load that finishes late cannot overwrite a newer one.
		 */
		private long mSign;
		private MyGifView mGifView;

		public BigImageLoader(View view, String uri) {
			super(view, uri);
		}

		/**
		 * Runs from the superclass constructor before prepare, so mGifView is already set when
		 * prepare hides it. Software layering is only requested on API 11 and up, where
		 * setLayerType exists.
		 */
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		protected void init(View view, String uri) {
			super.init(view, uri);
			mGifView = (MyGifView)view.findViewById(R.id.image_gif);
			mSign = 0;// Setup sign
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				// 此处禁用硬件加速
				mImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}
		
		/**
		 * Besides resetting the shared views, hides the GIF view so a GIF from an earlier load
		 * does not stay on screen during the new one.
		 */
		@Override
		protected void prepare() {
			super.prepare();
			if(mGifView != null)
				mGifView.setVisibility(View.GONE);
		}
		
		/**
		 * The superclass resets the views first. The result then arrives in onLoadingEnd, with
		 * this object as the listener. reloadFromServer is true when the call comes from a tap on
		 * the reloader.
		 */
		@Override
		protected void load(boolean reloadFromServer) {
			super.load(reloadFromServer);
			MyImageLoader.getInstance().load(mUri, this, reloadFromServer);
		}

		/**
		 * Example: with mSign at 5, a result with sign 3 is ignored, while sign 5 or 7 is handled
		 * and stored. A successful GIF is shown by mGifView from its local path and reaches finish
		 * with no Uri, so the ImageView gets nothing. Without a gif view it still counts as
		 * success. Any other result passes its status and Uri to finish, which displays the Uri
		 * whenever its path is non-empty.
		 */
		@Override
		public void onLoadingEnd(ImageInfo result) {
			// Ignore results older than the latest one handled
			if (mSign <= result.sign) {
				mSign = result.sign;
				if (result.status == ImageInfo.LoadStatus.LOAD_OK && result.type == ImageType.TYPE_GIF) {
					// Show the GIF in the dedicated view
					if(mGifView == null){
						finish(true,null);
					} else{
						mGifView.setGifPath(result.uri.getPath());
						mGifView.setVisibility(View.VISIBLE);
						finish(true,null);
					}
				} else {
					finish(result.status == ImageInfo.LoadStatus.LOAD_OK, result.uri);
				}
			}
		}

		/**
		 * Updates the progress and reloader views first. Then, if given a Uri with a non-empty
		 * path, loads it into mImageView using the uncached sOptions.
		 */
		private void finish(boolean success, Uri localUri) {
			super.finish(success);
			if(localUri != null && !TextUtils.isEmpty(localUri.getPath())){
				LocalImageLoader.getInstance().displayImage(localUri.toString(), mImageView,sOptions);
			}
		}
		
		public ImageView getImageView(){
			return mImageView;
		}
	}
	
	/**
	 * Base class for image with reloader
	 */
	public abstract static class ReloadableImage {
		protected String mUri;
		protected View mReloader;
		protected ImageView mImageView;
		protected ProgressBar mProgressBar;
		/**
		 * Background shown behind the cleared image while loading. It defaults to the transparent
		 * colour resource and is set to 0 on success.
		 */
		private int mBackgroundColor;

		/**
		 * Calls the overridable init and prepare, so subclass overrides run before the subclass
		 * constructor body.
		 */
		ReloadableImage(View view, String uri) {
			init(view, uri);
			prepare();
		}

		/**
		 * Looks up the child views by id inside the given row. The progress bar and reloader are
		 * null-checked everywhere, while mImageView is used without a check.
		 */
		protected void init(View view, String uri) {
			mUri = uri;
			mImageView = (ImageView) view.findViewById(R.id.image_image);
			mProgressBar = (ProgressBar)view.findViewById(R.id.image_progresser);
			mReloader = view.findViewById(R.id.image_reloader);
			mBackgroundColor = view.getResources().getColor(
					R.color.transparent);
			if (mReloader != null) {
				mReloader.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Tapping the reloader reloads with reloadFromServer set to true.
						load(true);
					}
				});
			}
		}
		
		/**
		 * Returns this for chaining. The colour is applied only by prepare, so after construction
		 * it takes effect on the next load.
		 */
		public final ReloadableImage setLoadingBackground(int color){
			mBackgroundColor = color;
			return this;
		}

		public String getUri() {
			return mUri;
		}

		/**
		 * Puts the views into the loading state: spinner shown, reloader hidden, image cleared and
		 * painted with the loading background.
		 */
		protected void prepare() {
			if(mProgressBar!=null){
				mProgressBar.setVisibility(View.VISIBLE);
			}
			if (mReloader != null) {
				mReloader.setVisibility(View.GONE);
			}
			mImageView.setVisibility(View.VISIBLE);
			mImageView.setImageBitmap(null);
			mImageView.setBackgroundColor(mBackgroundColor);
		}
		
		/**
		 * Subclasses call this first and then start their own fetch.
		 */
		protected void load(boolean reloadFromServer){
			prepare();
		}
		
		public final void load(){
			load(false);
		}

		/**
		 * On failure only the reloader changes and the image stays cleared. On success the
		 * reloader is hidden and the loading background removed.
		 */
		protected final void finish(boolean success) {
			if (mProgressBar != null) {
				mProgressBar.setVisibility(View.GONE);
			}

			if (!success) {
				if (mReloader != null) {
					mReloader.setVisibility(View.VISIBLE);
				}
			} else {
				if (mReloader != null) {
					mReloader.setVisibility(View.GONE);
				}
				mImageView.setBackgroundColor(0);
			}
		}
	}

	/**
	 * Loads mUri into mImageView through the universal image loader, treating failure and
	 * cancellation alike as failure.
	 */
	public static class SmallImageLoader extends ReloadableImage implements ImageLoadingListener {

		public SmallImageLoader(View view, String uri) {
			super(view, uri);
		}

		/**
		 * Displays the image only if the loader's disk cache already holds a file for the uri.
		 * Otherwise it goes straight to the failed state, so the user must tap the reloader to
		 * fetch it.
		 */
		public void loadFromLocal(){
			File file = ImageLoader.getInstance().getDiskCache().get(getUri());
			if (file != null && file.exists()) {
				load();
			}else{
				finish(false);// Force to use reload button/icon
			}
		}
		
		@Override
		protected void load(boolean reloadFromServer) {
			super.load(reloadFromServer);
			// reloadFromServer is not passed on, so a reload tap makes the same display call as a
			// first load.
			ImageLoader.getInstance().displayImage(mUri, mImageView, this);
		}

		/**
		 * Nothing to do here, since prepare already showed the progress bar.
		 */
		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			finish(false);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			finish(true);
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			finish(false);
		}

	}

}
