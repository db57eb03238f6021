/*
 * Robolectric tests cover the sports group of the side menu, each sport's page and the medal
 * table, with the local server started once for the class. SPORTS and MEDALS are menu group
 * indexes. openSport expands SPORTS, clicks one sport by its flat list position and returns the
 * ProjectMainFragment it shows. results then waits until that page's ProjectResultFragment child
 * has a list with an adapter. restart finishes the activity, runs App.onCreate again and builds a
 * new MainActivity. This checks that the menu, bookings and alarms survive on the same stored
 * data. Shared navigation and request holding come from Start.
 */
package com.pelvania.cctv5winter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelvania.cctv5winter.fragments.ProjectABCDetailFragment;
import com.pelvania.cctv5winter.fragments.ProjectMainFragment;
import com.pelvania.cctv5winter.fragments.ProjectResultFragment;
import com.pelvania.cctv5winter.fragments.RankListFragment;
import com.pelvania.cctv5winter.helper.Utils;
import com.pelvania.cctv5winter.model.Match;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** The sports of the side menu, a sport's page with its schedule, results, reminders and explainer, and the medal table. */
@RunWith(RobolectricTestRunner.class)
public class SportsTest {

	/**
	 * Group positions of the sports list and the medal table in the side menu.
	 */
	private static final int SPORTS = 4, MEDALS = 5;

	@BeforeClass
	public static void server() {
		StandIn.server();
	}

