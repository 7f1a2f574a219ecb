package com.valmetix.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/** Shows one drawable; the id is kept in the arguments so a re-created fragment shows it again. */
public class ImageFragment extends Fragment {
	private static final String IMAGE = "image";

	public ImageFragment() {
	}

	public ImageFragment(int image) {
		Bundle args = new Bundle();
		args.putInt(IMAGE, image);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView view = new ImageView(getActivity());
		if (getArguments() != null) {
			view.setImageResource(getArguments().getInt(IMAGE));
		}
		return view;
	}

	/**
	 * support-v4 r7 saves a page that is not the visible one only when its state is not empty
	 * (FragmentManagerImpl.saveFragmentBasicState), so the image id is kept here too.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(IMAGE, getArguments() == null ? 0 : getArguments().getInt(IMAGE));
	}
}
