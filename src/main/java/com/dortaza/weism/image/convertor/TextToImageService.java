/*
 * Runs text-to-JPEG and view-to-JPEG conversions on AsyncTasks and reports each one to a listener
 * by sequence number. The shared instance needs init first, which sets the output directory,
 * resets the counter and creates the directory. Each convert call takes the next seq, builds a
 * timestamped file name and starts a Task, which renders through TextToImage off the main thread
 * and calls onDone. On failure the path becomes a default image copied into that directory.
 */
package com.dortaza.weism.image.convertor;

import android.os.AsyncTask;
import android.view.View;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.util.FileSystem;
import com.dortaza.weism.util.Time;
import com.dortaza.weism.util.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;

public class TextToImageService {
  public static final int TI_COLOR = R.color.black;
  public static final int TI_WIDTH = 480;
  public static final int TI_HEIGHT = 800;
  public static final int TI_QUALITY = 70; 
  public static final String DEFAULT_IMAGE = "ic_launcher.png";
  
  private static TextToImageService sInstance = new TextToImageService();
  
  public static TextToImageService getInstance() {
    return sInstance;
  }
  
  public static enum Status {
    STATUS_OK,
    STATUS_FAIL,
  }
  
  public static interface TextToImageConvertListener {
    public void onProgress(long seq, int progress);
    public void onDone(long seq, Status status, String path);
  }
  
  /**
   * The fields are package-private and read directly by TextToImage. The constructors fill
   * defaults of 480x800, quality 70, no padding and a 16 dp watermark converted to pixels.
   */
  public static class TIOptions {
    int width;
    int height;
    int quality;
    int color;
    int paddingX;
    int paddingY;
    int waterMarkSize;
    
    public TIOptions(int width, int height) {
      this.width = width;
      this.height = height;
      this.quality = TI_QUALITY;
      this.color = TI_COLOR;
      this.paddingX = 0;
      this.paddingY = 0;
      this.waterMarkSize = ViewUtils.dip2px(App.getCurrentApplication(), 16);
    }
    
    public TIOptions(int height) {
      this(TI_WIDTH, height);
    }
    
    public TIOptions() {
      this(TI_WIDTH, TI_HEIGHT);
    }
  }
  
  public static class TIConfig {
    String dir;
    
    public TIConfig(String dir) {
      this.dir = dir;
    }
  }
  
  private TIConfig mConfig;
  private String mDir;
  
  /**
   * Holds the last sequence number handed out. init resets it to 0, so the first conversion after
   * it gets 1.
   */
  private Long mSeq;
  
  public void init(TIConfig config) {
    this.mConfig = config;
    this.mDir = config.dir;
    
    this.mSeq = 0L;
    
    FileSystem.mkdirs(mDir, true);
  }
  
  /**
   * Names have one-second resolution; the conversion's seq keeps those started within the same
   * second apart.
   */
  String getFileName(long seq) {
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    String s = df.format(Time.now());
    return mDir + "/" + s + "-" + seq + ".jpg";
  }
  
  /**
   * A fixed path for the fallback image, shared by every failed conversion.
   */
  String getDefaultFileName() {
    return mDir + "/" + DEFAULT_IMAGE;
  }
  
  public void convert(String text, TIOptions options, TextToImageConvertListener listener) {
    doTask(text, options, listener);
  }
  
  public void convert(View view, TIOptions options, TextToImageConvertListener listener) {
    doTask(view, options, listener);
  }
  
  private void doTask(Object x, TIOptions options, TextToImageConvertListener listener) {
    Task task = new Task();
    
    Long seq;
    synchronized (mSeq) {
      seq = (mSeq += 1);
    }
    
    // Task reads its arguments by index, so this order must match doInBackground: listener, seq,
    // source, options, file.
    task.execute(listener, seq, x, options, getFileName(seq));
  }
  
  private class Task extends AsyncTask<Object, Integer, TextToImageService.Status> {
    private TextToImageConvertListener mListener;
    private Long mSeq;
    
    private String mFile;
    
    @Override
    protected TextToImageService.Status doInBackground(Object... param) {
      TextToImageService.Status status = null;
      
      mListener = (TextToImageConvertListener)param[0];
      mSeq = (Long)param[1];
      TIOptions options = (TIOptions)param[3];
      mFile = (String)param[4];
      try {
        // Any source that is not a View is cast to String, so other types end in the catch as a
        // ClassCastException.
        if (param[2] instanceof View) {
          View view = (View)param[2];
          status = TextToImage.saveViewToImage(view, options, mFile);
        } else {
          String text = (String)param[2];
          status = TextToImage.saveTextToImage(text, options, mFile);
        }
      } catch (Exception e) {
        // An Exception or OutOfMemoryError reports STATUS_FAIL with the default image's path,
        // which is null if copying that image fails.
        mFile = getDefaultFile();
        status = TextToImageService.Status.STATUS_FAIL;
      } catch (OutOfMemoryError oom) {
        mFile = getDefaultFile();
        status = TextToImageService.Status.STATUS_FAIL;
      }
      
      return status;
    }
    
    private String getDefaultFile() {
      String s = null;
      String f = getDefaultFileName();
      File file = new File(f);
      // The bundled launcher image is copied only when the file is absent, so later failures reuse
      // the existing copy.
      if (!file.exists()) {
        try {
          Class<?> clazz = getClass();
          InputStream in = clazz.getResourceAsStream("/assets/ic_launcher.png");
          OutputStream out = new FileOutputStream(file);
          FileSystem.copy(in, out);
          in.close();
          out.close();
        } catch (IOException e) {
          return s;
        }
      }
      s = file.getAbsolutePath();
      
      return s;
    }
    
    @Override
    protected void onProgressUpdate(Integer... values) {
      mListener.onProgress(mSeq, values[0]);
    }
    
    /**
     * Runs on the main thread after doInBackground and hands the listener the seq, status and file
     * path.
     */
    @Override
    protected void onPostExecute(TextToImageService.Status result) {
      mListener.onDone(mSeq, result, mFile);
    }
  }
}
