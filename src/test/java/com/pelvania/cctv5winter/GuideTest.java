/*
 * Exercises the TV guide, medal calendar, booking reminders, booked list and a match's live page.
 * It calls the side-menu and list callbacks directly, then checks fragments, toasts, alarms and
 * notifications through Robolectric shadows. Helpers find screens from the main_content fragment,
 * wait through StandIn.until for rows to load, and convert between match indexes and list
 * positions. matches() skips the list's extra first and last rows, so match index i is list
 * position i + 1, but it is index i in the wrapped adapter that row() uses.
 */
package com.pelvania.cctv5winter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelvania.cctv5winter.fragments.EPGDetailFragment;
import com.pelvania.cctv5winter.fragments.EPGListFragment;
import com.pelvania.cctv5winter.fragments.EPGMainFragment;
import com.pelvania.cctv5winter.fragments.NewsDetailFragment;
import com.pelvania.cctv5winter.fragments.ScheduleListFragment;
import com.pelvania.cctv5winter.fragments.UserDayEventFragment;
import com.pelvania.cctv5winter.helper.AppSettings;
import com.pelvania.cctv5winter.helper.Utils;
import com.pelvania.cctv5winter.model.Match;
import com.pelvania.cctv5winter.model.MedalDay;
import com.pelvania.cctv5winter.model.News;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** TV guide, calendar, reminders, booked matches and a match's live page, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {
	/**
	 * Group positions of the side menu passed to open(), and one day in milliseconds: 24 × 60 × 60
	 * × 1000 = 86400000.
	 */
	static final int EPG = 2, CALENDAR = 3, BOOKED = 8, SETTINGS = 9;
	static final long DAY = 86400000L;

	/** Robolectric's TabHost shadow keeps tab views out of the TabWidget; these let the real TabHost run. */


	@BeforeClass
	public static void server() {
		StandIn.server();
	}

	static Fragment shown(MainActivity main) {
		// Idling first commits pending fragment transactions before the lookup.
		shadowOf(Looper.getMainLooper()).idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}

	static void open(MainActivity main, int group) {
		// onGroupClick is called directly with no view, and the group position doubles as its id.
		main.onGroupClick((ExpandableListView) main.findViewById(R.id.main_menu), null, group, group);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The fragment's list once its rows are in. */
	static ListView list(Fragment f) {
		ListView lv = ((PullToRefreshListView) f.getView().findViewById(R.id.list)).getRefreshableView();
		// More than two adapter rows means at least one data row besides the extra first and last
		// rows.
		StandIn.until(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 2);
		return lv;
	}

	/** The guide's tab: 0 yesterday, 1 today, 2 tomorrow. */
	static EPGListFragment day(MainActivity main, int tab) {
		EPGMainFragment epg = (EPGMainFragment) shown(main);
		// FragmentPagerAdapter tags each page android:switcher:<pager id>:<position>, so the tab's
		// page is looked up in the guide's child fragment manager once it has been added.
		String tag = "android:switcher:" + R.id.pager + ":" + tab;
		StandIn.until(() -> epg.getChildFragmentManager().findFragmentByTag(tag) != null);
		return (EPGListFragment) epg.getChildFragmentManager().findFragmentByTag(tag);
	}

	static ArrayList<Match> matches(Fragment f) {
		ArrayList<Match> out = new ArrayList<Match>();
		for (int i = 1; i < list(f).getAdapter().getCount() - 1; i++) {
			out.add((Match) list(f).getAdapter().getItem(i));
		}
		return out;
	}

	static View row(Fragment f, int i) {
		// The wrapped adapter has no header offset, so i is an index into matches().
		return ((HeaderViewListAdapter) list(f).getAdapter()).getWrappedAdapter().getView(i, null, list(f));
	}

	static String toast() {
		shadowOf(Looper.getMainLooper()).idle();
		// Concatenating with an empty string turns a missing toast into the text null, so a
		// comparison always gets a String.
		return "" + ShadowToast.getTextOfLatestToast();
	}

	static void booked(MainActivity main, int n) {
		// The booked entry's label carries the count in brackets; with two bookings it ends in "
		// (2)".
		assertTrue(Start.menu(main).contains(main.getString(R.string.main_arranged) + " (" + n + ")"));
	}

	static ShadowAlarmManager.ScheduledAlarm alarm(Context c) {
		return shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
	}

	static void alarmFor(Context c, Match m) {
		// The next alarm must fire AppSettings' lead time before the match starts.
		assertEquals(m.getStartdate() - AppSettings.getArrangedNotify(), alarm(c).triggerAtTime);
	}

	/** Taps a guide row's header and confirms the booking dialog. */
	static void book(Fragment f, Match m) {
		row(f, matches(f).indexOf(m)).findViewById(R.id.epg_header).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您要预约 \"" + m.getDesc() + "\" 吗?", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The calendar row of the day `offset` days from today. */
	static int dayRow(ListView lv, int offset) {
		// Scanning starts at position 1, past the extra first row, and compares each MedalDay's
		// date with the Utils.YMD text of now plus offset days; offset * DAY is computed as a
		// long.
		String date = Utils.YMD.format(System.currentTimeMillis() + offset * DAY);
		int i = 1;
		while (!((MedalDay) lv.getAdapter().getItem(i)).getDate().equals(date)) {
			i++;
		}
		return i;
	}

	static EPGListFragment calendarDay(MainActivity main, int offset) {
		open(main, CALENDAR);
		ListView lv = list(shown(main));
		int i = dayRow(lv, offset);
		lv.performItemClick(null, i, i);
		return (EPGListFragment) shown(main);
	}

	/** Taps the day's first match that has a live page, with or without a quiz; returns its groups. */
	static ExpandableListView detail(MainActivity main, int offset, boolean quiz) {
		EPGListFragment f = calendarDay(main, offset);
		ArrayList<Match> ms = matches(f);
		for (int i = 0; i < ms.size(); i++) {
			// Only the first match with a live page is opened, chosen by whether its quiz type is
			// above 0; position i + 1 skips the extra first row.
			if (ms.get(i).getShowlivepage() == 1 && (ms.get(i).getGuessType() > 0) == quiz) {
				list(f).performItemClick(null, i + 1, i + 1);
				break;
			}
		}
		return groups(main);
	}

	static ExpandableListView groups(MainActivity main) {
		ExpandableListView lv = (ExpandableListView) ((EPGDetailFragment) shown(main)).getView().findViewById(R.id.list);
		StandIn.until(() -> lv.getExpandableListAdapter() != null);
		return lv;
	}

	static void tap(ExpandableListView lv, int group) {
		// A flat position equals the group index only while no group above it is expanded.
		lv.performItemClick(null, lv.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void guideShowsThreeDaysByClockScrollsByHourAndOpensBanner() {
		MainActivity main = Start.launch();
		// left while its days load and opened again from the back stack, the guide loads them
		List<Runnable> held = Start.holdRequests();
		open(main, EPG);
		Start.leaveAndReturn(main, held);
		assertEquals("今天", ((TabHost) shown(main).getView().findViewById(android.R.id.tabhost)).getCurrentTabTag());
		for (int tab = 0; tab < 3; tab++) {
			EPGListFragment f = day(main, tab);
			ArrayList<Match> ms = matches(f);
			for (int i = 0; i < ms.size(); i++) {
				Match m = ms.get(i);
				long now = System.currentTimeMillis();
				// Tab t shows the day t - 1 days from now, so tab 0 is yesterday and tab 2 is
				// tomorrow.
				assertEquals(Utils.YMD.format(now + (tab - 1) * DAY), Utils.YMD.format(m.getStartdate()));
				TextView state = (TextView) row(f, i).findViewById(R.id.tv_type);
				// A finished match shows nothing, a started one shows epg_live_now, and a future
				// one shows epg_live_future; a hidden label counts as empty.
				String expect = now > m.getEnddate() ? "" : main.getString(now > m.getStartdate() ? R.string.epg_live_now : R.string.epg_live_future);
				assertEquals(m.getDesc(), expect, state.getVisibility() == View.VISIBLE ? state.getText().toString() : "");
			}
		}
		// touching tomorrow's hour bar at its last match's hour scrolls to that match
		EPGListFragment tomorrow = day(main, 2);
		ArrayList<Match> ms = matches(tomorrow);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ms.get(ms.size() - 1).getStartdate());
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		View bar = tomorrow.getView().findViewById(R.id.time_layout);
		View label = bar.findViewById(R.id.time1 + hour);
		// A touch-down at the vertical centre of label time1 + hour selects that hour; the list
		// must then select position ms.size(), the last match, because matches start at position
		// 1.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, (label.getTop() + label.getBottom()) / 2, 0));
		assertEquals("" + hour, ((TextView) tomorrow.getView().findViewById(R.id.time_focus)).getText().toString());
		assertEquals(ms.size(), list(tomorrow).getSelectedItemPosition());
		// today's banner hides on its close button and, shown again, opens its item on a tap
		View banner = banner(main);
		banner.findViewById(R.id.banner_close).performClick();
		assertEquals(View.GONE, banner.getVisibility());
		// Reopening the guide shows the closed banner again; tapping it either opens a detail page
		// in the app or starts a VIEW intent.
		open(main, EPG);
		banner(main).findViewById(R.id.banner_content).performClick();
		Intent web = shadowOf(main).getNextStartedActivity();
		assertTrue(shown(main) instanceof EPGDetailFragment || Intent.ACTION_VIEW.equals(web.getAction()));
	}

	static View banner(MainActivity main) {
		View banner = day(main, 1).getView().findViewById(R.id.banner_layout);
		StandIn.until(() -> banner.getVisibility() == View.VISIBLE);
		return banner;
	}

	@Test
	public void calendarShowsDaysWithGoldScrolledToTodayAndOpensTheDay() {
		MainActivity main = Start.launch();
		open(main, CALENDAR);
		ListView lv = list(shown(main));
		// a pull while a reload tap's request runs waits for it
		ScheduleListFragment f = (ScheduleListFragment) shown(main);
		Start.reloadAndPull(f.getView(), () -> f.onRefresh(null), lv::getAdapter);
		int i = dayRow(lv, 0);
		// The calendar opens scrolled so that today's row is selected.
		assertEquals(i, lv.getSelectedItemPosition());
		MedalDay today = (MedalDay) lv.getAdapter().getItem(i);
		View v = lv.getAdapter().getView(i, null, lv);
		assertEquals(main.getString(R.string.schedule_gold, today.getGold()), ((TextView) v.findViewById(R.id.gold)).getText().toString());
		lv.performItemClick(v, i, i);
		assertEquals(today.getDate(), main.getTitle().toString());
		int gold = 0;
		for (Match m : matches(shown(main))) {
			assertEquals(today.getDate(), Utils.YMD.format(m.getStartdate()));
			gold += m.hasGold() ? 1 : 0;
		}
		// The day's gold count is stored as text, so the number of matches with hasGold() is
		// compared as a string.
		assertEquals(today.getGold(), "" + gold);
	}

	@Test
	public void bookingAFutureMatchCountsSetsTheAlarmAndItsNotificationOpensTheApp() {
		MainActivity main = Start.launch();
		open(main, EPG);
		EPGListFragment tomorrow = day(main, 2);
		ArrayList<Match> ms = matches(tomorrow);
		// ms[1] is booked before ms[0], yet the alarm set afterwards belongs to ms[0].
		book(tomorrow, ms.get(1));
		assertEquals(main.getString(R.string.match_arranged), toast());
		booked(main, 1);
		book(tomorrow, ms.get(0));
		booked(main, 2);
		alarmFor(main, ms.get(0));
		// a new lead time in the settings moves the reminder already set
		open(main, SETTINGS);
		shown(main).getView().findViewById(R.id.action_arrangeis).performClick();
		// Item 3 of the lead-time list sets 20 minutes, and the existing alarm moves to start
		// minus 20 × 60 × 1000 ms.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals(ms.get(0).getStartdate() - 20 * 60 * 1000, alarm(main).triggerAtTime);
		open(main, EPG);
		tomorrow = day(main, 2);
		// already booked, or inside the settings' lead time: refused without a dialog
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		row(tomorrow, 1).findViewById(R.id.epg_header).performClick();
		assertEquals(main.getString(R.string.match_arranged), toast());
		// The lead time is set to one minute longer than the wait until ms[2] starts; with 10 h to
		// go it becomes 10 h 1 min, so its reminder time has already passed.
		AppSettings.setArranged(main, ms.get(2).getStartdate() - System.currentTimeMillis() + 60000);
		row(tomorrow, 2).findViewById(R.id.epg_header).performClick();
		assertEquals(main.getString(R.string.epg_live_future), toast());
		// Both refusals are toasts only: the latest alert dialog is still the one from before
		// them.
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		booked(main, 2);
		// the reminders come in turn: each notification shows its match; the last one's tap opens the app with its text
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = null;
		// The alarm's saved intent is sent to AlarmReceiver again for each of the first two
		// matches, carrying that match's id under keyid.
		Intent fired = shadowOf(alarm(main).operation).getSavedIntent();
		for (int i = 0; i < 2; i++) {
			new MainActivity.AlarmReceiver().onReceive(main, new Intent(fired).putExtra("keyid", ms.get(i).getId()));
			n = shadowOf(nm).getAllNotifications().get(0);
			assertEquals(ms.get(i).getDesc(), ((TextView) n.contentView.apply(main, null).findViewById(R.id.tv)).getText().toString());
		}
		// Launching MainActivity with the last notification's content intent must show a dialog
		// with ms[1]'s text.
		Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
		assertEquals(ms.get(1).getDesc(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void bookedMatchesKeepStartOrderAfterRestartExpandToResultAndCancel() {
		MainActivity main = Start.launch();
		open(main, EPG);
		Match past = matches(day(main, 0)).get(0);
		// addArrange stores yesterday's first match directly, skipping book() and its dialog.
		App.instance().addArrange(past); // booked before it was played
		EPGListFragment tomorrow = day(main, 2);
		ArrayList<Match> ms = matches(tomorrow);
		book(tomorrow, ms.get(1));
		book(tomorrow, ms.get(0));
		// The app is restarted: finish, idle, re-run App.onCreate and launch; all three bookings
		// must survive.
		main.finish();
		shadowOf(Looper.getMainLooper()).idle();
		App.instance().onCreate();
		main = Start.launch();
		booked(main, 3);
		open(main, BOOKED);
		ExpandableListView lv = (ExpandableListView) shown(main).getView().findViewById(R.id.list);
		ExpandableListAdapter a = lv.getExpandableListAdapter();
		Match[] order = {past, ms.get(0), ms.get(1)};
		// Groups follow start time: the past match first, then ms[0] before ms[1], although ms[1]
		// was booked first.
		for (int g = 0; g < 3; g++) {
			assertEquals(order[g], a.getGroup(g));
		}
		// a future match does not expand; a finished one expands to its result
		lv.performItemClick(null, 2, 2);
		assertFalse(lv.isGroupExpanded(2));
		Match done = (Match) a.getGroup(0);
		lv.performItemClick(null, 0, 0);
		assertTrue(lv.isGroupExpanded(0));
		StandIn.until(() -> done.hasResult());
		// A result holds either a rank list, shown one child per rank, or a single result shown as
		// one child with player1.
		boolean ranks = done.getRankList() != null;
		View child = a.getChildView(0, 0, false, null, lv).findViewById(ranks ? R.id.player : R.id.player1);
		assertEquals(ranks ? done.getRankList().get(0).player : done.getResult().player1, ((TextView) child).getText().toString());
		assertEquals(ranks ? done.getRankList().size() : 1, a.getChildrenCount(0));
		// cancelling the next match removes it, lowers the count and moves the alarm on
		a.getGroupView(1, false, null, lv).findViewById(R.id.btn_arrange).performClick();
		assertEquals(main.getString(R.string.match_arrange_canceled), toast());
		assertEquals(2, a.getGroupCount());
		assertEquals(ms.get(1), a.getGroup(1));
		booked(main, 2);
		alarmFor(main, ms.get(1));
	}

	@Test
	public void livePageShowsRanksTogglesThemAndOpensNewsByType() {
		MainActivity main = Start.launch();
		ExpandableListView lv = detail(main, -2, false);
		ExpandableListAdapter a = lv.getExpandableListAdapter();
		Match m = (Match) a.getGroup(0);
		assertTrue(m.getRankList().size() > 3);
		// Only three ranks show until the match group is tapped, which then lists them all.
		assertEquals(3, a.getChildrenCount(0));
		tap(lv, 0);
		assertEquals(m.getRankList().size(), a.getChildrenCount(0));
		boolean[] seen = new boolean[3];
		for (int g = 1; g < a.getGroupCount(); g++) {
			News n = (News) a.getGroup(g);
			// News types 0 to 2 are each opened once; higher types and repeats are skipped, which
			// keeps seen's index in range.
			if (n.getType() > 2 || seen[n.getType()]) {
				continue;
			}
			seen[n.getType()] = true;
			tap(lv, g);
			if (n.getType() == 1) {
				assertTrue(shown(main) instanceof NewsDetailFragment);
				// Type 1 opens inside the app; after popping back, the live page's list is looked
				// up again through groups().
				main.getSupportFragmentManager().popBackStackImmediate();
				lv = groups(main);
			} else {
				String cls = shadowOf(main).getNextStartedActivity().getComponent().getShortClassName();
				// Types 0 and 2 start activities, told apart by the component's short class name.
				assertEquals(n.getType() == 0 ? ".player.PlayerActivity" : ".AlbumActivity", cls);
			}
		}
		assertTrue(seen[0] && seen[1] && seen[2]);
		// recreated on rotation, the live page shows its match again
		assertEquals(m.getId(), ((Match) groups(Start.recreate(main)).getExpandableListAdapter().getGroup(0)).getId());
	}

	@Test
	public void quizButtonAsksToLogInThenOpensOrRefusesByTheQuizTime() throws Exception {
		String mobile = StandIn.newUser("guide5")[0];
		MainActivity main = Start.launch();
		detail(main, 2, true);
		// With no user logged in, the answer button opens the login dialog.
		shown(main).getView().findViewById(R.id.btn_answer).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog login = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("login")).getDialog();
		((TextView) login.findViewById(R.id.editTextName)).setText(mobile);
		((TextView) login.findViewById(R.id.editTextPwd)).setText("guide5");
		login.findViewById(R.id.btn_login).performClick();
		StandIn.until(() -> App.instance().getCurrentUser() != null && App.instance().getCurrentUser().isLogined());
		// a match's quiz is open from the day before it until it starts
		for (int offset = 2; offset >= 0; offset--) {
			Match m = (Match) detail(main, offset, true).getExpandableListAdapter().getGroup(0);
			ShadowToast.reset();
			shown(main).getView().findViewById(R.id.btn_answer).performClick();
			// opens is midnight of the day before the start, made by formatting with Utils.YMD and
			// parsing back; a start at 19:30 on the 12th gives 00:00 on the 11th. Before that time
			// the quiz has not started, until the start it opens UserDayEventFragment, and after
			// the start it has expired.
			long now = System.currentTimeMillis(), opens = Utils.YMD.parse(Utils.YMD.format(m.getStartdate() - DAY)).getTime();
			if (now < opens) {
				assertEquals(main.getString(R.string.question_not_started), toast());
			} else if (now < m.getStartdate()) {
				assertTrue(shown(main) instanceof UserDayEventFragment);
			} else {
				assertEquals(main.getString(R.string.question_expired), toast());
			}
		}
	}
}
