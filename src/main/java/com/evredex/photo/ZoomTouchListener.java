package com.evredex.photo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.evredex.model.MediaItem;

/**
 * Drag with one finger, pinch-zoom with two, on an ImageView of scale type MATRIX; the touches
 * are passed on to the activity in context.
 */
public class ZoomTouchListener implements View.OnTouchListener {

	public Context context;

	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;

	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;
	int mode = NONE;

	/**
	 * Fits the photo into the view (or the display while the view is not laid out yet), centred.
	 */
	public void initImage(ImageView view, Display display, MediaItem photo) {
		matrix.reset();
		Drawable drawable = view.getDrawable();
		int width = view.getWidth() > 0 ? view.getWidth() : display.getWidth();
		int height = view.getHeight() > 0 ? view.getHeight() : display.getHeight();
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			float imageWidth = drawable.getIntrinsicWidth();
			float imageHeight = drawable.getIntrinsicHeight();
			float scale = Math.min(width / imageWidth, height / imageHeight);
			matrix.postScale(scale, scale);
			matrix.postTranslate((width - imageWidth * scale) / 2, (height - imageHeight * scale) / 2);
		}
		view.setScaleType(ScaleType.MATRIX);
		view.setImageMatrix(matrix);
		mode = NONE;
	}

	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
			} else if (mode == ZOOM && event.getPointerCount() > 1) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					float scale = newDist / oldDist;
					matrix.set(savedMatrix);
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			break;
		}
		view.setImageMatrix(matrix);
		// The activity's gestures (a fling pages through the photos) get the same touches.
		((Activity) context).onTouchEvent(event);
		return true;
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
