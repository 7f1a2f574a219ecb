package com.valmetix.fragment;

/** One tutorial slide: a drawable shown as by ImageFragment. */
public class TutorialSlideFragment extends ImageFragment {

	public TutorialSlideFragment() {
	}

	public TutorialSlideFragment(int slide) {
		super(slide);
	}
}
