package com.pelvania.cctv5winter;

import static com.pelvania.cctv5winter.StandIn.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelvania.cctv5winter.fragments.EPGDetailFragment;
import com.pelvania.cctv5winter.fragments.UserBonusFragment;
import com.pelvania.cctv5winter.fragments.UserDayEventFragment;
import com.pelvania.cctv5winter.fragments.UserFinishedListFragment;
import com.pelvania.cctv5winter.helper.Protocol;
import com.pelvania.cctv5winter.model.Match;
import com.pelvania.cctv5winter.model.News;
import com.pelvania.cctv5winter.model.User;
import com.pelvania.cctv5winter.view.Circleview;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Daily quiz, lottery, won gift and finished list, each followed from the start against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest {

	private static final String DIR = System.getProperty("server.dir", "stubs/server");
	/**
	 * Assigned by start or directly at the top of a test; the instance helpers (menu, shown,
	 * login, unread, lottery, finished) all act on it, so it must be set before any of them runs.
	 */
	private MainActivity main;

	@BeforeClass
	public static void server() {
		StandIn.server();
	}

	@Test
	public void dailyQuizFromItsNewsItemAnswersOnceAndLeadsToTheLottery() throws Exception {
		String[] u = start(newUser());
		ListView news = ((PullToRefreshListView) main.findViewById(R.id.list)).getRefreshableView();
		int item = 0;
		// The adapter can hold rows that are not News, so the instanceof test guards the cast; the
		// scan stops at the first row of type 20, the daily quiz.
		while (!(news.getAdapter().getItem(item) instanceof News) || ((News) news.getAdapter().getItem(item)).getType() != 20) {
			item++;
		}
		news.performItemClick(null, item, item);
		UserDayEventFragment f = shown(UserDayEventFragment.class);
		until(() -> f.getView().findViewById(R.id.content).getVisibility() == View.VISIBLE);
		ExpandableListView list = (ExpandableListView) f.getView().findViewById(R.id.expandableListView);
		JSONObject q = api("cmd=getguess&userid=" + u[2]).getJSONObject("data");
		JSONArray options = q.getJSONArray("options");
		// Group 0 is the question and options start at group 1, plus one more group: for example,
		// 4 options give 6 groups, and option index 1 sits at group 2.
		assertEquals(options.length() + 2, list.getExpandableListAdapter().getGroupCount());
		assertEquals(q.getString("title"), title(list, 0));
		assertEquals(options.getJSONObject(1).getString("opt"), title(list, 2));

		// Pressing OK before any option is chosen only shows the hint toast.
		f.getView().findViewById(R.id.dayevent_ok).performClick();
		assertEquals(main.getString(R.string.dayevent_select_option), ShadowToast.getTextOfLatestToast());

		// answer returns the 0-based option index from data.json; the +1 skips the question group.
		int a = answer(q.getString("title")) + 1;
		list.performItemClick(null, a, a);
		f.getView().findViewById(R.id.dayevent_ok).performClick();
		Dialog alert = alert("恭喜你答对了！获得一次抽奖机会。");
		assertEquals("去抽奖", ((TextView) alert.findViewById(R.id.btn_ok)).getText().toString());
		alert.findViewById(R.id.btn_ok).performClick();
		shown(UserBonusFragment.class);

		// Back from the lottery returns to the quiz. A second OK is answered by the server with
		// its repeat message, which the api call below also gets, because this user has already
		// answered.
		main.onBackPressed();
		UserDayEventFragment again = shown(UserDayEventFragment.class);
		ShadowToast.reset();
		again.getView().findViewById(R.id.dayevent_ok).performClick();
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		String repeat = api("cmd=getguessresult&id=" + q.getString("id") + "&option=A&userid=" + u[2]).getString("msg");
		assertEquals(repeat, ShadowToast.getTextOfLatestToast());

		// a user the server does not know gets 420: its message and the reload view show
		User gone = new User();
		gone.setId("u8-unknown");
		App.instance().setUser(gone);
		MainActivity.onUserMenu(R.id.action_dayevent);
		UserDayEventFragment refused = shown(UserDayEventFragment.class);
		until(() -> refused.getView().findViewById(R.id.reload_layout).getVisibility() == View.VISIBLE);
		assertEquals(api("cmd=getguess&userid=u8-unknown").getString("msg"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void matchQuizWhoseResultIsNotKnownPromisesThreeDraws() throws Exception {
		start(newUser());
		JSONArray matches = api("cmd=getepg&date=" + LocalDate.now().plusDays(1)).getJSONArray("data");
		Match m = new Match();
		// Loads tomorrow's matches one by one into m until one has a guess type of at least 1, so
		// the match offers a quiz whose result the server cannot know yet.
		for (int i = 0; m.getGuessType() < 1; i++) {
			m.setValue(matches.getJSONObject(i));
		}
		MainActivity.addFragment(EPGDetailFragment.newInstance(m));
		shown(EPGDetailFragment.class);
		until(() -> main.findViewById(R.id.btn_layout).getVisibility() == View.VISIBLE);
		main.findViewById(R.id.btn_answer).performClick();
		UserDayEventFragment f = shown(UserDayEventFragment.class);
		((ExpandableListView) f.getView().findViewById(R.id.expandableListView)).performItemClick(null, 1, 1);
		f.getView().findViewById(R.id.dayevent_ok).performClick();
		alert("祝您好运!如果您猜对了，将送您三次抽奖机会！");
	}

	/**
	 * Native graphics let BitmapFactory decode real pixels, so the images shown can be compared
	 * with the server's files.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void lotteryStopsOnEachOutcomeAndTheWonGiftLeadsToTheFinishedList() throws Exception {
		main = Start.launch();
		Set<Integer> seen = new HashSet<Integer>();
		// The wheel's stop angle is read by reflection to check where it landed for each answer
		// code.
		Field mAngle = Circleview.class.getDeclaredField("mAngle");
		mAngle.setAccessible(true);
		// Fresh users are tried, up to 40, until four markers are seen: 200 (win), 428 (draw
		// again), at least one other refusal code, and 0, which stands for the won gift having
		// been followed into the finished list.
		for (int n = 0; n < 40 && seen.size() < 4; n++) {
			String[] u = newUser();
			earnDraw(u);
			// The first user starts from a logged-out app; later ones must log the previous user
			// out first.
			if (n > 0) {
				menu(R.id.action_logout);
			}
			login(u);
			menu(R.id.action_bonus);
			View v = lottery();
			JSONObject list = api("cmd=getprizelist&userid=" + u[2]);
			assertEquals(list.getString("lotterynum"), num(v));
			if (n == 0) {
				until(() -> ((ImageView) v.findViewById(R.id.gift_bottom)).getDrawable() != null);
				assertEquals(pixel(list.getString("board")), pixel((ImageView) v.findViewById(R.id.gift_panel)));
				assertEquals(pixel(list.getString("androidimg")), pixel((ImageView) v.findViewById(R.id.gift_bottom)));
			}
			Circleview wheel = (Circleview) v.findViewById(R.id.gift_circle);
			DialogFragment gift = null;
			// One click per server answer, repeated while the answer is 428, idling between clicks
			// so the dialog shown before can be dismissed.
			for (int code = 428; code == 428; idle()) {
				// draws(u) has one more part than the user's draws so far, so after the click
				// log[asked] starts with the new draw's code; for example, with 1 part before,
				// log[1] holds the first answer.
				int asked = draws(u).length;
				Dialog before = ShadowDialog.getLatestDialog();
				v.findViewById(R.id.gift_go).performClick();
				until(() -> !wheel.isRunning() && ShadowDialog.getLatestDialog() != before);
				String[] log = draws(u);
				assertEquals(asked + 1, log.length);
				code = Integer.parseInt(log[asked].substring(0, 3));
				seen.add(code);
				float angle = mAngle.getFloat(wheel);
				if (code == 200) {
					assertEquals(main.getString(R.string.gift_congratulations), ShadowToast.getTextOfLatestToast());
					gift = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("gift");
					String name = ((TextView) gift.getDialog().findViewById(R.id.name)).getText().toString();
					JSONArray prizes = list.getJSONArray("data");
					int i = 0;
					while (!prizes.getJSONObject(i).getString("name").equals(name)) {
						i++;
					}
					// A win stops the wheel at 90° times the prize's index in getprizelist; for
					// example, the third prize stops it at 180°.
					assertEquals(i * 90f, angle, 0.01f);
				} else {
					// Any other answer stops between two prizes, at an odd multiple of 45°: 428 at
					// 135° (135 / 45 = 3, mod 4 = 3), others at 45° (1).
					assertTrue(angle % 90 == 45);
					assertEquals(code == 428 ? 3 : 1, Math.round(angle / 45) % 4);
					alert(main.getString(code == 428 ? R.string.gift_again : R.string.gift_failed))
							.findViewById(R.id.btn_ok).performClick();
				}
			}
			// Once the chain of 428 answers ends, the count of draws left shows 0.
			assertEquals("0", num(v));
			// seen.add(0) is true only for the first winner, so the gift is followed into the
			// finished list once; later winners just cancel the dialog.
			if (gift != null && seen.add(0)) {
				gift.getDialog().findViewById(R.id.btn_ok).performClick();
				ListView records = finished();
				String won = api("cmd=getcompletion&userid=" + u[2]).getJSONArray("data").getJSONObject(0).getString("content");
				// Position 0 of the list is not a record, so the newest record is at position 1.
				assertEquals(won, ((TextView) records.getAdapter().getView(1, null, records).findViewById(R.id.title)).getText());
				main.onBackPressed();
			} else if (gift != null) {
				gift.getDialog().cancel();
			}
			// With no draws left, a click only toasts; the log shows that no getprize was sent.
			int asked = draws(u).length;
			ShadowToast.reset();
			lottery().findViewById(R.id.gift_go).performClick();
			assertEquals(main.getString(R.string.gift_no_more), ShadowToast.getTextOfLatestToast());
			assertEquals(asked, draws(u).length);
		}
		assertEquals(4, seen.size());
	}

	@Test
	public void finishedListTapsMarkUnreadReadAndOpenTheGiftOrTheLottery() throws Exception {
		String[] u = start(winner());
		assertEquals(2, unread());
		menu(R.id.action_finished);
		ListView list = finished();
		JSONArray recs = api("cmd=getcompletion&userid=" + u[2]).getJSONArray("data");
		// The winner has two unread records: the gift (type 1) first, then the earned draw.
		assertEquals(1, recs.getJSONObject(0).getInt("type"));

		list.performItemClick(null, 1, 1);
		Intent browse = shadowOf(main).getNextStartedActivity();
		assertEquals(Protocol.genUserGift(recs.getJSONObject(0).getString("dcode")), browse.getDataString());
		// Opening the gift marks it read on the server; a second tap opens the browser again but
		// leaves the count at 1.
		until(() -> read(u, 0));
		assertEquals(1, unread());
		list.performItemClick(null, 1, 1);
		assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
		assertEquals(1, unread());

		list.performItemClick(null, 2, 2);
		shown(UserBonusFragment.class);
		until(() -> read(u, 1));
		assertEquals(0, unread());
	}

	@Test
	public void finishedListPullsUpThePagesThatFollow() throws Exception {
		// Relies on data.json holding user u90 with more than one page of records.
		assertEquals("data.json's user u90", 200, api("cmd=login&mobile=13990000000&pwd=123456").getInt("code"));
		start(new String[] {"13990000000", "123456", "u90"});
		menu(R.id.action_finished);
		ListView list = finished();
		JSONObject page = api("cmd=getcompletion&userid=u90");
		JSONArray recs = page.getJSONArray("data");
		assertEquals(recs.length(), rows(list));
		for (int i = 0; i < recs.length(); i++) {
			TextView title = (TextView) list.getAdapter().getView(i + 1, null, list).findViewById(R.id.title);
			// Read records show dark gray, unread ones black.
			int color = main.getResources().getColor(recs.getJSONObject(i).getInt("readed") == 1 ? R.color.darkgray : R.color.black);
			assertEquals(recs.getJSONObject(i).getString("content"), title.getText().toString());
			assertEquals(color, title.getCurrentTextColor());
		}
		assertTrue(page.getInt("total") > 1);
		// Rows expected once the pull-up has appended page 2 after page 1.
		int all = recs.length() + api("cmd=getcompletion&page=2&userid=u90").getJSONArray("data").length();
		UserFinishedListFragment f = shown(UserFinishedListFragment.class);
		f.onPullUpToRefresh((PullToRefreshListView) f.getView().findViewById(R.id.list));
		until(() -> rows(list) == all);
	}

	/** Starts the app and logs the user in. */
	private String[] start(String[] u) throws Exception {
		main = Start.launch();
		login(u);
		return u;
	}

	private static String[] newUser() {
		return StandIn.newUser("ice_99");
	}

	/** A new user who has won a prize, drawn on the server with the draw earned. */
	private static String[] winner() throws Exception {
		// Draws on the server directly, repeating while it answers 428, until a fresh user wins;
		// up to 40 users are tried.
		for (int n = 0; n < 40; n++) {
			String[] u = newUser();
			earnDraw(u);
			int code;
			do {
				code = api("cmd=getprize&userid=" + u[2]).getInt("code");
			} while (code == 428);
			if (code == 200) {
				return u;
			}
		}
		throw new AssertionError("no prize won in 40 draws");
	}

	/** Earns the user a draw by the right answer to the day's question, as the server's rules give. */
	private static void earnDraw(String[] u) throws Exception {
		JSONObject q = api("cmd=getguess&userid=" + u[2]).getJSONObject("data");
		// The answer index maps to the option letter; for example, index 2 gives C.
		char right = "ABCD".charAt(answer(q.getString("title")));
		assertEquals(200, api("cmd=getguessresult&id=" + q.getString("id") + "&option=" + right + "&userid=" + u[2]).getInt("code"));
	}

	/** The index of the right option of the daily question with this title, from the server's data. */
	private static int answer(String title) throws Exception {
		// data.json's daily array holds each question's title under t and its right option's index
		// under a.
		JSONArray daily = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR, "data.json")), "UTF-8")).getJSONArray("daily");
		int i = 0;
		while (!daily.getJSONObject(i).getString("t").equals(title)) {
			i++;
		}
		return daily.getJSONObject(i).getInt("a");
	}

	/** Logs in through the login dialog of the action bar. */
	private void login(String[] u) {
		menu(R.id.action_login);
		Dialog d = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("login")).getDialog();
		((EditText) d.findViewById(R.id.editTextName)).setText(u[0]);
		((EditText) d.findViewById(R.id.editTextPwd)).setText(u[1]);
		d.findViewById(R.id.btn_login).performClick();
		// Waits for this user's id, since a previous user can still be the current one right after
		// the click.
		until(() -> App.instance().getCurrentUser() != null && u[2].equals(App.instance().getCurrentUser().getId()));
	}

	private static boolean read(String[] u, int i) {
		// Checks entry i of the user's first page of records.
		return api("cmd=getcompletion&userid=" + u[2]).optJSONArray("data").optJSONObject(i).optInt("readed") == 1;
	}

	/** The server's log split at the user's draws: part i + 1 starts with the code answered to draw i. */
	private static String[] draws(String[] u) throws Exception {
		String log = new String(Files.readAllBytes(StandIn.LOG.toPath()), "UTF-8");
		// The -1 limit keeps empty trailing parts, so the count of parts is always one more than
		// the count of draws, even when a draw's code ends the log.
		return log.split("cmd=getprize&userid=" + u[2] + " -> ", -1);
	}

	/** The colour of the server's image at the URL, from its file. */
	private static int pixel(String url) throws Exception {
		// The file name is the URL's last path segment.
		byte[] png = Files.readAllBytes(Paths.get(DIR, "img", url.substring(url.lastIndexOf('/') + 1)));
		return BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(0, 0);
	}

	private static int pixel(ImageView v) {
		return ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(0, 0);
	}

	/** The lottery's view, once its list has come. */
	private View lottery() {
		View v = shown(UserBonusFragment.class).getView();
		// The go button is enabled only once the prize list has loaded, so it serves as the sign
		// to wait for.
		until(() -> v.findViewById(R.id.gift_go).isEnabled());
		return v;
	}

	/** The finished list's rows, once they have come. */
	private ListView finished() {
		UserFinishedListFragment f = shown(UserFinishedListFragment.class);
		ListView list = ((PullToRefreshListView) f.getView().findViewById(R.id.list)).getRefreshableView();
		// More than one row, because position 0 is not a record.
		until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		return list;
	}

	/** The unread count the action bar's finished entry shows. */
	private int unread() {
		idle();
		String title = shadowOf(main).getOptionsMenu().findItem(R.id.action_finished).getTitle().toString();
		// Keeps only the title's digits, so a title whose count is 2 gives 2.
		return Integer.parseInt(title.replaceAll("\\D", ""));
	}

	private static int rows(ListView list) {
		int n = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			n += list.getAdapter().getItem(i) instanceof UserFinishedListFragment.FinishedRecord ? 1 : 0;
		}
		return n;
	}

	private static String num(View v) {
		return ((TextView) v.findViewById(R.id.gift_num)).getText().toString();
	}

	private static String title(ExpandableListView list, int group) {
		View v = list.getExpandableListAdapter().getGroupView(group, false, null, list);
		return ((TextView) v.findViewById(R.id.title)).getText().toString();
	}

	/** The alert shown, once it has this text. */
	private static Dialog alert(String text) {
		until(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			View t = d == null ? null : d.findViewById(R.id.text);
			// The latest dialog can still be an earlier one, so the text and isShowing are both
			// checked.
			return t != null && text.equals(((TextView) t).getText().toString()) && d.isShowing();
		});
		return ShadowDialog.getLatestDialog();
	}

	private void menu(int id) {
		shadowOf(main).clickMenuItem(id);
		idle();
	}

	private <T> T shown(Class<T> type) {
		// Idling first commits pending fragment transactions; the assert message names the
		// fragment found instead.
		idle();
		Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
		assertTrue(String.valueOf(f), type.isInstance(f));
		return type.cast(f);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Like StandIn.until, but lets the clock run too, for the wheel's frames. */
	private static void until(BooleanSupplier condition) {
		// The 10 s limit is real time; each round advances the looper's clock by 40 ms for the
		// wheel's frames and sleeps 10 ms so the answers from the server can arrive.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("condition not met in 10 s", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
