/*
 * Gives a view a press effect. On touch down the view shrinks to pressedScale around its centre
 * over animDuration milliseconds and holds that size. On release or cancel it grows back to full
 * size with a small overshoot. Both settings are static, so every view given the effect shares
 * them.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;

public class TouchScaleEffect {

	private static float pressedScale = 0.8f;
	private static long animDuration = 32;

	public static void addPressEffect(View view) {
		// Replaces any touch listener the view already had.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f,
							pressedScale, 1.0f, pressedScale,
							Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					scaleAnimation.setDuration(animDuration);
					// fillAfter keeps the view at 0.8 after the 32 ms animation ends; without it
					// the view would snap back to full size while the finger is still down.
					scaleAnimation.setFillAfter(true);
					scaleAnimation.setInterpolator(new LinearInterpolator());
					view.startAnimation(scaleAnimation);
				}

				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					ScaleAnimation scaleAnimation = new ScaleAnimation(
							pressedScale, 1.0f, pressedScale, 1.0f,
							Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					scaleAnimation.setDuration(animDuration);
					// OvershootInterpolator carries the scale briefly past 1.0 before it settles.
					scaleAnimation.setInterpolator(new OvershootInterpolator());
					scaleAnimation.setFillAfter(true);
					view.startAnimation(scaleAnimation);
				}

				// A cancel, such as when a scrolling parent takes over the gesture, restores the
				// size the same way a release does, so the view is not left shrunk.
				if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
					ScaleAnimation scaleAnimation = new ScaleAnimation(
							pressedScale, 1.0f, pressedScale, 1.0f,
							Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					scaleAnimation.setDuration(animDuration);
					scaleAnimation.setInterpolator(new OvershootInterpolator());
					scaleAnimation.setFillAfter(true);
					view.startAnimation(scaleAnimation);
				}
				// Returning false leaves the event unconsumed, so the view's own press and click
				// handling still runs.
				return false;
			}
		});
	}
}
