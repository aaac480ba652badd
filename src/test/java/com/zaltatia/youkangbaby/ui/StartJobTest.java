/*
 * Drives the launch path under Robolectric. The splash activity is started and the main looper's
 * clock is advanced in steps. The intent it then starts is used to open MainActivity, whose tab
 * labels and Back handling are checked. A second test backs out of the splash and destroys it
 * before the clock moves, then checks that no main screen is started later.
 */
package com.zaltatia.youkangbaby.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.os.Looper;

import com.zaltatia.youkangbaby.AppTest;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.ui.personal.PersonalActivity;

public class StartJobTest extends AppTest {

	/** J1: splash, then MainActivity's shop tab; tabs switch; personal asks for a login; Back twice exits. */
	@Test
	public void j1_start() {
		FirstActivity first = start(FirstActivity.class, launcher());
		// After one second the splash has started nothing. After a second idle the MainActivity
		// intent is there, so the splash delay is more than one second and at most two.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertNull(next(first));
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		Intent next = next(first);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(first.isFinishing());

		MainActivity main = start(MainActivity.class, next);
		assertEquals(0, main.mTabHost.getCurrentTab());
		main.findViewById(R.id.tv_main_wenZhang).performClick();
		assertEquals(1, main.mTabHost.getCurrentTab());
		main.findViewById(R.id.tv_main_xiuXiu).performClick();
		assertEquals(2, main.mTabHost.getCurrentTab());
		main.findViewById(R.id.tv_main_shangCheng).performClick();
		assertEquals(0, main.mTabHost.getCurrentTab());
		// The personal label doesn't switch tabs: the current tab stays 0 and a PersonalActivity
		// intent is started instead.
		main.findViewById(R.id.tv_main_personal).performClick();
		assertEquals(0, main.mTabHost.getCurrentTab());
		assertEquals(PersonalActivity.class.getName(), next(main).getComponent().getClassName());

		// The first Back only shows the toast and leaves the activity running, and the second Back
		// finishes it, so these two calls must stay in this order.
		main.onBackPressed();
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertTrue(!main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	/** J1: Back during the splash leaves the app; the main screen doesn't open afterwards. */
	@Test
	public void j1_backDuringSplash() {
		ActivityController<FirstActivity> splash = Robolectric.buildActivity(FirstActivity.class, launcher()).setup();
		splash.get().onBackPressed();
		// The splash is torn down before the looper idles, so the null below shows that nothing
		// queued earlier starts a screen once it is gone.
		splash.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		assertNull(next(splash.get()));
	}
}
