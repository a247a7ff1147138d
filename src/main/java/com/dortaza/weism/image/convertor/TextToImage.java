/*
 * Renders either a laid-out View or a text string onto a white ARGB bitmap, stamps a blue
 * watermark string near the lower right, and writes the result as a JPEG through saveBitmap. Both
 * render methods take size, padding, quality and watermark size from TIOptions and return the
 * Status of the save.
 */
package com.dortaza.weism.image.convertor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.dortaza.weism.App;
import com.dortaza.weism.R;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;

public class TextToImage {
  /**
   * The watermark is right-aligned, with its measured width rounded to the nearest pixel and its
   * baseline waterMarkSize above the bottom. For example, width 480, size 32 and text 120.4 px
   * wide give x 360, and height 800 gives y 768.
   */
  private static void addWaterMarker(Canvas canvas, int width, int height, int waterMarkSize) {
	Paint paint = new Paint();
	paint.setStyle(Paint.Style.FILL);
	paint.setColor(Color.BLUE);
	paint.setTextSize(waterMarkSize);
	paint.setAntiAlias(true);
	
	String text = App.getCurrentApplication().getString(R.string.share_watermark);
	int y = height - waterMarkSize;
	int x = width - (int)(paint.measureText(text) + 0.5);
    canvas.drawText(text, x, y, paint);
  }
  
  public static TextToImageService.Status saveViewToImage(View view, TextToImageService.TIOptions options, String path) {
    int paddingX = options.paddingX;
    int paddingY = options.paddingY;
    
    int width = view.getWidth();
    int height = view.getHeight();
    
    // The bitmap is the view size plus padding on each side, so a 440x700 view with paddingX 20
    // and paddingY 50 gives 480x800.
    Bitmap bitmap = Bitmap.createBitmap(width + paddingX * 2, height + paddingY * 2, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    
    // A new bitmap is fully transparent and JPEG keeps no alpha, so the canvas is filled opaque
    // white first.
    canvas.drawARGB(255, 255, 255, 255);
    canvas.translate(paddingX, paddingY);
    view.draw(canvas);
    
    addWaterMarker(canvas, canvas.getWidth(), canvas.getHeight(), options.waterMarkSize);
    
    return saveBitmap(bitmap, options, path);
  }
  
  /**
   * Draws the whole string as one line with its baseline at (100, 100), so text wider than
   * options.width is clipped at the right edge.
   */
  public static TextToImageService.Status saveTextToImage(String text, TextToImageService.TIOptions options, String path) {
    Bitmap bitmap = Bitmap.createBitmap(options.width, options.height, Bitmap.Config.ARGB_8888);
    
    Paint paint = new Paint();
    paint.setColor(App.getCurrentApplication().getResources().getColor(R.color.title));
    paint.setAntiAlias(true);
    paint.setStrokeWidth(16);
    
    Canvas canvas = new Canvas(bitmap);
    
    canvas.drawARGB(255, 255, 255, 255);
    
    canvas.drawText(text, 100, 100, paint);
    
    addWaterMarker(canvas, options.width, options.height, options.waterMarkSize);
    
    return saveBitmap(bitmap, options, path);
  }
  
  /**
   * Recycles the bitmap on both paths, so callers must not touch it afterwards. Only
   * IOException (including FileNotFoundException) maps to STATUS_FAIL; other exceptions propagate.
   */
  public static TextToImageService.Status saveBitmap(Bitmap bitmap, TextToImageService.TIOptions options, String path) {
    try {
      FileOutputStream out = new FileOutputStream(new File(path));
      // The finally closes the stream even if compress throws. A failing close raises an
      // IOException, which also maps to STATUS_FAIL.
      try {
        bitmap.compress(Bitmap.CompressFormat.JPEG, options.quality, out);
      } finally {
        out.close();
      }
      bitmap.recycle();
    } catch (IOException e) {
      bitmap.recycle();
      return TextToImageService.Status.STATUS_FAIL;
    }
    return TextToImageService.Status.STATUS_OK;
  }
}
