/*
 * Shows a title and a message taken from the "title" and "message" intent extras, and closes when
 * the dismiss button or back is pressed. If reading the extras or binding the button throws, for
 * instance because the intent has no extras at all, the activity finishes at once.
 */
package com.valmetix.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.valmetix.BaseActivity;
import com.valmetix.R;

import roboguice.inject.InjectView;

public class NotificationActivity extends BaseActivity{
  private final String screenName = "Notification";

  private String logTag = "NotificationActivity";
  /** The title text view. */
  @InjectView(R.id.notification_title)
  TextView titleView;

  /** The messages text view. */
  @InjectView(R.id.notification_message)
  TextView messageView;

  @InjectView(R.id.dismiss_button)
  TextView dismissButton;

  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Log.d(logTag, "onCreate called");
      setContentView(R.layout.notification);

      try {
          Bundle parameters = getIntent().getExtras();
          // getString returns null for a missing key, so a missing title or message just leaves
          // that view empty.
          this.titleView.setText(parameters.getString("title"));
          this.messageView.setText(parameters.getString("message"));

          this.dismissButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
              	trackEvent(dismissButton.getText().toString(), getScreenName(), "Click", null);
                NotificationActivity.this.onBackPressed();
              }
          });

      } catch (Exception e) {
          this.finish();
      }
  }

  /**
   * Back always finishes this activity directly, and the dismiss button routes through here too.
   */
  @Override
  public void onBackPressed() {
      this.finish();
  }

@Override
public String getScreenName() {
	return screenName;
}

}
