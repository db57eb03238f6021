/*
 * Hosts the schedule as three swipeable pages, yesterday, today and tomorrow, each an
 * EPGListFragment, with a TabHost and a ViewPager kept in step by TabsAdapter. Tabs are built in
 * onActivityCreated with today selected, and the chosen tab tag is saved and restored across
 * re-creation. When a page is selected, the horizontal tab strip scrolls so that tab stays
 * visible.
 */
package com.pelvania.cctv5winter.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.pelvania.cctv5winter.R;
import com.pelvania.cctv5winter.adapter.TabsAdapter;
import com.ut.UT;

import java.util.ArrayList;

public class EPGMainFragment extends BaseFragment implements ViewPager.OnPageChangeListener {
	private static final String TAG = "EPGMain";
	private TabHost mTabHost;
	private ViewPager mViewPager;
	private HorizontalScrollView mScroll;
	private TabsAdapter mTabsAdapter;

	public static EPGMainFragment newInstance() {
		EPGMainFragment f = new EPGMainFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_epg_main, null);
		findWidgets(root);
		return root;
	}

	private void findWidgets(View root) {
		mTabHost = (TabHost) root.findViewById(android.R.id.tabhost);
		// A TabHost found by id needs setup() before any tab is added.
		mTabHost.setup();
		mViewPager = (ViewPager) root.findViewById(R.id.pager);
		mScroll = (HorizontalScrollView) root.findViewById(R.id.scroll);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		UT.Ext.commitEvent(0x7b, TAG);
		setDayTabs();
		// Restored after setDayTabs, since the tab tags must exist; this overrides the default
		// today tab.
		if (savedInstanceState != null) {
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("tab", mTabHost.getCurrentTabTag());
	}

	private void setDayTabs() {
		// Old tabs are removed before a new adapter is made, so repeated calls do not stack tabs.
		if (mTabsAdapter != null) {
			mTabsAdapter.removeAllTabs();
		}
		mTabsAdapter = new TabsAdapter(getActivity(), getChildFragmentManager(), mTabHost, mViewPager, this);
		ArrayList<String> list = new ArrayList<String>();
		list.add("昨天");
		list.add("今天");
		list.add("明天");
		for (int i = 0; i < list.size(); i++) {
			String day = list.get(i);

			LinearLayout tabview = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.category_item, null);
			TextView tv = (TextView) tabview.findViewById(R.id.tv_title);
			tv.setText(day);

			Bundle args = new Bundle();
			// The tab index becomes the page's day type: 0, 1 and 2 match YESTERDAY, TODAY and
			// TOMORROW in EPGListFragment.
			args.putInt("date", i);
			mTabsAdapter.addTab(mTabHost.newTabSpec(day).setIndicator(tabview), EPGListFragment.class, args);
		}
		mTabHost.setCurrentTab(1);
		mTabsAdapter.notifyDataSetChanged();
	}

	public void onPageScrollStateChanged(int state) {}
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	/**
	 * When the selected tab lies partly outside the visible strip, the strip scrolls to one tab
	 * width before it, keeping the previous tab in view. Example: a tab at 300..400 after a 100 px
	 * tab, with 0..350 visible, scrolls to 200. Page 0 is skipped since it has no earlier tab.
	 */
	public void onPageSelected(int page) {
		if (page > 0) {
			TabWidget widget = mTabHost.getTabWidget();
			View tabview = widget.getChildTabViewAt(page);
			int tab_left = tabview.getLeft();
			int tab_right = tabview.getRight();
			if (tab_left < mScroll.getScrollX()
					|| tab_right > mScroll.getScrollX() + mScroll.getWidth()) {
				tabview = widget.getChildTabViewAt(page - 1);
				tab_left -= tabview.getWidth();
				mScroll.scrollTo(tab_left, 0);
			}
		}
	}

	/**
	 * Needs setDayTabs to have run; before onActivityCreated mTabsAdapter is null.
	 */
	public void removeFragments() {
		mTabsAdapter.removeAllTabs();
		
	}
}
