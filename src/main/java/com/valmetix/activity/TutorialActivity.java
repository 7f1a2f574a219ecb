/*
 * Shows a portrait tutorial as swipeable pages with a row of dot indicators and a close button.
 * The pager gets its pages from SlidePagerAdapter. On each page change the listener turns the
 * previous page's dot off and the new one on, tracking the shown page in currentPage. The close
 * button finishes the activity.
 */
package com.valmetix.activity;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.valmetix.R;
import com.valmetix.tutorial.SlidePagerAdapter;

public class TutorialActivity extends FragmentActivity {
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getActionBar is only called on Ice Cream Sandwich or later; on earlier versions the bar
		// stays visible and the case is only logged.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Log.w("TutorialActivity",
					String.format("Detected sdk version: %d   ICS version: %d",
							android.os.Build.VERSION.SDK_INT,
							android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH));
			getActionBar().hide();
		}
		else {
			Log.w("TutorialActivity", "Could not hide action bar- Android version gingerbread or below");
		}
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.tutorial_pager);
		pager = (ViewPager) findViewById(R.id.pager);
		pagerAdapter = new SlidePagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			@Override
			public void onPageSelected(int position) {
				
				// The position indexes dotIds directly, so the adapter must not have more than six
				// pages. currentPage is updated only after the swap, so the next change turns off
				// the right dot.
				ImageView previousDot = (ImageView) findViewById(dotIds[currentPage]);
				ImageView currentDot = (ImageView) findViewById(dotIds[position]);
				
				previousDot.setImageResource(R.drawable.dot_off);
				currentDot.setImageResource(R.drawable.dot_on);
				
				currentPage = position;
				
			}
			
		});
		
		
		setupCloseButton();
	}
	
	private void setupCloseButton() {
		ImageView closeTutorialButton = (ImageView) findViewById(R.id.tutorial_close);
		closeTutorialButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
	}
	
	SlidePagerAdapter pagerAdapter;
	ViewPager pager;
	
	private int[] dotIds = {R.id.tutorial_dot_0, R.id.tutorial_dot_1, R.id.tutorial_dot_2, R.id.tutorial_dot_3, R.id.tutorial_dot_4, R.id.tutorial_dot_5};
	
	/**
	 * Starts at 0 to match the pager's first page, whose dot the listener turns off on the first
	 * change.
	 */
	int currentPage = 0;

}
