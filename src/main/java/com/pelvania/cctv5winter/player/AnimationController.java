package com.pelvania.cctv5winter.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * View animations for the player screen.
 */
public class AnimationController {

	/**
	 * Slides the view up out of sight after the delay, then leaves it GONE.
	 */
	public void slideOut(final View view, long durationMillis, long delayMillis) {
		// The height is read when slideOut is called. A view not yet laid out has height 0 and
		// does not move.
		ObjectAnimator anim = ObjectAnimator.ofFloat(view, "translationY", 0, -view.getHeight());
		anim.setDuration(durationMillis);
		anim.setStartDelay(delayMillis);
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				view.setVisibility(View.GONE);
				// Translation is reset so the view appears in place when it is made VISIBLE again.
				view.setTranslationY(0);
			}
		});
		anim.start();
	}
}
