/*
 * Runs the main screen: a drawer holding an expandable side menu, a fragment content area and
 * action-bar items for sharing and user actions. A static mInstance, set in onCreate and cleared
 * in onDestroy, lets fragments reach addFragment, onUserMenu and the public helpers without a
 * reference. Menu groups come from GROUPS, and the project group expands into categories cached in
 * App and refreshed by a getcategory request. Booked matches drive a single alarm: setAlarm arms
 * it for the next upcoming reminder, and AlarmReceiver posts a notification when it fires and then
 * arms the next one.
 */
package com.pelvania.cctv5winter;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pelvania.cctv5winter.adapter.SlideMenuAdapter;
import com.pelvania.cctv5winter.fragments.ArrangedMatchListFragment;
import com.pelvania.cctv5winter.fragments.AuthorListFragment;
import com.pelvania.cctv5winter.fragments.EPGDetailFragment;
import com.pelvania.cctv5winter.fragments.EPGMainFragment;
import com.pelvania.cctv5winter.fragments.LoginFragment;
import com.pelvania.cctv5winter.fragments.NewsListFragment;
import com.pelvania.cctv5winter.fragments.ProjectMainFragment;
import com.pelvania.cctv5winter.fragments.RankListFragment;
import com.pelvania.cctv5winter.fragments.RegisterFragment;
import com.pelvania.cctv5winter.fragments.ScheduleListFragment;
import com.pelvania.cctv5winter.fragments.SettingsListFragment;
import com.pelvania.cctv5winter.fragments.StadiumListFragment;
import com.pelvania.cctv5winter.fragments.UserBonusFragment;
import com.pelvania.cctv5winter.fragments.UserDayEventFragment;
import com.pelvania.cctv5winter.fragments.UserFaceFragment;
import com.pelvania.cctv5winter.fragments.UserFinishedListFragment;
import com.pelvania.cctv5winter.fragments.WinGiftFragment;
import com.pelvania.cctv5winter.helper.AppNotification;
import com.pelvania.cctv5winter.helper.AppSettings;
import com.pelvania.cctv5winter.helper.HttpHelper;
import com.pelvania.cctv5winter.helper.Parser;
import com.pelvania.cctv5winter.helper.Protocol;
import com.pelvania.cctv5winter.model.Category;
import com.pelvania.cctv5winter.model.Match;
import com.pelvania.cctv5winter.model.News;
import com.pelvania.cctv5winter.model.Prize;
import com.pelvania.cctv5winter.model.User;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

/**
 * Main screen: a side menu of sections, a content area with a back stack, and the action bar's
 * share and user entries; also schedules the reminder for the next booked match.
 */
