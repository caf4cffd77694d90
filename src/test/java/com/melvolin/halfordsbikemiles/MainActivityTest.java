package com.melvolin.halfordsbikemiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void startShowsFourTabsInStepWithThePagerAndTheLoginDialog()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		ActionBar bar = activity.getSupportActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
		assertEquals(4, bar.getTabCount());
		assertEquals(4, activity.getViewPager().getAdapter().getCount());
		assertEquals("Melvolin", bar.getTabAt(3).getContentDescription());

		activity.getViewPager().setCurrentItem(2);
		assertEquals(2, bar.getSelectedNavigationIndex());
		bar.selectTab(bar.getTabAt(1));
		assertEquals(1, activity.getViewPager().getCurrentItem());

		Fragment login = activity.getSupportFragmentManager().findFragmentByTag("login");
		assertTrue(login instanceof LoginDialogFragment);
		assertTrue(((LoginDialogFragment)login).getDialog().isShowing());
	}
}
