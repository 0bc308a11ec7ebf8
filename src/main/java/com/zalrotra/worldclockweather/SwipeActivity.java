/*
 * Base activity that passes every touch through a GestureDetector and treats quick horizontal
 * flings as handled gestures.
 */
package com.zalrotra.worldclockweather;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

public abstract class SwipeActivity extends Activity {

	private GestureDetector gestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gestureDetector = new GestureDetector(new SwipeGestureListener());
	}

	/**
	 * A touch event that the detector consumes is not passed on to the views, so a recognised
	 * fling stops here on release.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		try {
			if (gestureDetector != null) {
				if (gestureDetector.onTouchEvent(event))
					return true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Returns true only when vertical travel is at most 300 px, horizontal travel is over 80
		 * px in either direction and horizontal speed is over 200 px/s. Example: x moving from 500
		 * to 380 at -900 px/s returns true.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				float dx, dy;
				dy = Math.abs(e1.getY() - e2.getY());
				if (dy > 300)
					return false;
				// swipe to the left
				dx = e1.getX() - e2.getX();
				if (dx > 80 && Math.abs(velocityX) > 200) {
					return true;
				}
				// swipe to the right
				dx = e2.getX() - e1.getX();
				if (dx > 80 && Math.abs(velocityX) > 200) {
					return true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return false;
		}
	}

}
