/*
 * Keeps a TabHost and a ViewPager in step as one tab bar over swipeable fragment pages. The
 * constructor installs this object as the pager's adapter and as the listener of both widgets, so
 * it must exist before tabs are added. Each addTab records a fragment class and arguments, and
 * getItem builds the fragment from them when the pager asks for that page. A tab change moves the
 * pager; a page selection moves the tab and is then passed on, along with scroll events, to the
 * caller's listener, which must not be null.
 */
package com.pelvania.cctv5winter.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.ArrayList;

/**
 * Joins a TabHost to a ViewPager: one fragment page per tab, each side following the other, with
 * page events passed on to the given listener.
 */
public class TabsAdapter extends FragmentPagerAdapter implements TabHost.OnTabChangeListener,
		ViewPager.OnPageChangeListener {
	private final Context mContext;
	private final TabHost mTabHost;
	private final ViewPager mViewPager;
	private final ViewPager.OnPageChangeListener mListener;
	/**
	 * Entries in tab order; index i is both the pager page and the tab index.
	 */
	private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

	static final class TabInfo {
		private final Class<?> clss;
		private final Bundle args;

		TabInfo(Class<?> clss, Bundle args) {
			this.clss = clss;
			this.args = args;
		}
	}

	/**
	 * Each tab needs content, and this empty zero-size view fills that need while the pager shows
	 * the real page.
	 */
	static class DummyTabFactory implements TabHost.TabContentFactory {
		private final Context mContext;

		public DummyTabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	public TabsAdapter(FragmentActivity activity, FragmentManager fm, TabHost tabHost, ViewPager pager,
			ViewPager.OnPageChangeListener listener) {
		super(fm);
		mContext = activity;
		mTabHost = tabHost;
		mViewPager = pager;
		mListener = listener;
		mTabHost.setOnTabChangedListener(this);
		mViewPager.setAdapter(this);
		mViewPager.setOnPageChangeListener(this);
	}

	public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
		tabSpec.setContent(new DummyTabFactory(mContext));
		mTabs.add(new TabInfo(clss, args));
		// The page count is updated before the TabHost gets the tab, so a tab change reported
		// during addTab finds a matching page.
		notifyDataSetChanged();
		mTabHost.addTab(tabSpec);
	}

	public void removeAllTabs() {
		// Clears both sides and reports the empty count to the pager.
		mTabHost.clearAllTabs();
		mTabs.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mTabs.size();
	}

	@Override
	public Fragment getItem(int position) {
		TabInfo info = mTabs.get(position);
		// Builds a new fragment from the stored class name and arguments; the pager asks only for
		// pages it does not hold a fragment for yet.
		return Fragment.instantiate(mContext, info.clss.getName(), info.args);
	}

	@Override
	public void onTabChanged(String tabId) {
		// The tab index is used directly as the page index.
		mViewPager.setCurrentItem(mTabHost.getCurrentTab());
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps TabHost from taking focus away from the pager while it follows the page.
		TabWidget widget = mTabHost.getTabWidget();
		int oldFocusability = widget.getDescendantFocusability();
		widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		mTabHost.setCurrentTab(position);
		widget.setDescendantFocusability(oldFocusability);
		mListener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		mListener.onPageScrollStateChanged(state);
	}
}
