package com.valmetix.activity;

import android.os.Bundle;

import com.valmetix.BaseActivity;
import com.valmetix.R;

/**
 * The terms of use, to read (from Settings). The text lives in the layout.
 */
public class TermsActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.terms_title);
		setContentView(R.layout.terms);
	}

	@Override
	public String getScreenName() {
		return "Terms";
	}
}
