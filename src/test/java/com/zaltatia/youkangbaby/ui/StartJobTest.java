package com.zaltatia.youkangbaby.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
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
		Intent launch = getLauncherIntent();
		FirstActivity first = Robolectric.buildActivity(FirstActivity.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertNull(shadowOf(first).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		Intent next = shadowOf(first).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(first.isFinishing());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals(0, main.mTabHost.getCurrentTab());
		main.findViewById(R.id.tv_main_wenZhang).performClick();
		assertEquals(1, main.mTabHost.getCurrentTab());
		main.findViewById(R.id.tv_main_xiuXiu).performClick();
		assertEquals(2, main.mTabHost.getCurrentTab());
		main.findViewById(R.id.tv_main_shangCheng).performClick();
		assertEquals(0, main.mTabHost.getCurrentTab());
		main.findViewById(R.id.tv_main_personal).performClick();
		assertEquals(0, main.mTabHost.getCurrentTab());
		assertEquals(PersonalActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		main.onBackPressed();
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertTrue(!main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	/** The manifest's launcher activity. */
	static Intent getLauncherIntent() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.zaltatia.youkangbaby");
		android.content.pm.ResolveInfo info = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(intent, 0);
		return intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
	}
}