public class MainActivity extends FragmentActivity implements HttpHelper.HttpListener,
		ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

	/**
	 * Tag the login dialog is shown under, so onUserLogined can find and dismiss it.
	 */
	private static final String TAG_LOGIN = "login";
	/**
	 * Extra key for the booked match id carried on the alarm intent; showMatchNotice also strips
	 * it from the launch intent.
	 */
	private static final String KEY_ID = "keyid";
	/**
	 * Extra key for the match text; its presence on the launching intent is what makes
	 * showMatchNotice open the dialog.
	 */
	private static final String KEY_DESC = "match_desc";

	/**
	 * Side menu groups as {icon, title string} pairs. The title id is what openGroup, onGroupClick
	 * and the arranged count switch on, so each must be unique, and group 0 is the section opened
	 * on a fresh start.
	 */
	private static final int[][] GROUPS = {
		{android.R.drawable.ic_menu_agenda, R.string.main_news},
		{android.R.drawable.ic_menu_info_details, R.string.main_speakers},
		{android.R.drawable.ic_menu_today, R.string.main_epg},
		{android.R.drawable.ic_menu_my_calendar, R.string.action_schedule},
		{android.R.drawable.ic_menu_compass, R.string.action_project},
		{android.R.drawable.ic_menu_sort_by_size, R.string.main_medals},
		{android.R.drawable.ic_menu_mapmode, R.string.main_stadiums},
		{android.R.drawable.ic_menu_edit, R.string.action_authors},
		{android.R.drawable.ic_menu_recent_history, R.string.main_arranged},
		{android.R.drawable.ic_menu_preferences, R.string.main_settings}};

	/**
	 * Cleared in onDestroy only while it still points at this instance, so destroying an older
	 * activity does not wipe a newer one's value.
	 */
	private static MainActivity mInstance;

	private DrawerLayout mDrawer;
	private ExpandableListView mMenuList;
	private SlideMenuAdapter mMenuAdapter;
	/**
	 * Own copy of App's categories, given to the menu adapter as its children; it is refilled in
	 * place so the adapter keeps the same list.
	 */
	private ArrayList<Category> mCategories;
	private View mLoading;
	private News mShareNews;
	/**
	 * Category request in flight, or null once it has finished.
	 */
	private HttpHelper mHttpHelper;
	private DisplayImageOptions mPhotoOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true).cacheOnDisc(true).build();

	public static MainActivity instance() {
		return mInstance;
	}

	public static void action(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Replaces the content and records the step on the back stack, so Back returns to the previous
	 * fragment; needs a live activity in mInstance.
	 */
	public static void addFragment(Fragment f) {
		mInstance.getSupportFragmentManager().beginTransaction()
			.replace(R.id.main_content, f).addToBackStack(null).commit();
	}

	public static void onUserMenu(int menuId) {
		mInstance.onMenuClick(menuId, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so anything that runs inside super already gets this
		// activity from instance().
		mInstance = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getActionBar().setHomeButtonEnabled(true);

		mLoading = findViewById(R.id.main_loading);
		mDrawer = (DrawerLayout) findViewById(R.id.main_drawer);
		mMenuList = (ExpandableListView) findViewById(R.id.main_menu);
		// Starts from the cached categories so the menu is usable before loadCategories returns.
		mCategories = new ArrayList<Category>(App.instance().getCategories());
		mMenuAdapter = new SlideMenuAdapter(getLayoutInflater(), GROUPS, mCategories) {
			@Override
			public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
				View v = super.getGroupView(groupPosition, isExpanded, convertView, parent);
				// Only the arranged group gets the count of booked matches appended, e.g. three
				// bookings give the label followed by " (3)"; updateArrangedNum redraws it.
				if (GROUPS[groupPosition][1] == R.string.main_arranged) {
					int num = App.instance().getArrangedMatchList().size();
					((TextView) v.findViewById(R.id.name)).setText(getString(R.string.main_arranged) + " (" + num + ")");
				}
				return v;
			}
		};
		mMenuList.setAdapter(mMenuAdapter);
		mMenuList.setOnGroupClickListener(this);
		mMenuList.setOnChildClickListener(this);

		loadCategories();
		updateAlarm();
		// On a restore the previous content comes back by itself, so the first section and the
		// match notice are shown only on a fresh start.
		if (savedInstanceState == null) {
			openGroup(0);
			showMatchNotice(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		showMatchNotice(intent);
	}

	@Override
	protected void onDestroy() {
		if (mHttpHelper != null) {
			mHttpHelper.cancel(true);
		}
		if (mInstance == this) {
			mInstance = null;
		}
		super.onDestroy();
	}

	private void showMatchNotice(Intent intent) {
		String desc = intent.getStringExtra(KEY_DESC);
		if (desc != null) {
			// Removing both extras means a later read of this intent finds no notice to show
			// again.
			intent.removeExtra(KEY_ID);
			intent.removeExtra(KEY_DESC);
			new AlertDialog.Builder(this).setTitle(R.string.main_alarm_title).setMessage(desc)
				.setPositiveButton(R.string.btn_ok, null).show();
		}
	}

	private void loadCategories() {
		String cmd = "getcategory";
		mHttpHelper = new HttpHelper(cmd, this, null, null);
		mHttpHelper.request(Protocol.genGetApiUrl(cmd, null, null));
	}

	@Override
	public void onHttpFinished(String cmd, String result, int code) {
		mHttpHelper = null;
		ArrayList<Category> list = new ArrayList<Category>();
		// On a failed parse the menu keeps the cached categories and nothing is shown to the user.
		Parser.ParsedResult value = Parser.parseCategoryList(result, code, list);
		if (value.isSuccess()) {
			App.instance().updateCategory(list);
			mCategories.clear();
			mCategories.addAll(list);
			mMenuAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Maps a group's title id to its section fragment and shows it. The project group has no case,
	 * so f would stay null; onGroupClick keeps that group from reaching here.
	 */
	private void openGroup(int groupPosition) {
		int title = GROUPS[groupPosition][1];
		Fragment f = null;
		switch (title) {
		case R.string.main_news:
			f = NewsListFragment.newInstance("getnewslist");
			break;
		case R.string.main_speakers:
			f = NewsListFragment.newInstance("getspeakers");
			break;
		case R.string.main_epg:
			f = EPGMainFragment.newInstance();
			break;
		case R.string.action_schedule:
			f = ScheduleListFragment.newInstance(getString(title));
			break;
		case R.string.main_medals:
			f = RankListFragment.newInstance();
			break;
		case R.string.main_stadiums:
			f = StadiumListFragment.newInstance();
			break;
		case R.string.action_authors:
			f = AuthorListFragment.newInstance();
			break;
		case R.string.main_arranged:
			f = ArrangedMatchListFragment.newInstance();
			break;
		case R.string.main_settings:
			f = SettingsListFragment.newInstance();
			break;
		}
		// Clearing the child selection keeps no category highlighted once a plain group is chosen.
		mMenuAdapter.selectGroup(groupPosition);
		mMenuAdapter.selectChild(-1);
		showContent(f, getString(title));
	}

	/** Shows a section from the side menu, dropping whatever the back stack holds. */
	private void showContent(Fragment f, CharSequence title) {
		FragmentManager fm = getSupportFragmentManager();
		Fragment current = fm.findFragmentById(R.id.main_content);
		// Project and EPG screens remove their own inner fragments first, and only while they are
		// resumed.
		if (current instanceof ProjectMainFragment && current.isResumed()) {
			((ProjectMainFragment) current).removeFragments();
		} else if (current instanceof EPGMainFragment && current.isResumed()) {
			((EPGMainFragment) current).removeFragments();
		}
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry down to the bottom.
		fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fm.beginTransaction().replace(R.id.main_content, f).commit();
		setTitle(title);
		showLoading(false);
		mMenuAdapter.notifyDataSetChanged();
		mDrawer.closeDrawer(mMenuList);
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Returning false lets the list expand or collapse the project group to show the
		// categories; every other group opens its section and consumes the click.
		if (GROUPS[groupPosition][1] == R.string.action_project) {
			return false;
		}
		openGroup(groupPosition);
		return true;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// childPosition indexes mCategories directly, whatever the group.
		Category cate = mCategories.get(childPosition);
		mMenuAdapter.selectGroup(groupPosition);
		mMenuAdapter.selectChild(childPosition);
		showContent(ProjectMainFragment.newInstance(cate), cate.getName());
		return true;
	}

	public void showLoading(boolean show) {
		mLoading.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void showShare(boolean show, News news) {
		// Hiding also forgets the news, so the share item stays hidden until a news is given
		// again.
		mShareNews = show ? news : null;
		// Rebuilds the action bar so onPrepareOptionsMenu applies the new state.
		invalidateOptionsMenu();
	}

	private void share(News news) {
		String text = news.getTitle();
		// The link is appended only when present, e.g. title T with url U gives "T U".
		if (!TextUtils.isEmpty(news.getUrl())) {
			text += " " + news.getUrl();
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, news.getTitle());
		intent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(intent, getString(R.string.main_share)));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		User u = App.instance().getCurrentUser();
		// A user object alone is not enough; isLogined decides between the login item and the user
		// item.
		boolean logined = (u != null && u.isLogined());
		menu.findItem(R.id.action_share).setVisible(mShareNews != null);
		menu.findItem(R.id.action_login).setVisible(!logined);
		final MenuItem user = menu.findItem(R.id.action_user);
		user.setVisible(logined);
		if (logined) {
			user.setTitle(TextUtils.isEmpty(u.getName()) ? u.getUserName() : u.getName());
			// The finished item shows the unread count, e.g. 2 unread gives the label followed by
			// " (2)".
			menu.findItem(R.id.action_finished).setTitle(getString(R.string.main_finished) + " (" + u.getUnreadNum() + ")");
			if (!TextUtils.isEmpty(u.getImage())) {
				// The avatar loads asynchronously; the listener sets the icon on the captured item
				// once the bitmap arrives.
				ImageLoader.getInstance().loadImage(u.getImage(), mPhotoOptions, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if (loadedImage != null) {
							user.setIcon(new BitmapDrawable(getResources(), loadedImage));
						}
					}
				});
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (mDrawer.isDrawerOpen(mMenuList)) {
				mDrawer.closeDrawer(mMenuList);
			} else {
				mDrawer.openDrawer(mMenuList);
			}
			return true;
		}
		// Ids that onMenuClick does not handle fall through to the default handling.
		return onMenuClick(item.getItemId(), item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Serves both the action bar and onUserMenu; item is not read by any branch, and unknown ids
	 * return false.
	 */
	public boolean onMenuClick(int id, MenuItem item) {
		switch (id) {
		case R.id.action_share:
			share(mShareNews);
			break;
		case R.id.action_login:
			showLoginDialog();
			break;
		case R.id.action_dayevent:
			addFragment(UserDayEventFragment.newInstance(null));
			break;
		case R.id.action_bonus:
			addFragment(UserBonusFragment.newInstance());
			break;
		case R.id.action_finished:
			addFragment(UserFinishedListFragment.newInstance());
			break;
		case R.id.action_photo:
			UserFaceFragment.newInstance().show(getSupportFragmentManager(), "photo");
			break;
		case R.id.action_logout:
			// Forgets the user in App and rebuilds the menu so the login item shows again.
			App.instance().setUser(null);
			invalidateOptionsMenu();
			break;
		default:
			return false;
		}
		return true;
	}

	public void showLoginDialog() {
		LoginFragment.newInstance().show(getSupportFragmentManager(), TAG_LOGIN);
	}

	public void showRegisterDialog() {
		RegisterFragment.newInstance().show(getSupportFragmentManager(), "register");
	}

	public void showAgreement() {
		new AlertDialog.Builder(this).setTitle(R.string.main_agreement_title)
			.setMessage(R.string.main_agreement).setPositiveButton(R.string.btn_ok, null).show();
	}

	public void onUserLogined() {
		// The login dialog may already be gone, hence the null check.
		DialogFragment login = (DialogFragment) getSupportFragmentManager().findFragmentByTag(TAG_LOGIN);
		if (login != null) {
			login.dismiss();
		}
		invalidateOptionsMenu();
	}

	public void updateUserPhoto() {
		App.instance().setUser(App.instance().getCurrentUser());
		invalidateOptionsMenu();
	}

	public void userExpired() {
		// Forgets the user, shows the logged-out menu, then asks for a login.
		App.instance().setUser(null);
		invalidateOptionsMenu();
		showLoginDialog();
	}

	public void showUserGift(Prize prize) {
		WinGiftFragment.newInstance(prize).show(getSupportFragmentManager(), "gift");
	}

	public void decreaseFinished() {
		User u = App.instance().getCurrentUser();
		if (u != null) {
			u.setUnreadNum(u.getUnreadNum() - 1);
			invalidateOptionsMenu();
		}
	}

	public void showEPGDetail(News news) {
		Match m = new Match();
		m.setId(news.getId());
		m.setNameSub(news.getTitle());
		m.setDesc(news.getDesc());
		m.setPicurl(news.getPicurl());
		addFragment(EPGDetailFragment.newInstance(m));
	}

	public void updateArrangedNum() {
		mMenuAdapter.notifyDataSetChanged();
	}

	/**
	 * After a booking is removed, both the count label and the alarm are refreshed, so the
	 * reminder moves on to the next match.
	 */
	public void decreaseArranged() {
		updateArrangedNum();
		updateAlarm();
	}

	public void updateAlarm() {
		setAlarm(this);
	}

	/** Sets the one reminder, for the first booked match whose reminder time is still ahead. */
	private static void setAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmReceiver.class);
		// PendingIntent matching ignores extras, so this cancels the earlier alarm whatever match
		// id it carried.
		am.cancel(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		// Reminder time is start minus lead, e.g. a start at 20:00 with a 15-minute lead gives
		// 19:45, kept only if still in the future.
		long lead = AppSettings.getArrangedNotify();
		long now = System.currentTimeMillis();
		// Takes the first match in list order whose reminder lies ahead; if none does, no alarm
		// remains after the cancel above.
		for (Match m : App.instance().getArrangedMatchList()) {
			long time = m.getStartdate() - lead;
			if (time > now) {
				intent.putExtra(KEY_ID, m.getId());
				// FLAG_UPDATE_CURRENT writes this match id into the pending intent's extras, and
				// RTC_WAKEUP wakes the device at that wall-clock time.
				am.set(AlarmManager.RTC_WAKEUP, time,
						PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
				break;
			}
		}
	}

	/** Posts the reminder for the booked match whose time has come, then sets the next one. */
	public static class AlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A null id, or one no longer in the booked list, posts nothing.
			String id = intent.getStringExtra(KEY_ID);
			for (Match m : App.instance().getArrangedMatchList()) {
				if (m.getId() != null && m.getId().equals(id)) {
					AppNotification.addNotification(context, context.getString(R.string.main_alarm_title),
							m.getDesc(), m.getId());
					break;
				}
			}
			// Arms the next reminder whether or not a notification was posted.
			setAlarm(context);
		}
	}
}
