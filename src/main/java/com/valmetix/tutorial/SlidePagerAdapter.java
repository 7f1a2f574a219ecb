/*
 * Serves a tutorial of six slides, one per drawable id in slideIds: the pager gets six from
 * getCount, and getItem builds a fresh TutorialSlideFragment for the drawable at the requested
 * position, 0 to 5.
 */
package com.valmetix.tutorial;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.valmetix.R;
import com.valmetix.fragment.TutorialSlideFragment;

public class SlidePagerAdapter extends FragmentStatePagerAdapter {
	private int[] slideIds = { R.drawable.tutorial_slide_1,
			R.drawable.tutorial_slide_2, R.drawable.tutorial_slide_3,
			R.drawable.tutorial_slide_4, R.drawable.tutorial_slide_5,
			R.drawable.tutorial_slide_6 };
	
	private int slideCount = slideIds.length;

	public SlidePagerAdapter(FragmentManager fm) {
		super(fm);
	}
	
	@Override
	public int getCount() {
		return slideCount;
	}

	@Override
	public Fragment getItem(int position) {
		return new TutorialSlideFragment(slideIds[position]);
	}
}
