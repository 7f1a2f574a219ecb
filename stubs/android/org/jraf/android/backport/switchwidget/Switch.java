/*
 * Stand-in for org.jraf's Switch backport (org.jraf.android.backport.switchwidget.Switch), which no
 * package registry serves: the platform's Switch under the backport's name, so it inflates from a
 * layout and checks, toggles and reports changes like the original.
 */
package org.jraf.android.backport.switchwidget;

import android.content.Context;
import android.util.AttributeSet;

public class Switch extends android.widget.Switch {

	public Switch(Context context) {
		super(context);
	}

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
