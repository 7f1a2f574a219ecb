package com.valmetix.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.valmetix.BaseActivity;
import com.valmetix.R;

import roboguice.inject.InjectView;

/**
 * Shows the "title" extra as the screen title and the "text" extra as its body.
 */
public class ViewTextActivity extends BaseActivity {
	@InjectView(R.id.view_text_text) TextView textView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
		setContentView(R.layout.view_text);

		textView.setText(getIntent().getStringExtra("text"));
	}

	@Override
	public String getScreenName() {
		return "View Text";
	}
}
