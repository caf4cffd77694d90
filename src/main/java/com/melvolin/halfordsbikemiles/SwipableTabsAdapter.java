/*
 * Keeps TabInfo entries at the same indexes as their action bar tabs, so pager position n always
 * belongs to tab n. getItem builds a fragment from its TabInfo only when the pager asks for that
 * position. The constructor does not set itself as the pager's adapter or page-change listener;
 * the caller must do both, or swipes will never reach the tab bar.
 */
package com.melvolin.halfordsbikemiles;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;

/**
 * Pages of the ViewPager, one fragment per action bar tab. Picking a tab moves the pager and
 * swiping the pager selects the tab, so the two stay in step both ways.
 */
public class SwipableTabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener
{
	private final Context mContext;
	private final ActionBar mActionBar;
	private final ViewPager mViewPager;
	private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

	static final class TabInfo
	{
		private final Class<?> clss;
		private final Bundle args;

		TabInfo(Class<?> _class, Bundle _args)
		{
			clss = _class;
			args = _args;
		}
	}

	public SwipableTabsAdapter(SherlockFragmentActivity activity, ViewPager pager)
	{
		super(activity.getSupportFragmentManager());
		mContext = activity;
		mActionBar = activity.getSupportActionBar();
		// Tabs added to the action bar only appear in this navigation mode.
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		mViewPager = pager;
	}

	public void addTab(CharSequence title, Class<?> clss, Bundle args)
	{
		addTab(mActionBar.newTab().setText(title), clss, args);
	}

	public void addImageTab(CharSequence title, int image, Class<?> clss, Bundle args)
	{
		addTab(mActionBar.newTab().setIcon(image).setContentDescription(title), clss, args);
	}

	/**
	 * The TabInfo is appended on every call together with the action bar tab, so a tab's
	 * getPosition is also its index in mTabs. notifyDataSetChanged lets the pager see the new
	 * count.
	 */
	private void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args)
	{
		tab.setTabListener(this);
		mTabs.add(new TabInfo(clss, args));
		mActionBar.addTab(tab);
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return mTabs.size();
	}

	@Override
	public Fragment getItem(int position)
	{
		TabInfo info = mTabs.get(position);
		// Builds the fragment by class name through its no-argument constructor and gives it args
		// as its arguments, so every tab class needs a public no-argument constructor.
		return Fragment.instantiate(mContext, info.clss.getName(), info.args);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageSelected(int position)
	{
		// This triggers onTabSelected, which asks the pager for the page it is already on, so the
		// two listeners do not keep calling each other.
		mActionBar.setSelectedNavigationItem(position);
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
	}
}
