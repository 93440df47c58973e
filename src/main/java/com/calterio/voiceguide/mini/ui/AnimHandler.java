/*
 * Plays two alpha animations on a view one after the other. alpha_1 starts first, and its end
 * listener then starts alpha_2.
 */
package com.calterio.voiceguide.mini.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.calterio.voiceguide.mini.R;

public final class AnimHandler {
	public static void startItemAlphaAnim(Context context, final View view) {
		final Animation alpha1 = AnimationUtils.loadAnimation(context,
				R.anim.alpha_1);
		final Animation alpha2 = AnimationUtils.loadAnimation(context,
				R.anim.alpha_2);
		alpha1.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Runs only once alpha_1 has finished, so the two animations never overlap on the
				// view.
				view.startAnimation(alpha2);
			}
		});
		view.startAnimation(alpha1);
	}
}
