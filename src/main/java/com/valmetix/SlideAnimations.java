/*
 * Shows a view by making it visible and sliding it in from the left, and hides it by sliding it
 * out to the right and removing it from the layout.
 */
package com.valmetix;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;

/** Shows or hides a view with a short slide. */
public class SlideAnimations {

	public static void expand(Context context, View view) {
		view.setVisibility(View.VISIBLE);
		view.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left));
	}

	public static void collapse(Context context, View view) {
		view.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right));
		view.setVisibility(View.GONE);
	}
}
