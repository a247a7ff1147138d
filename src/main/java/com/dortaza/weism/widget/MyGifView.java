/*
 * Plays an animated GIF from a file path with android.graphics.Movie. setGifPath reads the whole
 * file into memory and decodes it, and setting the same path again restarts playback. onMeasure
 * picks one scale that fits the movie into the width and height it is offered. onLayout derives
 * draw offsets from the space left over. onDraw shows the frame for the elapsed time, modulo the
 * duration, and asks to be drawn again, so the animation loops.
 */
package com.dortaza.weism.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.util.AttributeSet;
import android.view.View;

import com.dortaza.weism.util.Time;
import com.dortaza.weism.util.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

public class MyGifView extends View {
	private Movie mMovie;
	private long mMovieStart;
	private String mGifPath;
	private int mWidth, mHeight;
	private float mScale, mLeft, mTop;
	public MyGifView(Context context) {
		this(context, null);
	}
	public MyGifView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		ViewUtils.setLayerType(this, View.LAYER_TYPE_SOFTWARE);
	}
	
	public void setGifPath(String path) {
		// The path must not be null, since equals is called on it. Resetting mMovieStart makes the
		// next onDraw start over from the first frame.
		if (path.equals(mGifPath)) {
			mMovieStart = 0;
		} else {
			// Cleared first, so a failed read or decode leaves no movie from the previous path,
			// and nothing is drawn.
			mMovie = null;
			mGifPath = path;
			InputStream is;
			try {
				is = new FileInputStream(path);
				byte[] array = streamToBytes(is);
				if (array != null) {
					mMovie = Movie.decodeByteArray(array, 0, array.length);
				}
				is.close();
			}catch (Exception e) {
				mMovie = null;
			}
			// The new movie's size and scale come from a new measure.
			requestLayout();
			invalidate();
		}
	}

	/**
	 * Collects the bytes in 1 KB chunks. It returns null only when memory runs out.
	 */
	private byte[] streamToBytes(InputStream is) {
		ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
		byte[] buffer = new byte[1024];
		int len;
		try {
			// read returns -1 at end of stream. A read of 0 bytes just loops again.
			while ((len = is.read(buffer)) >= 0) {
				os.write(buffer, 0, len);
			}
		} catch (Exception e) {
			// keep whatever was read so far
		} catch (java.lang.OutOfMemoryError e) {
			return null;
		}
		return os.toByteArray();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		long curTime = Time.now();
		// A value of 0 means not started. The first draw after a new path or a restart sets the
		// clock.
		if (mMovieStart == 0) { // first time
			mMovieStart = curTime;
		}
		if (mMovie != null && mMovie.duration() > 0) {
			// Example: duration 1000 ms and 2350 ms elapsed gives frame time 350.
			int relTime = (int) ((curTime - mMovieStart) % mMovie.duration());
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			canvas.scale(mScale, mScale);
			mMovie.setTime(relTime);
			mMovie.draw(canvas, mLeft, mTop);
			canvas.restore();
			// Requesting another draw every frame keeps the animation running for as long as a
			// movie is present.
			ViewUtils.invalidateView(this);

		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mMovie != null) {
			int movieWidth, movieHeight;
			movieWidth = mMovie.width();
			movieHeight = mMovie.height();
			int widthMode, heightMode;
			int widthSize, heightSize;
			widthMode = MeasureSpec.getMode(widthMeasureSpec);
			widthSize = MeasureSpec.getSize(widthMeasureSpec);
			heightMode = MeasureSpec.getMode(heightMeasureSpec);
			heightSize = MeasureSpec.getSize(heightMeasureSpec);
			float scale = 1.0f;
			// Example: movie 200x100, width 400 exactly, height at most 150. Scale goes to 2.0,
			// then min(2.0, 1.5) = 1.5, which measures 300x150. With both axes UNSPECIFIED the
			// scale stays 1.
			if (widthMode != MeasureSpec.UNSPECIFIED && movieWidth > 0) {
				scale = widthSize / (float) movieWidth;
			}
			if (heightMode != MeasureSpec.UNSPECIFIED && movieHeight > 0) {
				scale = Math.min(scale, (float) heightSize / (float) movieHeight);
			}
			mScale = scale;
			// Adding 0.5 before the int cast rounds to the nearest pixel.
			mWidth = (int) (movieWidth * mScale + 0.5f);
			mHeight = (int) (movieHeight * mScale + 0.5f);
			setMeasuredDimension(mWidth, mHeight);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The offsets split the difference between the laid-out size and the measured movie size.
		// They are negative if the view ended up smaller.
		mLeft = (getWidth() - mWidth) / 2.0f;
		mTop = (getHeight() - mHeight) / 2.0f;
	}
}
