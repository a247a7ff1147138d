/*
 * Full-screen image viewer that pages through a list of images passed in the launching intent,
 * starting at a given index. Each page loads its image with a big-image loader into a zoomable
 * PhotoView, and a tap on the image closes the viewer. The save, share, browser and info handlers
 * act on the pager's current page. All of them except the browser handler work on the loader's
 * local cache file. The info dialog reads EXIF tags from that file and rewrites some of them into
 * readable text.
 */
package com.dortaza.weism.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.controller.ImageLoaderHelper;
import com.dortaza.weism.data.content.Image;
import com.dortaza.weism.image.loader.MyImageLoader;
import com.dortaza.weism.util.Intenter;
import com.dortaza.weism.util.Log;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class GalleryActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener {

    private static final String TAG = GalleryActivity.class.getCanonicalName();

    /**
     * Intent extra keys; start writes them and initData reads them back.
     */
    public static final String EXTRA_IMAGES = "extra_images";
    public static final String EXTRA_IDX = "extra_idx";
    public static final String EXTRA_POST_AUTHOR = "extra_post_author";
    public static final String EXTRA_POST_TITLE = "extra_post_title";

    String mPostTitle = null;
    String mPostAuthor = null;

    /**
     * Index of the image to open first; later kept in step with the selected page.
     */
    int mIdx;
    /**
     * Image count, cached from the list and returned by the pager adapter as its page count.
     */
    int mSize;

    ViewPager mPager;
    CirclePageIndicator mIndicator;

    private List<Image> mImages;
    /**
     * Holds the loader of whichever page was created last. The pager also creates neighbouring
     * pages, so this need not be the page on screen.
     */
    ImageLoaderHelper.BigImageLoader mCurrentLoader;

    /**
     * Shared by every page: any tap on an image finishes the activity.
     */
    private PhotoViewAttacher.OnViewTapListener mListener = new PhotoViewAttacher.OnViewTapListener() {
        @Override
        public void onViewTap(View view, float x, float y) {
            //close by click them
            finish();
        }
    };

    @Override
    protected boolean isSlidingBackEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The full-screen flags are set before the content view is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Must run before the pager is built, because the pager adapter reads mSize and mImages.
        initData();

        getSupportActionBar().hide();
        setContentView(R.layout.activity_gallery);
        mPager = (ViewPager) findViewById(R.id.gallery_pager);
        mPager.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                return mSize;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                LayoutInflater inflater = (LayoutInflater) GalleryActivity.this
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent and then added to the container by hand. The view
                // itself is returned as the page key, which isViewFromObject compares by identity.
                View v = inflater.inflate(R.layout.gallery_item, null);

                if (v != null) {
                    container.addView(v, 0);
                    Image image = mImages.get(position);
                    mCurrentLoader = new ImageLoaderHelper.BigImageLoader(
                            v, image.url);
                    mCurrentLoader.setLoadingBackground(0).load();

                    PhotoView photoView = (PhotoView) v.findViewById(R.id.image_image);
                    // Allows zooming in up to 16 times.
                    photoView.setMaximumScale(16);
                    photoView.setOnViewTapListener(mListener);
                }
                return v;
            }

            @Override
            public void destroyItem(ViewGroup container, int position,
                                    Object object) {
                // The page key is the page view, so removing it from the container is all the
                // cleanup needed.
                container.removeView((View) object);
            }
        });

        mPager.setOnPageChangeListener(this);
        mIndicator = (CirclePageIndicator) findViewById(R.id.gallery_pager_indicator);
        mIndicator.setViewPager(mPager);
        // Starts on the index already checked by initData.
        mIndicator.setCurrentItem(mIdx);

        // A single image needs no page dots.
        if (mSize == 1) {
            mIndicator.setVisibility(View.GONE);
        }

        // When the preference is set, the screen follows the sensor; otherwise the default
        // orientation is kept.
        if (App.preferences().getGalleryOrientation()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    private void initData() {
        Intent intent = getIntent();
        mImages = intent.getParcelableArrayListExtra(EXTRA_IMAGES);
        mIdx = intent.getIntExtra(EXTRA_IDX, 0);
        mPostAuthor = intent.getStringExtra(EXTRA_POST_AUTHOR);
        mPostTitle = intent.getStringExtra(EXTRA_POST_TITLE);

        // The intent must carry the image list, because it is used here without a check.
        mSize = mImages.size();
        // An out-of-range index is logged and reset to 0: index 5 with 3 images opens the first
        // image.
        if (mIdx < 0
                || mIdx >= mSize) {
            Log.e(TAG, "wrong idx: " + String.valueOf(mIdx)
                    + " of " + mImages.size());
            mIdx = 0;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        mIdx = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public static void start(Context context, ArrayList<Image> images, int idx) {
        // Title and author default to empty strings, so the text of a later share is then a single
        // space.
        start(context, images, idx, "", "");
    }

    public static void start(Context context, ArrayList<Image> images, int idx,
                             String title, String author) {
        Intent intent = new Intent(context, GalleryActivity.class);
        intent.putExtra(EXTRA_IDX, idx);
        intent.putExtra(EXTRA_POST_TITLE, title);
        intent.putExtra(EXTRA_POST_AUTHOR, author);
        intent.putParcelableArrayListExtra(EXTRA_IMAGES, images);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.gallery_action_save: {
                // Every action reads the pager's current item rather than mIdx.
                int current = mPager.getCurrentItem();
                Image image = mImages.get(current);

                Log.d(TAG, "to save " + image.url);
                File dir = new File(App.getCurrentApplication().getExternalPath("/saved_images"));

                // Only the last directory level is created. If mkdir fails, an error is shown and
                // break leaves the switch without saving.
                if (!dir.exists()) {
                    if (!dir.mkdir()) {
                        showError("No such file or directory: " + dir.getPath());
                        break;
                    }
                }

                // Saving copies the loader's cached file instead of downloading the image again,
                // so an image that is not cached cannot be saved.
                File src = MyImageLoader.getInstance().getLocalCacheFile(image.url);

                if (src != null && src.exists()) {
                    Log.d(TAG, "get image from local cache " + src.getPath());
                    // The copy keeps the cache file's name inside the saved_images directory; an
                    // existing file with that name is overwritten.
                    File dst = new File(dir.getPath() + "/" + src.getName());

                    InputStream is = null;
                    OutputStream os = null;
                    try {
                        is = new FileInputStream(src);
                        os = new FileOutputStream(dst);
                        // Copies in 1024-byte chunks until read returns no more data.
                        byte[] buf = new byte[1024];
                        int len;

                        while ((len = is.read(buf)) > 0) {
                            os.write(buf, 0, len);
                        }

                        // Closed here so the success message appears only after both streams close
                        // without error. The finally block closes them again quietly for the
                        // failure paths.
                        is.close();
                        os.close();
                        showError(getString(R.string.image_saved, dst.getPath()));
                    } catch (FileNotFoundException e) {
                        showError(e.toString());
                    } catch (IOException e) {
                        showError(e.toString());
                    } finally {
                        IOUtils.closeQuietly(is);
                        IOUtils.closeQuietly(os);
                    }

                } else {
                    // The message includes the cache path when the loader returned a file that is
                    // missing on disk.
                    if (src != null) {
                        showError(src.getAbsolutePath() + ": 原图找不到了。");
                    } else {
                        showError("原图找不到了。");
                    }
                }
            }
            break;
            case R.id.gallery_action_share: {
                int current = mPager.getCurrentItem();
                Image image = mImages.get(current);

                Log.d(TAG, "to share " + image.url);
                File src = MyImageLoader.getInstance().getLocalCacheFile(image.url);

                if (src != null && src.exists()) {
                    // Shares the cached file's path, with author and title as the text; if the
                    // image is not cached, nothing happens.
                    Intenter.startShare(GalleryActivity.this, mPostAuthor + " " + mPostTitle,
                            null, src.getPath(), "Shared from weism");
                }
            }
            break;
            case R.id.gallery_action_web_site: {
                int current = mPager.getCurrentItem();
                Image image = mImages.get(current);
                // Opens the image's own URL, so no cached copy is needed.
                Intenter.startBrowser(GalleryActivity.this, image.url);
            }
            break;
            case R.id.gallery_action_exif: {
                int current = mPager.getCurrentItem();
                Image image = mImages.get(current);
                File src = MyImageLoader.getInstance().getLocalCacheFile(image.url);

                // The info dialog also needs the cached file and is skipped without one.
                if (src != null && src.exists()) {
                    showExifDialog(src);
                }
            }
            break;
            default:
                // Unknown view ids are only logged.
                Log.e(TAG, "unknown view=" + view);
                break;
        }
    }

    @Override
    protected int getSlidingMode() {
        return 0;
    }

    /**
     * Adds one "label: value" row for an EXIF tag when the tag is present and not empty, rewriting
     * some values to be readable. The F-number gains an "F/" prefix. Flash and white-balance codes
     * gain a label in parentheses, and a code that is not listed is left as the bare number.
     */
    private void setImageAttributeFromExif(
            List<String> items, ExifInterface exif, int stringResId, String parameter) {
        if (exif != null) {
            String result = exif.getAttribute(parameter);
            if (result != null) {
                if (parameter.equals(ExifInterface.TAG_F_NUMBER)) {
                    result = "F/" + result;
                } else if (parameter.equals(ExifInterface.TAG_EXPOSURE_TIME)) {
                    try {
                        float exposureTime = Float.parseFloat(result);
                        // Exposure times of 1 or more keep their value plus " s", so "2" becomes
                        // "2 s".
                        if (exposureTime >= 1) {
                            result = result + " s";
                        } else if (exposureTime >= 0.1) {
                            // Between 0.1 and 1, the reciprocal is rounded half up: 0.3 gives
                            // 3.33, which is shown as "1/3 s".
                            exposureTime = 1 / exposureTime;
                            BigDecimal b = new BigDecimal(exposureTime);
                            b = b.setScale(0, BigDecimal.ROUND_HALF_UP);
                            result = "1/" + b.toString() + " s";
                        } else {
                            // Below 0.1, the reciprocal is rounded to a multiple of ten: 0.0031
                            // gives 322.6, which divided by 10 is 32.26. That rounds to 32, and
                            // times 10 it is shown as "1/320 s".
                            exposureTime = 1 / exposureTime / 10;
                            BigDecimal b = new BigDecimal(exposureTime);
                            b = b.setScale(0, BigDecimal.ROUND_HALF_UP);
                            // Both operands have scale 0, so the product prints without a decimal
                            // point.
                            b = b.multiply(new BigDecimal(10));
                            result = "1/" + b.toString() + " s";
                        }
                    } catch (NumberFormatException e) {
                        // A value that does not parse as a number keeps its raw text.
                        Log.d("Can't convert exposure:", result);
                    }
                } else if (parameter.equals(ExifInterface.TAG_FLASH)) {
                    int flash = Integer.parseInt(result);
                    // The codes follow the EXIF flash field; any code not listed keeps only its
                    // number.
                    switch (flash) {
                        case 0:
                            result = result + " (No Flash)";
                            break;
                        case 1:
                            result = result + " (Fired)";
                            break;
                        case 5:
                            result = result + " (Fired, Return not detected)";
                            break;
                        case 7:
                            result = result + " (Fired, Return detected)";
                            break;
                        case 8:
                            result = result + " (On, Did not fire)";
                            break;
                        case 9:
                            result = result + " (On, Fired)";
                            break;
                        case 13:
                            result = result + " (On, Return not detected)";
                            break;
                        case 15:
                            result = result + " (On, Return detected)";
                            break;
                        case 16:
                            result = result + " (Off, Did not fire)";
                            break;
                        case 20:
                            result = result + " (Off, Did not fire, Return not detected)";
                            break;
                        case 24:
                            result = result + " (Auto, Did not fire)";
                            break;
                        case 25:
                            result = result + " (Auto, Fired)";
                            break;
                        case 29:
                            result = result + " (Auto, Fired, Return not detected)";
                            break;
                        case 31:
                            result = result + " (Auto, Fired, Return detected)";
                            break;
                        case 32:
                            result = result + " (No flash function)";
                            break;
                        case 48:
                            result = result + " (Off, No flash function)";
                            break;
                        case 65:
                            result = result + " (Fired, Red-eye reduction)";
                            break;
                        case 69:
                            result = result + " (Fired, Red-eye reduction, Return not detected)";
                            break;
                        case 71:
                            result = result + " (Fired, Red-eye reduction, Return detected)";
                            break;
                        case 73:
                            result = result + " (On, Red-eye reduction)";
                            break;
                        case 77:
                            result = result + " (On, Red-eye reduction, Return not detected)";
                            break;
                        case 79:
                            result = result + " (On, Red-eye reduction, Return detected)";
                            break;
                        case 80:
                            result = result + " (Off, Red-eye reduction)";
                            break;
                        case 88:
                            result = result + " (Auto, Did not fire, Red-eye reduction)";
                            break;
                        case 89:
                            result = result + " (Auto, Fired, Red-eye reduction)";
                            break;
                        case 93:
                            result = result + " (Auto, Fired, Red-eye reduction, Return not detected)";
                            break;
                        case 95:
                            result = result + " (Auto, Fired, Red-eye reduction, Return detected)";
                            break;
                    }
                } else if (parameter.equals(ExifInterface.TAG_WHITE_BALANCE)) {
                    int whiteBalance = Integer.parseInt(result);
                    switch (whiteBalance) {
                        case 0:
                            result = result + " (Auto)";
                            break;
                        case 1:
                            result = result + " (Manual)";
                            break;
                    }
                }
            }

            // Empty text adds no row; the label comes from the given string resource.
            if (!TextUtils.isEmpty(result)) {
                items.add(getString(stringResId) + ": " + result);
            }
        }
    }

    void showExifDialog(File src) {
        ListView lv = new ListView(this);
        List<String> exif_info_strings = new ArrayList<String>();
        // The adapter is bound to this list before it is filled. Because every row is added before
        // the dialog is shown, all of them appear.
        lv.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, exif_info_strings));

        try {
            String sFileName = src.getAbsolutePath();

            // If reading fails, the rows collected so far are still shown in the dialog.
            ExifInterface exif = new ExifInterface(sFileName);
            setImageAttributeFromExif(exif_info_strings, exif, R.string.exif_datetime,
                    ExifInterface.TAG_DATETIME );
            setImageAttributeFromExif(exif_info_strings, exif, R.string.exif_width,
                    ExifInterface.TAG_IMAGE_WIDTH);
            setImageAttributeFromExif(exif_info_strings, exif, R.string.exif_height,
                    ExifInterface.TAG_IMAGE_LENGTH);

            FileInputStream fis = new FileInputStream(src);
            // The size row uses available() on a fresh stream of the file, formatted by
            // byteCountToDisplaySize, which divides by whole units: 2,500,000 bytes shows as "2
            // MB".
            int filesize = fis.available();
            fis.close();

            exif_info_strings.add(getString(R.string.exif_size) + ": " + FileUtils.byteCountToDisplaySize(filesize));

            setImageAttributeFromExif(exif_info_strings, exif, R.string.exif_make, ExifInterface.TAG_MAKE);
            setImageAttributeFromExif(exif_info_strings, exif, R.string.exif_model, ExifInterface.TAG_MODEL);
            setImageAttributeFromExif(exif_info_strings, exif, R.string.exif_focal_length, ExifInterface.TAG_FOCAL_LENGTH);
            setImageAttributeFromExif(exif_info_strings, exif, R.string.exif_aperture, ExifInterface.TAG_F_NUMBER);
            setImageAttributeFromExif(exif_info_strings, exif, R.string.exif_exposure_time, ExifInterface.TAG_EXPOSURE_TIME);
            setImageAttributeFromExif(exif_info_strings, exif, R.string.exif_flash, ExifInterface.TAG_FLASH);
            setImageAttributeFromExif(exif_info_strings, exif, R.string.exif_iso, ExifInterface.TAG_ISO);
            setImageAttributeFromExif(exif_info_strings, exif, R.string.exif_white_balance, ExifInterface.TAG_WHITE_BALANCE);
        } catch (IOException e) {
            Log.e("read ExifInfo", "can't read Exif information");
        }

        // The dialog has one confirm button, with no action beyond closing.
        new AlertDialog.Builder(this)
                .setTitle(R.string.image_info)
                .setView(lv)
                .setPositiveButton(R.string.image_confirm, null)
                .show();
    }
}
