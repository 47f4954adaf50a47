/*
 * Base activity that flips a ViewFlipper on horizontal flings. A subclass calls initFlipParam with
 * its flipper's id after its layout is set, which builds the slide animations, the GestureDetector
 * and gestureListener. Touches reaching onTouchEvent or gestureListener go to that detector, whose
 * listener shows the next or previous child.
 */
package com.lanmevan;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

public class FlipActivity extends Activity {
	protected static final int SWIPE_MAX_OFF_PATH = 250;
	protected static final int SWIPE_MIN_DISTANCE = 120;
	protected static final int SWIPE_THRESHOLD_VELOCITY = 200;

	protected Animation slideLeftIn;
	protected Animation slideLeftOut;
	protected Animation slideRightIn;
	protected Animation slideRightOut;

	protected ViewFlipper viewFlipper;

	protected GestureDetector gestureDetector;
	/**
	 * Package-visible, so attaching it to a child view routes that view's touches to the same
	 * detector.
	 */
	View.OnTouchListener gestureListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected void initFlipParam(int viewFlipperId) {
		viewFlipper = (ViewFlipper) findViewById(viewFlipperId);
		slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
		slideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
		slideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);

		gestureDetector = new GestureDetector(new MyGestureDetector());
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
	}

	public boolean onTouchEvent(MotionEvent event) {
		// gestureDetector stays null until initFlipParam has run.
		return gestureDetector.onTouchEvent(event);
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// Distances are in pixels and velocities in pixels per second. A fling drifting
				// over 250 px vertically is ignored.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;

				// Example: x from 400 to 200 with x velocity -900 gives 200 > 120 and 900 > 200,
				// so the next child slides in.
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					viewFlipper.setInAnimation(slideLeftIn);
					viewFlipper.setOutAnimation(slideLeftOut);
					viewFlipper.showNext();
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					viewFlipper.setInAnimation(slideRightIn);
					viewFlipper.setOutAnimation(slideRightOut);
					viewFlipper.showPrevious();
				}
			} catch (Exception e) {
			}
			// The fling is never reported as consumed.
			return false;
		}
	}

}
