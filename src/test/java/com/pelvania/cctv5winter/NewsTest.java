package com.pelvania.cctv5winter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelvania.cctv5winter.fragments.EPGDetailFragment;
import com.pelvania.cctv5winter.fragments.NewsDetailFragment;
import com.pelvania.cctv5winter.fragments.NewsListFragment;
import com.pelvania.cctv5winter.fragments.UserDayEventFragment;
import com.pelvania.cctv5winter.model.Match;
import com.pelvania.cctv5winter.model.News;
import com.pelvania.cctv5winter.player.PlayerActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The news list and each kind of news item, from the main screen against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	/**
	 * One server serves every test in the class, so it is started once before all of them.
	 */
	@BeforeClass
	public static void server() {
		StandIn.server();
	}

	/** The news entry: page 1 by day, pull-up appends each next page until the last, pull-down reloads page 1. */
	@Test
	public void newsListPagesUpToTheLastAndReloads() throws Exception {
		MainActivity main = Start.launch();
		Fragment start = shown(main);
		menuNews(main);
		// The fragment swap and the list fill both arrive later, so wait for the new fragment and
		// its first rows.
		StandIn.until(() -> shown(main) != start && !items(main).isEmpty());
		NewsListFragment f = (NewsListFragment) shown(main);
		// Fetched directly from the API so the expected list matches what the app asked for. The
		// loop below reads "total" as the number of pages.
		JSONObject page = StandIn.api("cmd=getnewslist&page=1&pagesize=20");
		int total = page.getInt("total");
		List<String> expected = ids(page);
		assertEquals(expected, ids(items(main)));
		// Each pull-up must append exactly the next page. The expected ids grow first, so the wait
		// compares against the new size.
		for (int p = 2; p <= total; p++) {
			expected.addAll(ids(StandIn.api("cmd=getnewslist&pagesize=20&page=" + p)));
			f.onPullUpToRefresh(list(main));
			StandIn.until(() -> items(main).size() == expected.size());
		}
		assertEquals(expected, ids(items(main)));
		// A pull-up past the last page must add nothing. The second of idling gives any stray
		// request time to land before the size is checked.
		f.onPullUpToRefresh(list(main));
		idle(Duration.ofSeconds(1));
		assertEquals(expected.size(), items(main).size());
		List<News> news = items(main);
		// A day header shows only on the first row of each day. Days compare on the first ten
		// characters of the date string.
		for (int i = 0; i < news.size(); i++) {
			boolean newDay = i == 0 || !day(news.get(i)).equals(day(news.get(i - 1)));
			// On failure, the date string is the assertion message.
			assertEquals(news.get(i).getDateString(), newDay, news.get(i).getDay().length() > 0);
		}
		// A pull-down replaces the list with page 1, so the list shrinking marks that the reload
		// has landed.
		f.onPullDownToRefresh(list(main));
		StandIn.until(() -> items(main).size() < expected.size());
		assertEquals(ids(page), ids(items(main)));
		// a pull-down while a pull-up is pending waits for it: the next page is appended once
		List<Runnable> held = Start.holdRequests();
		// Requests are held rather than sent, so the pull-down arrives while the pull-up is still
		// pending.
		f.onPullUpToRefresh(list(main));
		f.onPullDownToRefresh(list(main));
		// Only one request is held, so the pull-down issued none of its own.
		assertEquals(1, held.size());
		Start.send(held);
		// Once the held request is sent, the list is page 1 plus page 2, not page 2 twice.
		List<String> two = ids(page);
		two.addAll(ids(StandIn.api("cmd=getnewslist&pagesize=20&page=2")));
		StandIn.until(() -> items(main).size() == two.size());
		assertEquals(two, ids(items(main)));
	}

	/**
	 * Server stopped: api_url points at a closed port, so the real request is refused in FlashHttp. The
	 * error shows in the list's header with the reload view; once the server is back, reload fills the
	 * list, also after a failed pull-up (page 1 then replaces the list rather than being appended).
	 */
	@Test
	public void newsListShowsServerDownAndReloads() throws Exception {
		MainActivity main = Start.launch();
		// Down before the menu tap, so the very first list request is refused.
		serverDown(true);
		menuNews(main);
		StandIn.until(() -> main.findViewById(R.id.reload_layout).getVisibility() == View.VISIBLE);
		assertTrue(items(main).isEmpty());
		assertFalse(header(main).isEmpty());
		serverDown(false);
		main.findViewById(R.id.reload_layout).performClick();
		// A full first page is 20 rows, the page size the app requests.
		StandIn.until(() -> items(main).size() == 20);

		NewsListFragment f = (NewsListFragment) shown(main);
		// A failed pull-up followed by a reload must yield page 1 alone, not 20 rows plus page 1.
		serverDown(true);
		f.onPullUpToRefresh(list(main));
		StandIn.until(() -> main.findViewById(R.id.reload_layout).getVisibility() == View.VISIBLE);
		serverDown(false);
		main.findViewById(R.id.reload_layout).performClick();
		// The header's message disappears once a request succeeds.
		StandIn.until(() -> header(main).isEmpty());
		assertEquals(ids(StandIn.api("cmd=getnewslist&page=1&pagesize=20")), ids(items(main)));
	}

	/** 名嘴说 from the side menu: getspeakers as a plain list, full dates and no day headers; a tap opens the article. */
	@Test
	public void speakersShowAsPlainListAndOpenTheArticle() throws Exception {
		MainActivity main = Start.launch();
		Fragment start = shown(main);
		((ExpandableListView) main.findViewById(R.id.main_menu)).performItemClick(null, 1, 1);
		StandIn.until(() -> shown(main) != start && !items(main).isEmpty());
		assertEquals(main.getString(R.string.main_speakers), main.getTitle());
		assertEquals(ids(StandIn.api("cmd=getspeakers&page=1&pagesize=20")), ids(items(main)));
		ListView lv = list(main).getRefreshableView();
		// The adapter also holds rows that are not News, so only News rows are checked.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (lv.getAdapter().getItem(i) instanceof News) {
				View row = lv.getAdapter().getView(i, null, lv);
				assertNull(row.findViewById(R.id.day_header));
				assertEquals(((News) lv.getAdapter().getItem(i)).getDateString(), ((TextView) row.findViewById(R.id.time)).getText().toString());
			}
		}
		News n = tap(main, 1);
		StandIn.until(() -> shown(main) instanceof NewsDetailFragment
				&& shadowOf((WebView) main.findViewById(R.id.web_news)).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf((WebView) main.findViewById(R.id.web_news)).getLastLoadDataWithBaseURL().data.contains(n.getTitle()));
	}

	/** Type 1: the article from getdetail with its title and date, offered through the share sheet. */
	@Test
	public void articleShowsDetailAndShares() throws Exception {
		MainActivity main = Start.launch();
		// left before it loads and opened again from the back stack, the article loads
		List<Runnable> held = Start.holdRequests();
		News n = tap(main, 1);
		Start.leaveAndReturn(main, held);
		StandIn.until(() -> shown(main) instanceof NewsDetailFragment
				&& shadowOf((WebView) main.findViewById(R.id.web_news)).getLastLoadDataWithBaseURL() != null);
		String html = shadowOf((WebView) main.findViewById(R.id.web_news)).getLastLoadDataWithBaseURL().data;
		String body = StandIn.api("cmd=getdetail&type=1&id=" + n.getId()).getJSONObject("data").getString("content");
		assertTrue(html, html.contains(n.getTitle()) && html.contains(n.getDateString()) && html.contains(body));
		assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_share).isVisible());
		shadowOf(main).clickMenuItem(R.id.action_share);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(n.getTitle(), send.getStringExtra(Intent.EXTRA_TEXT));
		// recreated on rotation, the screen shows the article again
		MainActivity again = Start.recreate(main);
		StandIn.until(() -> shadowOf((WebView) again.findViewById(R.id.web_news)).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf((WebView) again.findViewById(R.id.web_news)).getLastLoadDataWithBaseURL().data.contains(body));
	}

	/** Type 2: AlbumActivity pages through the album's pictures from getalbum, each with its title. */
	@Test
	public void albumShowsPicturesWithTitles() throws Exception {
		MainActivity main = Start.launch();
		News n = tap(main, 2);
		// Robolectric records the started intent without launching it, so the album is built from
		// that intent.
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		ViewPager pager = (ViewPager) album.findViewById(R.id.album_pager);
		StandIn.until(() -> pager.getAdapter() != null);
		JSONArray pictures = StandIn.api("cmd=getalbum&id=" + n.getId()).getJSONObject("data").getJSONArray("album");
		assertEquals(pictures.length(), pager.getAdapter().getCount());
		for (int p = 0; p < pictures.length(); p++) {
			final JSONObject picture = pictures.getJSONObject(p);
			pager.setCurrentItem(p);
			// A picture counts as shown once its bitmap is in the memory cache under its img URL.
			StandIn.until(() -> !MemoryCacheUtils.findCachedBitmapsForImageUri(picture.optString("img"),
					ImageLoader.getInstance().getMemoryCache()).isEmpty());
			// The title format is position/count, two spaces, then the title. For example, the
			// third of five reads "3/5  " followed by the title.
			assertEquals((p + 1) + "/" + pictures.length() + "  " + picture.getString("title"),
					((TextView) album.findViewById(R.id.album_title)).getText().toString());
		}
	}

	/**
	 * Types 0 and 3: PlayerActivity fetches getvod / getaudioi, hands the URL to the player and shows
	 * the title; it saves the position under the name it reads back; Back twice within 2 s leaves.
	 */
	@Test
	public void videoAndAudioPlayAndLeaveOnTwoBackPresses() throws Exception {
		MainActivity main = Start.launch();
		PlayerActivity player = null;
		for (int type : new int[] {0, 3}) {
			News n = tap(main, type);
			ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class,
					shadowOf(main).getNextStartedActivity()).setup();
			// The last player built, the audio one, is kept for the Back checks below.
			PlayerActivity p = player = c.get();
			StandIn.until(() -> p.findViewById(R.id.mediacontroller_file_name) != null && n.getTitle()
					.equals(((TextView) p.findViewById(R.id.mediacontroller_file_name)).getText().toString()));
			String cmd = type == 0 ? "getvod" : "getaudioi";
			assertEquals(StandIn.api("cmd=" + cmd + "&type=" + type + "&id=" + n.getId()).getJSONObject("data").getString("url"),
					ReflectionHelpers.getField(player.findViewById(R.id.surface_view), "mPath"));
			Bundle saved = new Bundle();
			c.saveInstanceState(saved);
			assertTrue(saved.containsKey("VideoPlayListPos"));
		}
		// The first Back only warns with a toast.
		back(player);
		assertEquals(player.getString(R.string.press_to_exit), ShadowToast.getTextOfLatestToast());
		Thread.sleep(2100); // the player times the presses with System.currentTimeMillis
		back(player);
		// More than 2 s had passed, so this press counted as a new first press.
		assertFalse(player.isFinishing());
		back(player);
		assertTrue(player.isFinishing());
	}

	/**
	 * Type 4 opens the browser on its URL; 30 opens the match's live page; 20 asks a guest to log in
	 * and opens the daily quiz once logged in.
	 */
	@Test
	public void linkMatchAndDailyQuizOpenTheirScreens() throws Exception {
		MainActivity main = Start.launch();
		News link = tap(main, 4);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The URL comes from the list entry itself, found by item().
		assertEquals(item(link.getId()).getString("url"), view.getDataString());

		News match = tap(main, 30);
		StandIn.until(() -> shown(main) instanceof EPGDetailFragment
				&& ((ExpandableListView) main.findViewById(R.id.list)).getExpandableListAdapter() != null);
		ExpandableListAdapter groups = ((ExpandableListView) main.findViewById(R.id.list)).getExpandableListAdapter();
		JSONArray related = StandIn.api("cmd=getlivepage&id=" + match.getId()).getJSONArray("data");
		// The first group is the match itself, and the last group is the last related item from
		// getlivepage.
		assertEquals(match.getId(), ((Match) groups.getGroup(0)).getId());
		assertEquals(related.getJSONObject(related.length() - 1).getString("id"),
				((News) groups.getGroup(groups.getGroupCount() - 1)).getId());
		// Back to the news list, so tap() can find the next row.
		main.getSupportFragmentManager().popBackStackImmediate();

		tap(main, 20);
		// The login dialog appears only once the looper has run.
		idle(Duration.ZERO);
		DialogFragment login = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("login");
		assertNotNull(login);
		String mobile = StandIn.newUser("ice_04")[0];
		((EditText) login.getDialog().findViewById(R.id.editTextName)).setText(mobile);
		((EditText) login.getDialog().findViewById(R.id.editTextPwd)).setText("ice_04");
		login.getDialog().findViewById(R.id.btn_login).performClick();
		// The login request completes asynchronously.
		StandIn.until(() -> App.instance().getCurrentUser() != null);
		tap(main, 20);
		idle(Duration.ZERO);
		assertTrue(shown(main) instanceof UserDayEventFragment);
	}

	// ---- helpers ----

	/** Taps the side menu's news entry. */
	private static void menuNews(MainActivity main) {
		((ExpandableListView) main.findViewById(R.id.main_menu)).performItemClick(null, 0, 0);
	}

	private static Fragment shown(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}

	private static void back(PlayerActivity player) {
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(Duration.ZERO);
	}

	/** The server's news-list entry with the id. */
	private static JSONObject item(String id) throws Exception {
		// Pages are scanned until the id turns up, so call this only with an id that is in the
		// list.
		for (int p = 1;; p++) {
			JSONArray data = StandIn.api("cmd=getnewslist&pagesize=20&page=" + p).getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				if (data.getJSONObject(i).getString("id").equals(id)) {
					return data.getJSONObject(i);
				}
			}
		}
	}

	private static PullToRefreshListView list(MainActivity main) {
		return (PullToRefreshListView) main.findViewById(R.id.list);
	}

	private static List<News> items(MainActivity main) {
		List<News> out = new ArrayList<News>();
		PullToRefreshListView list = list(main);
		// Before the list view exists this returns an empty list rather than failing.
		ListAdapter a = list == null ? null : list.getRefreshableView().getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			if (a.getItem(i) instanceof News) {
				out.add((News) a.getItem(i));
			}
		}
		return out;
	}

	/** The message under the list header's label, as shown. */
	private static String header(MainActivity main) {
		TextView t = (TextView) list(main).findViewById(com.handmark.pulltorefresh.library.R.id.pull_to_refresh_sub_text);
		// A hidden sub-text counts as no message.
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
	}

	/** Taps the first row of the type, pulling up further pages until one shows. */
	private static News tap(MainActivity main, int type) {
		NewsListFragment f = (NewsListFragment) shown(main);
		while (true) {
			ListView lv = list(main).getRefreshableView();
			ListAdapter a = lv.getAdapter();
			for (int i = 0; i < a.getCount(); i++) {
				if (a.getItem(i) instanceof News && ((News) a.getItem(i)).getType() == type) {
					lv.performItemClick(a.getView(i, null, lv), i, i);
					return (News) a.getItem(i);
				}
			}
			int n = a.getCount();
			f.onPullUpToRefresh(list(main));
			// The wait is on the adapter's raw count, because a page may add rows that are not
			// News. If no row of the type ever appears, the wait fails.
			StandIn.until(() -> list(main).getRefreshableView().getAdapter().getCount() > n);
		}
	}

	private static List<String> ids(JSONObject page) throws Exception {
		List<String> out = new ArrayList<String>();
		JSONArray data = page.getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			out.add(data.getJSONObject(i).getString("id"));
		}
		return out;
	}

	private static List<String> ids(List<News> news) {
		List<String> out = new ArrayList<String>();
		for (News n : news) {
			out.add(n.getId());
		}
		return out;
	}

	private static String day(News n) {
		// Throws if the date string is shorter than ten characters.
		return n.getDateString().substring(0, 10);
	}

	private static void idle(Duration d) {
		// Advances the main looper's clock by d, so delayed posts within d also run.
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	/**
	 * Points the app's api_url at a closed port (true) or back (false): the App's base context is
	 * wrapped with resources answering that one string, so Protocol, HttpHelper and FlashHttp run as
	 * they would against a stopped server. The shared stand-in is never stopped.
	 */
	private static void serverDown(boolean down) throws Exception {
		App app = App.instance();
		Context base = app.getBaseContext();
		if (!down) {
			// Unwraps exactly one layer, so calls must alternate. Two true calls in a row would
			// leave one wrapper after a false.
			ReflectionHelpers.setField(ContextWrapper.class, app, "mBase", ((ContextWrapper) base).getBaseContext());
			return;
		}
		int port;
		// A port bound and released at once, so nothing listens on it afterwards.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		final String url = "http://127.0.0.1:" + port + "/api";
		Resources r = base.getResources();
		final Resources res = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
			@Override
			public String getString(int id) {
				// Only api_url is answered differently. Every other string comes from the real
				// resources.
				return id == R.string.api_url ? url : super.getString(id);
			}
		};
		ReflectionHelpers.setField(ContextWrapper.class, app, "mBase", new ContextWrapper(base) {
			@Override
			public Resources getResources() {
				return res;
			}
		});
	}
}
