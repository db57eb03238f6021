/*
 * Builds a two-tab screen for one category from a TabHost whose tabs TabsAdapter pairs with a
 * ViewPager. The first tab holds ProjectResultFragment and the second holds
 * ProjectABCDetailFragment. The category arrives as a fragment argument and is copied into the
 * static mCategory, which the result tab reads instead of its own arguments, so it must be set
 * before that tab's view is created. The selected tab's tag is saved in onSaveInstanceState and
 * restored after onActivityCreated rebuilds the tabs. onPageSelected keeps the selected tab
 * visible in the horizontal strip.
 */
package com.pelvania.cctv5winter.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.pelvania.cctv5winter.R;
import com.pelvania.cctv5winter.adapter.TabsAdapter;
import com.pelvania.cctv5winter.model.Category;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ut.UT;

public class ProjectMainFragment extends BaseFragment implements
		ViewPager.OnPageChangeListener {
	private static final String TAG = "ProjectMain";
	/**
	 * Static, so ProjectResultFragment reads it; each instance sets it from its arguments when its
	 * view is built.
	 */
	public static Category mCategory;
	private TabHost mTabHost;
	private ViewPager mViewPager;
	private TabsAdapter mTabsAdapter;
	private HorizontalScrollView mScroll;

	public static ProjectMainFragment newInstance(Category cate) {
		ProjectMainFragment f = new ProjectMainFragment();
		// The static is set here as well as in onCreateView, so it holds the category of the most
		// recently created or built instance.
		mCategory = cate;
		Bundle args = new Bundle();
		args.putParcelable("category", cate);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mCategory = getArguments().getParcelable("category");
		View view = inflater.inflate(R.layout.fragment_project_main, null);
		findWidgets(view);

		return view;
	}

	private void findWidgets(View view) {
		mTabHost = (TabHost) view.findViewById(android.R.id.tabhost);
		// setup() must run on a TabHost found by id before tabs can be added to it.
		mTabHost.setup();
		mViewPager = (ViewPager) view.findViewById(R.id.pager);
		mScroll = (HorizontalScrollView) view.findViewById(R.id.scroll);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		UT.Ext.commitEvent(123, TAG);
		setCategoryTabs();
		// Restoring the tab needs the tabs to exist, so it follows setCategoryTabs; on a first
		// start there is no saved state and the default tab stays selected.
		if (savedInstanceState != null) {
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("tab", mTabHost.getCurrentTabTag());
	}

	private void setCategoryTabs() {
		if (mTabsAdapter != null) {
			// A repeat call first clears the previous adapter's tabs before a new adapter is
			// built.
			mTabsAdapter.removeAllTabs();
		}
		mTabsAdapter = new TabsAdapter(getActivity(), getChildFragmentManager(), mTabHost, mViewPager, this);

		// The tag string serves as both the tab spec's tag and the indicator's title.
		String tag = "赛程赛果";
		ImageLoader imageLoader = ImageLoader.getInstance();
		LinearLayout view = (LinearLayout) getActivity().getLayoutInflater()
				.inflate(R.layout.project_category_item, null);
		view.setBackgroundResource(R.drawable.project_category_bg_left);
		TextView tv = (TextView) view.findViewById(R.id.tv_title);
		tv.setText(tag);
		ImageView image = (ImageView) view.findViewById(R.id.image_ad);
		imageLoader.displayImage(mCategory.getAdUrl(), image);
		// The first tab gets an empty Bundle, since ProjectResultFragment takes the category from
		// the static field.
		Bundle args = new Bundle();

		mTabsAdapter.addTab(mTabHost.newTabSpec(tag).setIndicator(view),
				ProjectResultFragment.class, args);
		tag = "冬奥ABC";
		view = (LinearLayout) getActivity().getLayoutInflater().inflate(
				R.layout.project_category_item, null);
		view.setBackgroundResource(R.drawable.project_category_bg_right);
		image = (ImageView) view.findViewById(R.id.image_ad);
		imageLoader.displayImage(mCategory.getAdUrl2(), image);
		tv = (TextView) view.findViewById(R.id.tv_title);
		tv.setText(tag);
		args = new Bundle();
		// ProjectABCDetailFragment reads this key in onActivityCreated to build its News.
		args.putParcelable("category", mCategory);
		mTabsAdapter.addTab(mTabHost.newTabSpec(tag).setIndicator(view),
				ProjectABCDetailFragment.class, args);
		
		mTabHost.getTabWidget().setDividerDrawable(null);
		mTabsAdapter.notifyDataSetChanged();
	}

	/* Translate the scroll view of category if necessary. */
	@Override
	public void onPageSelected(int index) {
		// Index 0 is skipped because there is no earlier tab to keep in view.
		if (index > 0) {
			TabWidget tabWidget = mTabHost.getTabWidget();
			View v = tabWidget.getChildTabViewAt(index);
			int start = v.getLeft();
			int end = v.getRight();
			// The strip scrolls only when part of the selected tab lies outside the visible range
			// from scrollX to scrollX plus width.
			if (start < mScroll.getScrollX() ||
			    end > mScroll.getScrollX() + mScroll.getWidth()) {
				// The strip scrolls so that the previous tab sits at the left edge. With 100-pixel
				// tabs and index 3 spanning 300 to 400, scrollX 0 and width 350, the right edge
				// 400 exceeds 350, so the strip scrolls to 300 - 100 = 200.
				start -= tabWidget.getChildTabViewAt(index - 1).getWidth();
				mScroll.scrollTo(start, 0);
			}
		}
	}
	
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}
	
	public void removeFragments() {
		// This depends on setCategoryTabs having created mTabsAdapter, which happens in
		// onActivityCreated.
		mTabsAdapter.removeAllTabs();
	}
}