	@Test
	public void menuSportsComeFromServerAndShowOnNextStartBeforeAnyReply() throws Exception {
		MainActivity main = Start.launch();
		String menu = Start.menu(main);
		assertTrue(menu, menu.contains("比赛项目\n  速度滑冰\n  短道速滑\n  花样滑冰\n  冰壶\n  冰球\n  自由式滑雪\n"));
		// Requests and DB writes share AsyncTask's serial executor: holding it once the category
		// table is written keeps every reply from the next start until the menu is read.
		CountDownLatch written = new CountDownLatch(1), gate = new CountDownLatch(1);
		// The task sits behind all work already queued on the serial executor; gate.await keeps
		// that executor busy, and an interruption just ends the wait.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			written.countDown();
			try {
				gate.await();
			} catch (InterruptedException e) {
			}
		});
		// Once the count reaches zero, every task queued before the blocker, the category write
		// included, has finished.
		written.await();
		try {
			assertEquals(menu, Start.menu(restart(main)));
		} finally {
			// Released in finally, so a failed assertion does not leave the executor blocked for
			// later tests.
			gate.countDown();
		}
	}

	@Test
	public void sportScheduleScrollsToNextMatchAndFinishedOneExpandsToRanks() {
		MainActivity main = Start.launch();
		ExpandableListView list = results(openSport(main, 0));
		assertEquals("速度滑冰", main.getTitle());
		ExpandableListAdapter a = list.getExpandableListAdapter();
		// The first sport's schedule holds five matches, checked by date, time and status below.
		assertEquals(5, a.getGroupCount());
		long now = System.currentTimeMillis();
		int next = -1;
		for (int g = 0; g < 5; g++) {
			Match m = (Match) a.getGroup(g);
			View row = a.getGroupView(g, false, null, list);
			assertEquals(Utils.MD.format(m.getStartdate()), text(row, R.id.date));
			assertEquals(new String[] {"10:00", "11:30", "10:30", "11:00", "10:00"}[g], text(row, R.id.time));
			TextView status = (TextView) row.findViewById(R.id.status);
			// Expected status: end already passed gives the result label, start passed gives the
			// in-progress label, otherwise none; a hidden status counts as empty.
			String state = m.getEnddate() < now ? "赛果" : m.getStartdate() < now ? "比赛进行中" : "";
			assertEquals(state, status.getVisibility() == View.VISIBLE ? status.getText().toString() : "");
			// next becomes the first match whose end date is not yet past; e.g. if groups 0 to 2
			// have ended, next is 3 and the list must select row 3.
			if (next < 0 && m.getEnddate() >= now) {
				next = g;
			}
		}
		assertEquals(next, list.getSelectedItemPosition());

		// Group 4 has not started, so the tap only toasts and the group stays closed.
		clickGroup(list, 4);
		assertEquals("比赛尚未开始", ShadowToast.getTextOfLatestToast());
		assertFalse(list.isGroupExpanded(4));

		clickGroup(list, 0);
		assertTrue(list.isGroupExpanded(0));
		// Expanding a finished match fetches its ranks; four rows are expected.
		StandIn.until(() -> a.getChildrenCount(0) == 4);
		View first = a.getChildView(0, 0, false, null, list);
		assertEquals("1 荷兰 斯文·克拉默 6:10.76", text(first, R.id.rank) + " " + text(first, R.id.country) + " "
				+ text(first, R.id.player) + " " + text(first, R.id.score));
	}

	@Test
	public void starBooksReminderKeptOverRestartAndCancelsIt() {
		MainActivity main = Start.launch();
		ExpandableListView list = results(openSport(main, 0));
		Match m = (Match) list.getExpandableListAdapter().getGroup(4);
		View star = list.getExpandableListAdapter().getGroupView(4, false, null, list).findViewById(R.id.btn_arrange);
		star.performClick();
		assertEquals("已预约", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_arrange_light, icon(star));
		assertTrue(Start.menu(main).contains("我的预约 (1)"));
		// With the default lead time the alarm fires 600,000 ms (10 minutes) before the start.
		assertEquals(m.getStartdate() - 10 * 60 * 1000, alarms(main).getNextScheduledAlarm().triggerAtTime);

		// After a restart the booking count, the alarm and the lit star all come back from
		// storage.
		main = restart(main);
		assertTrue(Start.menu(main).contains("我的预约 (1)"));
		assertEquals(m.getStartdate() - 10 * 60 * 1000, alarms(main).getNextScheduledAlarm().triggerAtTime);
		list = results(openSport(main, 0));
		star = list.getExpandableListAdapter().getGroupView(4, false, null, list).findViewById(R.id.btn_arrange);
		assertEquals(R.drawable.ic_arrange_light, icon(star));
		star.performClick();
		assertEquals("已取消预约", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_arrange, icon(star));
		assertTrue(Start.menu(main).contains("我的预约 (0)"));
		// Cancelling removes the only scheduled alarm.
		assertNull(alarms(main).getNextScheduledAlarm());
	}

	@Test
	public void finishedMatchShowsScoreAndCannotBeBooked() {
		MainActivity main = Start.launch();
		ExpandableListView list = results(openSport(main, 3));
		ExpandableListAdapter a = list.getExpandableListAdapter();
		// The star of a finished match only toasts and books nothing, so the count stays 0.
		a.getGroupView(0, false, null, list).findViewById(R.id.btn_arrange).performClick();
		assertEquals("比赛已结束", ShadowToast.getTextOfLatestToast());
		assertTrue(Start.menu(main).contains("我的预约 (0)"));

		clickGroup(list, 0);
		// The score arrives after expanding, and it makes one child row.
		StandIn.until(() -> ((Match) a.getGroup(0)).hasResult());
		assertEquals(1, a.getChildrenCount(0));
		View score = a.getChildView(0, 0, true, null, list);
		assertEquals("中国 6 : 8 加拿大", text(score, R.id.player1) + " " + text(score, R.id.score1) + " : "
				+ text(score, R.id.score2) + " " + text(score, R.id.player2));
	}

	@Test
	public void explainerTabShowsSportAbcPage() {
		MainActivity main = Start.launch();
		ProjectMainFragment page = openSport(main, 1);
		TabHost tabs = (TabHost) page.getView().findViewById(android.R.id.tabhost);
		assertEquals("冬奥ABC", text(tabs.getTabWidget().getChildTabViewAt(1), R.id.tv_title));
		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		// Clicking the second tab moves the page's ViewPager to page 1.
		assertEquals(1, ((ViewPager) page.getView().findViewById(R.id.pager)).getCurrentItem());
		StandIn.until(() -> child(page, ProjectABCDetailFragment.class) != null);
		WebView web = (WebView) child(page, ProjectABCDetailFragment.class).getView().findViewById(R.id.webview);
		StandIn.until(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("短道速滑的跑道一圈长111.12米"));
		// left while its page loads and opened again from the back stack, the page still loads
		List<Runnable> held = Start.holdRequests();
		ProjectMainFragment sport = openSport(main, 0);
		Start.leaveAndReturn(main, held);
		StandIn.until(() -> child(sport, ProjectABCDetailFragment.class) != null && shadowOf((WebView) child(sport,
				ProjectABCDetailFragment.class).getView().findViewById(R.id.webview)).getLastLoadDataWithBaseURL() != null);
	}

	@Test
	public void medalTableShowsRanksWithBackgroundAndPullReloads() {
		MainActivity main = Start.launch();
		((ExpandableListView) main.findViewById(R.id.main_menu)).performItemClick(null, MEDALS, MEDALS);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("奖牌榜", main.getTitle());
		RankListFragment f = (RankListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
		PullToRefreshListView list = (PullToRefreshListView) f.getView().findViewById(R.id.list);
		StandIn.until(() -> list.getRefreshableView().getAdapter() != null);
		ListAdapter rows = list.getRefreshableView().getAdapter();
		// The wrapped adapter leaves out the header rows of the pull-to-refresh list and holds 18
		// countries.
		assertEquals(18, ((HeaderViewListAdapter) rows).getWrappedAdapter().getCount());
		// Position 1 skips the header row and gives the first country.
		View first = rows.getView(1, null, list.getRefreshableView());
		assertEquals("1 俄罗斯 13 11 9 33", text(first, R.id.rank) + " " + text(first, R.id.country) + " " + text(first, R.id.gold)
				+ " " + text(first, R.id.silver) + " " + text(first, R.id.bronze) + " " + text(first, R.id.total));
		ImageView bg = (ImageView) f.getView().findViewById(R.id.image);
		// The background picture loads on its own, after the rows.
		StandIn.until(() -> bg.getDrawable() != null);

		f.onRefresh(list);
		// A reload installs a new adapter, so a changed adapter object shows that the reload
		// finished.
		StandIn.until(() -> list.getRefreshableView().getAdapter() != rows);
		assertEquals(18, ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter().getCount());
		// a pull while a reload tap's request runs waits for it
		Start.reloadAndPull(f.getView(), () -> f.onRefresh(list), list.getRefreshableView()::getAdapter);
	}

	/** Ends the activity and starts the app again on the same data, as after a restart. */
	private static MainActivity restart(MainActivity main) {
		main.finish();
		App.instance().onCreate();
		// The new activity reads everything the first run stored.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static ProjectMainFragment openSport(MainActivity main, int sport) {
		ExpandableListView menu = (ExpandableListView) main.findViewById(R.id.main_menu);
		menu.expandGroup(SPORTS);
		// The child's packed position is turned into the flat position the expanded list shows,
		// which performItemClick needs.
		menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(SPORTS, sport)), sport);
		shadowOf(Looper.getMainLooper()).idle();
		return (ProjectMainFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}

	private static ExpandableListView results(ProjectMainFragment page) {
		// Both the child fragment with its view and the list's adapter must exist before the list
		// is returned.
		StandIn.until(() -> child(page, ProjectResultFragment.class) != null && list(page).getExpandableListAdapter() != null);
		return list(page);
	}

	private static ExpandableListView list(ProjectMainFragment page) {
		return (ExpandableListView) child(page, ProjectResultFragment.class).getView().findViewById(R.id.list);
	}

	private static Fragment child(Fragment page, Class<?> c) {
		for (Fragment f : page.getChildFragmentManager().getFragments()) {
			// Only fragments with a view count, since the child manager can also hold fragments
			// whose views are not yet built.
			if (c.isInstance(f) && f.getView() != null) {
				return f;
			}
		}
		return null;
	}

	private static void clickGroup(ExpandableListView list, int group) {
		// Converts the group index to its flat position, which shifts when groups above are
		// expanded.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ShadowAlarmManager alarms(MainActivity main) {
		return shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
	}

	private static int icon(View star) {
		// getCreatedFromResId shows which drawable resource the star icon was built from.
		return shadowOf(((ImageView) star.findViewById(R.id.arrange)).getDrawable()).getCreatedFromResId();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
