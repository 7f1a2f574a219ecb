/*
 * Checks that the launcher screen builds with a four-page intro pager, shows both the login and
 * register buttons, and has at least one page view attached after setup.
 */
package com.valmetix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.valmetix.AppTestBase;
import com.valmetix.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashActivityTest extends AppTestBase {

    @Test
    public void launcherShowsFourIntroImagesAndBothButtons() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ViewPager pager = (ViewPager) splash.findViewById(R.id.splash_vp);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_login).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_register).getVisibility());
        assertTrue(pager.getChildCount() >= 1);
    }
}
