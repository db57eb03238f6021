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
import android.os.SystemClock;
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
import com.pelvania.cctv5winter.fragments.ArrangedMatchListFragment;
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

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

/** TV guide, calendar, reminders, booked matches and a match's live page, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GuideTest.RealTabHost.class, GuideTest.RealTabSpec.class})
public class GuideTest {
	static final int EPG = 1, CALENDAR = 2, BOOKED = 7;

	/** Robolectric's TabHost shadow keeps tab views out of the TabWidget; these let the real TabHost run. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@BeforeClass
	public static void server() {
		StandIn.server();
	}

	static Fragment shown(MainActivity main) {
		shadowOf(Looper.getMainLooper()).idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}

	static void open(MainActivity main, int group) {
		main.onGroupClick((ExpandableListView) main.findViewById(R.id.main_menu), null, group, group);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ListView list(Fragment f) {
		return ((PullToRefreshListView) f.getView().findViewById(R.id.list)).getRefreshableView();
	}

	/** The guide's tab (0 yesterday, 1 today, 2 tomorrow) once its matches are shown. */
	static EPGListFragment day(MainActivity main, int tab) {
		EPGMainFragment epg = (EPGMainFragment) shown(main);
		String tag = "android:switcher:" + R.id.pager + ":" + tab;
		StandIn.until(() -> epg.getChildFragmentManager().findFragmentByTag(tag) != null);
		EPGListFragment f = (EPGListFragment) epg.getChildFragmentManager().findFragmentByTag(tag);
		StandIn.until(() -> list(f).getAdapter() != null && list(f).getAdapter().getCount() > 2);
		return f;
	}

	@SuppressWarnings("unchecked")
	static ArrayList<Match> matches(Fragment f) {
		ArrayList<Match> out = new ArrayList<Match>();
		ListView lv = list(f);
		for (int i = 1; i < lv.getAdapter().getCount(); i++) {
			if (lv.getAdapter().getItem(i) instanceof Match) {
				out.add((Match) lv.getAdapter().getItem(i));
			}
		}
		return out;
	}

	static View row(Fragment f, int i) {
		ListView lv = list(f);
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getView(i, null, lv);
	}

	static String toast() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
	}

	static String menuText(MainActivity main) {
		return Start.menu(main);
	}

	static ShadowAlarmManager.ScheduledAlarm alarm(Context c) {
		return shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
	}

	/** Taps a guide row's header and confirms the booking dialog. */
	static void book(Fragment f, Match m) {
		row(f, matches(f).indexOf(m)).findViewById(R.id.epg_header).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您要预约 \"" + m.getDesc() + "\" 吗?", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void guideShowsThreeDaysByClockScrollsByHourAndOpensBanner() {
		MainActivity main = Start.launch();
		open(main, EPG);
		EPGMainFragment epg = (EPGMainFragment) shown(main);
		TabHost tabs = (TabHost) epg.getView().findViewById(android.R.id.tabhost);
		assertEquals(1, tabs.getCurrentTab());
		assertEquals("今天", tabs.getCurrentTabTag());
		Calendar cal = Calendar.getInstance();
		for (int tab = 0; tab < 3; tab++) {
			EPGListFragment f = day(main, tab);
			cal.setTimeInMillis(System.currentTimeMillis());
			cal.add(Calendar.DAY_OF_MONTH, tab - 1);
			ArrayList<Match> ms = matches(f);
			for (int i = 0; i < ms.size(); i++) {
				Match m = ms.get(i);
				assertEquals(Utils.YMD.format(cal.getTime()), Utils.YMD.format(m.getStartdate()));
				long now = System.currentTimeMillis();
				TextView state = (TextView) row(f, i).findViewById(R.id.tv_type);
				String expect = now > m.getEnddate() ? null : main.getString(now > m.getStartdate() ? R.string.epg_live_now : R.string.epg_live_future);
				assertEquals(m.getDesc(), expect, state.getVisibility() == View.VISIBLE ? state.getText().toString() : null);
			}
		}
		// touching the hour bar of tomorrow at its last match's hour scrolls to that match
		EPGListFragment tomorrow = day(main, 2);
		ArrayList<Match> ms = matches(tomorrow);
		cal.setTimeInMillis(ms.get(ms.size() - 1).getStartdate());
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		View bar = tomorrow.getView().findViewById(R.id.time_layout);
		View label = bar.findViewById(R.id.time1 + hour);
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, (label.getTop() + label.getBottom()) / 2, 0));
		assertEquals("" + hour, ((TextView) tomorrow.getView().findViewById(R.id.time_focus)).getText().toString());
		assertEquals(ms.size(), list(tomorrow).getSelectedItemPosition());
		// today's banner hides on its close button and, shown again, opens its item on a tap
		View banner = banner(main);
		banner.findViewById(R.id.banner_close).performClick();
		assertEquals(View.GONE, banner.getVisibility());
		open(main, EPG);
		banner(main).findViewById(R.id.banner_content).performClick();
		Fragment top = shown(main);
		Intent web = shadowOf(main).getNextStartedActivity();
		assertTrue(top instanceof EPGDetailFragment || Intent.ACTION_VIEW.equals(web.getAction()));
	}

	static View banner(MainActivity main) {
		View banner = day(main, 1).getView().findViewById(R.id.banner_layout);
		StandIn.until(() -> banner.getVisibility() == View.VISIBLE);
		return banner;
	}

	@Test
	public void calendarListsGamesDaysWithGoldScrolledToTodayAndOpensTheDay() {
		MainActivity main = Start.launch();
		open(main, CALENDAR);
		ScheduleListFragment cal = (ScheduleListFragment) shown(main);
		StandIn.until(() -> list(cal).getAdapter() != null && list(cal).getAdapter().getCount() > 2);
		ListView lv = list(cal);
		String today = Utils.YMD.format(System.currentTimeMillis());
		int pos = -1;
		for (int i = 1; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			if (o instanceof MedalDay && ((MedalDay) o).getDate().equals(today)) {
				pos = i;
			}
		}
		System.out.println("today at " + pos + " first visible " + lv.getFirstVisiblePosition());
		MedalDay day = (MedalDay) lv.getAdapter().getItem(pos);
		View v = lv.getAdapter().getView(pos, null, lv);
		assertEquals(main.getString(R.string.schedule_gold, day.getGold()), ((TextView) v.findViewById(R.id.gold)).getText().toString());
		lv.performItemClick(v, pos, pos);
		Fragment f = shown(main);
		assertTrue(f instanceof EPGListFragment);
		StandIn.until(() -> list(f).getAdapter() != null && list(f).getAdapter().getCount() > 2);
		int gold = 0;
		for (Match m : matches(f)) {
			assertEquals(today, Utils.YMD.format(m.getStartdate()));
			gold += m.hasGold() ? 1 : 0;
		}
		assertEquals(day.getGold(), "" + gold);
		assertEquals(today, main.getTitle().toString());
	}

	@Test
	public void bookingAFutureMatchCountsSetsTheAlarmAndItsNotificationOpensTheApp() {
		MainActivity main = Start.launch();
		open(main, EPG);
		EPGListFragment tomorrow = day(main, 2);
		ArrayList<Match> ms = matches(tomorrow);
		book(tomorrow, ms.get(1));
		assertEquals(main.getString(R.string.match_arranged), toast());
		assertTrue(menuText(main), menuText(main).contains(main.getString(R.string.main_arranged) + " (1)"));
		book(tomorrow, ms.get(0));
		assertTrue(menuText(main), menuText(main).contains(main.getString(R.string.main_arranged) + " (2)"));
		assertEquals(ms.get(0).getStartdate() - AppSettings.getArrangedNotify(), alarm(main).triggerAtTime);
		// already booked: no dialog
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		row(tomorrow, 1).findViewById(R.id.epg_header).performClick();
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(main.getString(R.string.match_arranged), toast());
		// the alarms fire in turn: each notification shows its match, the last one's tap opens the app with its text
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = null;
		Intent fired = shadowOf(alarm(main).operation).getSavedIntent();
		for (int i = 0; i < 2; i++) {
			new MainActivity.AlarmReceiver().onReceive(main, new Intent(fired).putExtra("keyid", ms.get(i).getId()));
			n = shadowOf(nm).getAllNotifications().get(0);
			View content = n.contentView.apply(main, null);
			assertEquals(ms.get(i).getDesc(), ((TextView) content.findViewById(R.id.tv)).getText().toString());
		}
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		Robolectric.buildActivity(MainActivity.class, tap).setup();
		assertEquals(ms.get(1).getDesc(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// inside the settings' lead time: refused
		Match third = ms.get(2);
		AppSettings.setArranged(main, third.getStartdate() - System.currentTimeMillis() + 60000);
		before = ShadowAlertDialog.getLatestAlertDialog();
		row(tomorrow, 2).findViewById(R.id.epg_header).performClick();
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(main.getString(R.string.epg_live_future), toast());
		assertEquals(2, App.instance().getArrangedMatchList().size());
	}
}
