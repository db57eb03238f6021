/*
 * Robolectric tests drive FlashActivity, TipsActivity, MainActivity and AboutActivity against the
 * local HTTP server that StandIn.server() starts once for the class. Each test builds activities
 * and clicks their views. It then advances the paused main looper with idle or idleFor, or polls
 * with StandIn.until, before it checks started intents, toasts, dialogs, texts, preferences,
 * alarms or the disc cache. The open helper taps a side menu group and returns the fragment shown
 * in main_content, and text reads a TextView. App.RELEASE is a static flag that one test changes,
 * so each test instance keeps its starting value and restoreMode puts it back.
 */
package com.pelvania.cctv5winter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelvania.cctv5winter.helper.Utils;
import com.pelvania.cctv5winter.model.Match;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** First run, splash, and the settings screen (lead time, cache, about, mode), against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Robolectric's own TabHost shadows keep no tab views, which the TV guide reads; these run the real TabHost. */


	private final boolean mRelease = App.RELEASE;

	/**
	 * Runs before any activity is built, because the activities request data and images from the
	 * server as they start.
	 */
	@BeforeClass
	public static void server() {
		StandIn.server();
	}

	@After
	public void restoreMode() {
		// Without this, a test that leaves RELEASE false would change whether later tests see the
		// mode row.
		App.RELEASE = mRelease;
	}

	@Test
	public void firstRunOpensTipsOnceWhichLeadsToMain() {
		// setup() runs create, start and resume; with fresh preferences the splash hands over to
		// the tips at once and finishes itself.
		Activity flash = Robolectric.buildActivity(FlashActivity.class).setup().get();
		Intent tips = shadowOf(flash).getNextStartedActivity();
		assertEquals(TipsActivity.class.getName(), tips.getComponent().getClassName());
		assertTrue(flash.isFinishing());
		Activity t = Robolectric.buildActivity(TipsActivity.class, tips).setup().get();
		t.findViewById(R.id.tips_start).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
		assertTrue(t.isFinishing());
		// the next start no longer shows the tips
		flash = Robolectric.buildActivity(FlashActivity.class).setup().get();
		// The first run has been recorded by now, so the splash stays open and has started nothing
		// yet.
		assertFalse(flash.isFinishing());
		assertNull(shadowOf(flash).getNextStartedActivity());
	}

	@Test
	public void laterStartShowsServerSplashKeptForNextStartAndReachesMainAfter3s() {
		Activity flash = startAfterFirstRun();
		final ImageView image = (ImageView) flash.findViewById(R.id.image);
		// Waits both for the server's splash URL to be saved and for the image view to hold a
		// bitmap other than the default splash.
		StandIn.until(() -> Utils.getPrefString(image.getContext(), "splash_url") != null && !showsDefault(image));
		String url = Utils.getPrefString(flash, "splash_url");
		assertTrue(url, url.startsWith("http://127.0.0.1:8310/img/"));
		// The picture is in the image loader's disc cache, which lets the next start show it
		// before any reply.
		assertTrue(ImageLoader.getInstance().getDiskCache().get(url).exists());
		// Advances the clock 2900 ms: nothing has started yet; the next 100 ms reach the 3000 ms
		// delay and MainActivity starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadowOf(flash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(MainActivity.class.getName(), shadowOf(flash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(flash.isFinishing());
		// the next start shows the kept image; the server's unchanged answer is not shown again
		flash = startAfterFirstRun();
		final ImageView next = (ImageView) flash.findViewById(R.id.image);
		StandIn.until(() -> !showsDefault(next));
		// The saved URL stays the same, as the server gave the same answer.
		assertEquals(url, Utils.getPrefString(flash, "splash_url"));
	}

	@Test
	public void leadTimeIsChangedKeptAfterRestartAndRulesBooking() {
		MainActivity main = Start.launch();
		View settings = open(main, -1).getView();
		// Before any choice the lead time reads as 10 minutes.
		assertEquals("10 分钟", text(settings, R.id.sub_arranged));
		settings.findViewById(R.id.action_arrangeis).performClick();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// The chooser offers four items; clicking index 3, the last, sets 20 minutes.
		assertEquals(4, choice.getListView().getAdapter().getCount());
		shadowOf(choice).clickOnItem(3);
		assertEquals("20 分钟", text(settings, R.id.sub_arranged));
		// restart
		main.finish();
		// Lets the finish run before App.onCreate runs again, so the launch below reads the lead
		// time back from storage.
		shadowOf(Looper.getMainLooper()).idle();
		App.instance().onCreate();
		main = Start.launch();
		assertEquals("20 分钟", text(open(main, -1).getView(), R.id.sub_arranged));
		// the TV guide: book the next match to come, today or tomorrow
		Fragment epg = open(main, GuideTest.EPG);
		Match first = null;
		View header = null;
		// Pages 1 and 2 of the guide pager are searched; the tag is the one FragmentPagerAdapter
		// gives each page fragment.
		for (int page = 1; page <= 2; page++) {
			final Fragment day = epg.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
			final ListView list = ((PullToRefreshListView) day.getView().findViewById(R.id.list)).getRefreshableView();
			// More than two rows must be present before the rows are scanned.
			StandIn.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
			ListAdapter a = list.getAdapter();
			for (int i = 0; i < a.getCount(); i++) {
				Object o = a.getItem(i);
				// Keeps the Match with getExpired() equal to 1 and the smallest start date across
				// both pages, plus the epg_header view of a freshly built row for it.
				if (o instanceof Match && ((Match) o).getExpired() == 1 && (first == null || ((Match) o).getStartdate() < first.getStartdate())) {
					first = (Match) o;
					header = a.getView(i, null, list).findViewById(R.id.epg_header);
				}
			}
		}
		assertNotNull(first);
		// The latest dialog before the tap tells whether the tap opens a new one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		header.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Within 20 minutes (1,200,000 ms) of the start the app only toasts; e.g. a start 15
		// minutes away gives 900,000 < 1,200,000, so no dialog appears.
		if (first.getStartdate() - System.currentTimeMillis() < 20 * 60 * 1000) {
			assertEquals("即将开始", ShadowToast.getTextOfLatestToast());
			assertEquals(before, ask);
		} else {
			assertTrue(ask != before && ask.isShowing());
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("已预约", ShadowToast.getTextOfLatestToast());
			assertTrue(App.instance().getArrangedMatchList().contains(first));
			// its reminder comes the chosen lead time before the start
			AlarmManager am = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
			// The alarm fires 1,200,000 ms before the start, the 20 minutes chosen above.
			assertEquals(first.getStartdate() - 20 * 60 * 1000, shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs());
		}
	}

	@Test
	public void clearingImageCacheEmptiesItAndSaysSo() {
		MainActivity main = Start.launch();
		final File dir = ImageLoader.getInstance().getDiskCache().getDirectory();
		// the news list's pictures reach the disc cache
		StandIn.until(() -> images(dir) > 0);
		open(main, -1).getView().findViewById(R.id.action_clear_cache).performClick();
		assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
		// images() skips the journal files, so 0 means every cached picture is gone.
		assertEquals(0, images(dir));
	}

	@Test
	public void aboutOpensAboutActivityWithNameAndVersion() {
		MainActivity main = Start.launch();
		open(main, -1).getView().findViewById(R.id.action_about).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
		Activity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		assertEquals("关于", about.getTitle());
		View root = about.findViewById(android.R.id.content);
		assertEquals("版本 1.0", text(root, R.id.about_version));
		java.util.ArrayList<View> name = new java.util.ArrayList<View>();
		// Exactly one view in the About screen carries the name text.
		root.findViewsWithText(name, "冬奥会", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, name.size());
	}

	@Test
	public void fifthAboutTapShowsModeRowWhichSwitchesRelease() {
		// Starts in release mode so the mode row begins hidden.
		App.RELEASE = true;
		MainActivity main = Start.launch();
		View settings = open(main, -1).getView();
		View mode = settings.findViewById(R.id.action_mode);
		// Before each of the five taps the row is still hidden, and each tap starts the About
		// screen; the check also takes that intent off the queue.
		for (int i = 1; i <= 5; i++) {
			assertEquals(View.INVISIBLE, mode.getVisibility());
			settings.findViewById(R.id.action_about).performClick();
			assertNotNull(shadowOf(main).getNextStartedActivity());
		}
		assertEquals(View.VISIBLE, mode.getVisibility());
		assertEquals("正式版", text(settings, R.id.mode_title));
		// A tap on the row flips App.RELEASE and the row's title.
		mode.performClick();
		assertFalse(App.RELEASE);
		assertEquals("测试版", text(settings, R.id.mode_title));
		// in debug mode the row shows from the start; switched back, it hides again
		settings = open(main, -1).getView();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.action_mode).getVisibility());
		assertEquals("测试版", text(settings, R.id.mode_title));
		settings.findViewById(R.id.action_mode).performClick();
		assertTrue(App.RELEASE);
		// Back in release mode, a newly opened settings screen hides the row again.
		assertEquals(View.INVISIBLE, open(main, -1).getView().findViewById(R.id.action_mode).getVisibility());
	}

	private static Activity startAfterFirstRun() {
		// commit() writes synchronously, so the splash built next already reads first_run as false
		// and skips the tips.
		android.preference.PreferenceManager.getDefaultSharedPreferences(App.instance()).edit().putBoolean("first_run", false).commit();
		return Robolectric.buildActivity(FlashActivity.class).setup().get();
	}

	private static boolean showsDefault(ImageView image) {
		// True only while the image view holds the very bitmap object of R.drawable.splash; a
		// loaded picture has a different bitmap.
		android.graphics.Bitmap def = ((android.graphics.drawable.BitmapDrawable) image.getResources().getDrawable(R.drawable.splash)).getBitmap();
		android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap();
		return b == def;
	}

	private static int images(File dir) {
		int n = 0;
		// Names starting with "journal" count 0, so only picture files add one each.
		for (String name : dir.list()) {
			n += name.startsWith("journal") ? 0 : 1;
		}
		return n;
	}

	/** Taps a side menu group (-1: the last, settings) and returns the fragment it shows. */
	private static Fragment open(MainActivity main, int group) {
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.main_menu);
		// -1 selects the last group: with six groups it becomes index 5.
		int g = group < 0 ? list.getExpandableListAdapter().getGroupCount() - 1 : group;
		list.performItemClick(list.getExpandableListAdapter().getGroupView(g, false, null, list), g, g);
		// Runs the fragment transaction the click posted, so main_content holds the new fragment.
		shadowOf(Looper.getMainLooper()).idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
