/*
 * Checks MainActivity right after start-up. The action bar must be in tab mode with four tabs,
 * matching the pager's page count. The tabs and pager must follow each other in both directions.
 * The login dialog must be shown under the tag login. Recreating the activity must then leave
 * exactly one dialog showing.
 */
package com.melvolin.halfordsbikemiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void startShowsFourTabsInStepWithThePagerAndTheLoginDialog()
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();

		ActionBar bar = activity.getSupportActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
		assertEquals(4, bar.getTabCount());
		assertEquals(4, activity.getViewPager().getAdapter().getCount());
		assertEquals("Melvolin", bar.getTabAt(3).getContentDescription());

		// Moving the pager triggers onPageSelected, which selects tab 2. selectTab then tests the
		// other direction through onTabSelected.
		activity.getViewPager().setCurrentItem(2);
		assertEquals(2, bar.getSelectedNavigationIndex());
		bar.selectTab(bar.getTabAt(1));
		assertEquals(1, activity.getViewPager().getCurrentItem());

		Fragment login = activity.getSupportFragmentManager().findFragmentByTag("login");
		assertTrue(login instanceof LoginDialogFragment);
		assertTrue(((LoginDialogFragment)login).getDialog().isShowing());

		// Recreated (rotated, say) with nobody logged in: the restored dialog gives way to the new one.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// ShadowDialog remembers every dialog ever shown, including the one from before recreate,
		// so only those still showing are counted.
		int showing = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			if (dialog.isShowing())
				showing++;
		}
		assertEquals(1, showing);
	}
}
