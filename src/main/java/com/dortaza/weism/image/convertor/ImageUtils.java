/*
 * Shrinks a local picture into a JPEG in the app's temporary folder and skips GIFs. scale reuses
 * an earlier output for the same url. Otherwise it reads the EXIF orientation to pick a target
 * size from preferences, decodes through the shared universal-image-loader decoder and downloader,
 * and hands the bitmap to saveBitmap. Output names come from an MD5 key of the url.
 */
package com.dortaza.weism.image.convertor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.dortaza.weism.App;
import com.dortaza.weism.util.FileSystem;
import com.dortaza.weism.util.Sign;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class ImageUtils {
  private static final String TAG = ImageUtils.class.getSimpleName();
  private static final BaseImageDecoder sDecoder = new BaseImageDecoder(false);
  private static final BaseImageDownloader sDownloader = new BaseImageDownloader(App.getCurrentApplication());
  
  private static String key(String url) {
    return Sign.md5Key(url);
  }
  
  /**
   * The output path is the temp dir plus the url's key and a .jpg suffix, giving "/<key>.jpg"
   * under it.
   */
  private static String getTmpPath(String url) {
    return App.getCurrentApplication().getTmpPath("/" + key(url) + ".jpg");
  }
  
  /**
   * Only the header is read (inJustDecodeBounds), so no pixels are allocated. An unreadable file
   * leaves outMimeType null and yields false.
   */
  public static boolean isGif(String path) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, options);
    return "image/gif".equals(options.outMimeType);
  }
  
  /**
   * Returns the scaled JPEG path, or null for a GIF, a null decode or any exception.
   */
  public static String scale(String url) {
    String path = null;
    // ignore gif
    if (isGif(url.substring(7))) {
      return path;
    }
    
    path = getTmpPath(url);
    File f = new File(path);
    if (f.exists()) {
      // A regular file from an earlier call is returned as is, without decoding again.
      if (f.isFile()) {
        return path;
      } else {
        // not a regular file, delete it
        FileSystem.delete(f);
      }
    }
    
    // EXACTLY with FIT_INSIDE has the decoder scale toward pictureSize while fitting inside it,
    // and considerExifParams lets it apply the EXIF rotation.
    DisplayImageOptions options = new DisplayImageOptions.Builder()
        .cacheOnDisk(false)
        .imageScaleType(ImageScaleType.EXACTLY)
        .considerExifParams(true)
        .bitmapConfig(Bitmap.Config.ARGB_8888)
        .build();
    
    int orientation = getExifOrientation(url.substring(7));
    ImageSize pictureSize = App.getCurrentApplication().getPreferences().getAttachmentPicSize(orientation);
    
    ImageDecodingInfo info = new ImageDecodingInfo(TAG, url, url, pictureSize, 
        ViewScaleType.FIT_INSIDE, sDownloader, options);
    
    try {
      Bitmap bmp = sDecoder.decode(info);
      
      if (bmp == null) {
        return null;
      } else {
        path = saveBitmap(bmp, path);
        bmp.recycle();
      }
    } catch (Exception e) {
      return null;
    }
    return path;
  }
  
  /**
   * Writes the bitmap as a JPEG at the quality set in preferences and returns path. On an
   * exception it closes the stream, deletes the partial file, recycles the bitmap and returns
   * null.
   */
  public static String saveBitmap(Bitmap bitmap, String path) {
    File f = new File(path);
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(f);
      bitmap.compress(Bitmap.CompressFormat.JPEG, 
          App.getCurrentApplication().getPreferences().getAttachmentQuality(), 
          out);
      out.close();
    } catch (Exception e) {
      IOUtils.closeQuietly(out);
      FileSystem.delete(f);
      bitmap.recycle();
      return null;
    }
    
    return path;
  }
  
  /**
   * Mirrored EXIF values count as their nearest rotation: flips give 0 or 180, transverse gives 90
   * and transpose gives 270. A missing tag, an unlisted value or an IOException gives 0.
   */
  public static int getExifOrientation(String path) {
    int orientation = 0;
    try {
      ExifInterface ef = new ExifInterface(path);
      int attr = ef.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      switch (attr) {
        case ExifInterface.ORIENTATION_NORMAL: orientation = 0; break;
        case ExifInterface.ORIENTATION_UNDEFINED: orientation = 0; break;
        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: orientation = 0; break;
        case ExifInterface.ORIENTATION_ROTATE_90: orientation = 90; break;
        case ExifInterface.ORIENTATION_TRANSVERSE: orientation = 90; break;
        case ExifInterface.ORIENTATION_ROTATE_180: orientation = 180; break;
        case ExifInterface.ORIENTATION_FLIP_VERTICAL: orientation = 180; break;
        case ExifInterface.ORIENTATION_ROTATE_270: orientation = 270; break;
        case ExifInterface.ORIENTATION_TRANSPOSE: orientation = 270; break;
      }
      
    } catch (IOException e1) {
      return orientation;
    }
    
    return orientation;
  }
}
