/*
 * Walks the venue, columnist, diary and comment screens by tapping the side menu and list rows,
 * and checks each row's views against the model object the adapter returns at that position.
 * Counts subtract 2 and rows start at position 1, because the adapter adds one row before the
 * items and one after them. Screens are recognised by the class name of the fragment in
 * main_content, and list(), page() and assertRefused() each wait through StandIn.until until that
 * fragment has loaded. Start.recreate covers rotation: the recreated activity must show the same
 * content again.
 */
package com.pelvania.cctv5winter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelvania.cctv5winter.fragments.AuthorListFragment;
import com.pelvania.cctv5winter.fragments.CommentListFragment;
import com.pelvania.cctv5winter.fragments.DiaryDetailFragment;
import com.pelvania.cctv5winter.fragments.DiaryListFragment;
import com.pelvania.cctv5winter.fragments.StadiumDetailFragment;
import com.pelvania.cctv5winter.fragments.StadiumListFragment;
import com.pelvania.cctv5winter.model.Author;
import com.pelvania.cctv5winter.model.Diary;
import com.pelvania.cctv5winter.model.Stadium;

import java.util.Calendar;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Venues, columnists and their diaries, and a diary's comments, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ColumnsTest {

	@BeforeClass
	public static void server() {
		StandIn.server();
	}

	@Before
	public void release() {
		App.RELEASE = true; // another test may have switched the debug mode, whose sample data hides errors
	}

	@Test
	public void venuesShowPictureAndNamesAndOpenTheirPage() {
		MainActivity main = Start.launch();
		// The pull is the fragment's onRefresh called directly, and the list returned is the one
		// loaded after the reload.
		ListView list = reloadAndPull(main, open(main, R.string.main_stadiums, "StadiumListFragment"),
				() -> ((StadiumListFragment) shown(main)).onRefresh(null));
		assertEquals(5, list.getAdapter().getCount() - 2); // pull header and footer around the venues
		for (int i = 1; i <= 5; i++) {
			View row = row(list, i);
			Stadium s = (Stadium) list.getAdapter().getItem(i);
			// English names must start with a capital and contain only letters and spaces; the
			// row's two name views are compared joined, against the model's names joined.
			assertTrue(s.getNamecn().length() > 0 && s.getNameen().matches("[A-Z][A-Za-z ]+"));
			assertEquals(s.getNamecn() + s.getNameen(), text(row, R.id.namecn) + text(row, R.id.nameen));
			assertPicture(s.getImage(), row, R.id.image);
		}
		Stadium s = (Stadium) list.getAdapter().getItem(2);
		// The second venue's model is read before the click, so its detail page can be matched by
		// the h1; on success the reload layout stays invisible.
		list.performItemClick(row(list, 2), 2, 2);
		String html = page(main, "StadiumDetailFragment");
		assertTrue(html, html.contains("<h1>" + s.getNamecn() + "</h1><p>"));
		assertEquals(View.INVISIBLE, shown(main).getView().findViewById(R.id.reload_layout).getVisibility());
		// recreated on rotation, the page shows the venue again
		assertTrue(page(Start.recreate(main), "StadiumDetailFragment").contains("<h1>" + s.getNamecn() + "</h1><p>"));
	}

	@Test
	public void columnistsShowLatestDiaryAndOpenDiariesAndDiaryPageToShare() {
		MainActivity main = Start.launch();
		ListView list = reloadAndPull(main, open(main, R.string.action_authors, "AuthorListFragment"),
				() -> ((AuthorListFragment) shown(main)).onRefresh(null));
		assertEquals(main.getString(R.string.action_authors), main.getTitle());
		assertEquals(3, list.getAdapter().getCount() - 2);
		for (int i = 1; i <= 3; i++) {
			View row = row(list, i);
			Author a = (Author) list.getAdapter().getItem(i);
			assertTrue(a.getName().length() > 0 && a.getDiary().getTitle().length() > 0);
			assertEquals(a.getName(), text(row, R.id.name));
			assertPicture(a.getImage(), row, R.id.image);
			assertEquals(a.getDiary().getTitle(), text(row, R.id.title));
			assertEquals("发表于: " + a.getDiary().getDateString(), text(row, R.id.desc));
			// Up to three thumbnails are checked, stopping at the first null. For example, with
			// two thumbnails image1 and image2 load, image3 is INVISIBLE and the images row is
			// VISIBLE. With none the row is GONE, and the thumbs > 0 condition skips the per-slot
			// loop.
			int thumbs = 0;
			while (thumbs < 3 && a.getDiaryThumb(thumbs) != null) {
				assertPicture(a.getDiaryThumb(thumbs), row, R.id.image1 + thumbs);
				thumbs++;
			}
			assertEquals(thumbs == 0 ? View.GONE : View.VISIBLE, row.findViewById(R.id.images).getVisibility());
			for (int k = thumbs; k < 3 && thumbs > 0; k++) {
				assertEquals(View.INVISIBLE, row.findViewById(R.id.image1 + k).getVisibility());
			}
		}
		Author a = (Author) list.getAdapter().getItem(1);
		list.performItemClick(row(list, 1), 1, 1);
		list = list(main, "DiaryListFragment");
		assertEquals(a.getName(), main.getTitle());
		// In the diary list, position 1 is the columnist header and diaries start at 2; the first
		// diary is the one the columnist row showed.
		View header = row(list, 1);
		assertEquals(a.getName(), text(header, R.id.name));
		assertPicture(a.getImageBg(), header, R.id.image_author_bg);
		Diary latest = (Diary) list.getAdapter().getItem(2);
		assertEquals(a.getDiary().getTitle(), latest.getTitle());
		String prevDay = null;
		for (int i = 2; i < list.getAdapter().getCount() - 1; i++) {
			Diary d = (Diary) list.getAdapter().getItem(i);
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(d.getDate());
			// Calendar.MONTH counts from 0, hence the +1. The day and year labels are filled only
			// on the first diary of each day and are empty on later diaries from the same day,
			// which is why prevDay carries the last day seen.
			String day = (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DATE) + "日";
			View row = row(list, i);
			assertEquals(d.getTitle(), text(row, R.id.title));
			assertEquals(day.equals(prevDay) ? "" : day, text(row, R.id.day));
			assertEquals(day.equals(prevDay) ? "" : c.get(Calendar.YEAR) + "年", text(row, R.id.month));
			prevDay = day;
		}
		list.performItemClick(row(list, 2), 2, 2);
		String html = page(main, "DiaryDetailFragment");
		assertTrue(html, html.contains(latest.getLongDateString() + "</p><p>"));
		assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_share).isVisible());
		shadowOf(main).clickMenuItem(R.id.action_share);
		// The send intent is read from the EXTRA_INTENT of the started intent, and its subject
		// must be the diary title.
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(latest.getTitle(), send.getStringExtra(Intent.EXTRA_SUBJECT));
		// recreated on rotation, the diary and, back from it, the columnist's list show again
		MainActivity again = Start.recreate(main);
		assertEquals(html, page(again, "DiaryDetailFragment"));
		// Popping the back stack returns to the diary list, whose first diary and the activity
		// title must again be the columnist's.
		again.getSupportFragmentManager().popBackStackImmediate();
		assertEquals(latest.getTitle(), ((Diary) list(again, "DiaryListFragment").getAdapter().getItem(2)).getTitle());
		assertEquals(a.getName(), again.getTitle());
	}

	@Test
	public void diaryRowButtonsPraiseAndOpenCommentsWhoseSendBoxEchoes() {
		MainActivity main = Start.launch();
		ListView list = open(main, R.string.action_authors, "AuthorListFragment");
		list.performItemClick(row(list, 1), 1, 1);
		list = list(main, "DiaryListFragment");
		// count - 2 is the last diary, just above the closing extra row.
		int last = list.getAdapter().getCount() - 2;
		Diary d = (Diary) list.getAdapter().getItem(last);
		View row = row(list, last);
		row.findViewById(R.id.btn_love).performClick();
		assertEquals(main.getString(R.string.great), ShadowToast.getTextOfLatestToast());
		row.findViewById(R.id.btn_comment).performClick();
		list = list(main, "CommentListFragment");
		// The count comes from the diary's comment string and must be positive, so that the floor
		// checks below run at least once.
		int n = Integer.parseInt(d.getCommentString());
		assertTrue(n > 0);
		assertEquals("共" + n + "条", text(shown(main).getView(), R.id.comment_num));
		assertEquals(n, list.getAdapter().getCount() - 2);
		for (int i = 1; i <= n; i++) {
			View c = row(list, i);
			// Floors count down from n: row 1 is floor n and row n is floor 1; with n = 3 the rows
			// read 3楼, 2楼, 1楼.
			assertEquals((n + 1 - i) + "楼", text(c, R.id.floor));
			assertTrue(text(c, R.id.name).length() > 0 && text(c, R.id.content).length() > 0);
			assertTrue(text(c, R.id.time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		}
		EditText box = (EditText) shown(main).getView().findViewById(R.id.editText);
		// Resetting toasts first means a null latest toast proves that the empty send showed none;
		// a non-empty send echoes its text and empties the box.
		ShadowToast.reset();
		shown(main).getView().findViewById(R.id.btn_send).performClick();
		assertNull(ShadowToast.getLatestToast());
		box.setText("好文");
		shown(main).getView().findViewById(R.id.btn_send).performClick();
		assertEquals("好文", ShadowToast.getTextOfLatestToast());
		assertEquals("", box.getText().toString());
		// a pull while a reload tap's request runs waits for it, here and in the diary list
		reloadAndPull(main, list, () -> ((CommentListFragment) shown(main)).onPullDownToRefresh(null));
		// recreated on rotation, the comments show again
		MainActivity again = Start.recreate(main);
		assertEquals(n, list(again, "CommentListFragment").getAdapter().getCount() - 2);
		assertEquals("共" + n + "条", text(shown(again).getView(), R.id.comment_num));
		again.getSupportFragmentManager().popBackStackImmediate();
		reloadAndPull(again, list(again, "DiaryListFragment"), () -> ((DiaryListFragment) shown(again)).onPullDownToRefresh(null));
	}

	@Test
	public void authorRowButtonsActOnTheLatestDiary() {
		MainActivity main = Start.launch();
		ListView list = open(main, R.string.action_authors, "AuthorListFragment");
		// The second columnist's love and comment buttons act on a.getDiary(), so the comment
		// screen's count must match that diary's comment string.
		Author a = (Author) list.getAdapter().getItem(2);
		View row = row(list, 2);
		row.findViewById(R.id.btn_love).performClick();
		assertEquals(main.getString(R.string.great), ShadowToast.getTextOfLatestToast());
		row.findViewById(R.id.btn_comment).performClick();
		list = list(main, "CommentListFragment");
		assertEquals("共" + a.getDiary().getCommentString() + "条", text(shown(main).getView(), R.id.comment_num));
		assertEquals(Integer.parseInt(a.getDiary().getCommentString()), list.getAdapter().getCount() - 2);
	}

	@Test
	public void unknownVenueOrDiaryShowsTheServerRefusalAndReload() {
		MainActivity main = Start.launch();
		Stadium s = new Stadium();
		s.setId("nope");
		// Each page gets a model holding only an id the server does not know, so both pages end on
		// the reload layout.
		MainActivity.addFragment(StadiumDetailFragment.newInstance(s));
		assertRefused(main, "访问失败"); // these parsers read no msg: the code's text
		Diary d = new Diary();
		d.setId("nope");
		MainActivity.addFragment(DiaryDetailFragment.newInstance(d));
		assertRefused(main, "访问失败");
	}

	/** Start.reloadAndPull on the shown list; returns the list loaded anew. */
	private static ListView reloadAndPull(MainActivity main, ListView list, Runnable pull) {
		// The list is looked up afresh by the shown fragment's class name, both for
		// Start.reloadAndPull's adapter check and for the result.
		String fragment = shown(main).getClass().getSimpleName();
		Start.reloadAndPull(shown(main).getView(), pull, () -> list(main, fragment).getAdapter());
		return list(main, fragment);
	}

	private static void assertRefused(MainActivity main, String msg) {
		// The refusal text must be the latest toast, and the loading view must be hidden once the
		// reload layout shows.
		StandIn.until(() -> shown(main).getView() != null
				&& shown(main).getView().findViewById(R.id.reload_layout).getVisibility() == View.VISIBLE);
		assertEquals(msg, ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, shown(main).getView().findViewById(R.id.loading).getVisibility());
	}

	/** Taps the section's side-menu entry and waits for its list. */
	private static ListView open(MainActivity main, int title, String fragment) {
		ExpandableListView menu = (ExpandableListView) main.findViewById(R.id.main_menu);
		for (int g = 0; g < menu.getExpandableListAdapter().getGroupCount(); g++) {
			// Group views are built from the adapter so each entry's name can be read; the click
			// uses the group's flat position, and a title that matches no group fails with that
			// title.
			View v = menu.getExpandableListAdapter().getGroupView(g, false, null, menu);
			if (text(v, R.id.name).equals(main.getString(title))) {
				menu.performItemClick(v, menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
				return list(main, fragment);
			}
		}
		throw new AssertionError(main.getString(title));
	}

	private static Fragment shown(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}

	/** The shown fragment's list once it is loaded. */
	private static ListView list(MainActivity main, String fragment) {
		// Four conditions must all hold: the right fragment class, its view created, loading not
		// visible, and an adapter set on the inner ListView.
		StandIn.until(() -> shown(main).getClass().getSimpleName().equals(fragment) && shown(main).getView() != null
				&& shown(main).getView().findViewById(R.id.loading).getVisibility() != View.VISIBLE
				&& ((PullToRefreshListView) shown(main).getView().findViewById(R.id.list)).getRefreshableView().getAdapter() != null);
		return ((PullToRefreshListView) shown(main).getView().findViewById(R.id.list)).getRefreshableView();
	}

	/** The HTML the shown page's WebView got. */
	private static String page(MainActivity main, String fragment) {
		StandIn.until(() -> shown(main).getClass().getSimpleName().equals(fragment) && shown(main).getView() != null
				&& shadowOf((WebView) shown(main).getView().findViewById(R.id.web_news)).getLastLoadDataWithBaseURL() != null);
		// data is the HTML passed to the WebView's last loadDataWithBaseURL call.
		return shadowOf((WebView) shown(main).getView().findViewById(R.id.web_news)).getLastLoadDataWithBaseURL().data;
	}

	/** The row as the list builds it; the memory cache is emptied so that its pictures load anew. */
	private static View row(ListView list, int position) {
		ImageLoader.getInstance().clearMemoryCache();
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The image view is visible and loading the server's picture. */
	private static void assertPicture(String url, View row, int id) {
		ImageView v = (ImageView) row.findViewById(id);
		assertTrue(url, url.startsWith("http://127.0.0.1:8310/img/"));
		assertEquals(View.VISIBLE, v.getVisibility());
		String loading = ImageLoader.getInstance().getLoadingUriForView(v);
		// The loader's URI for the view only has to start with the model's URL, so anything the
		// loader appends after the URL is accepted.
		assertTrue(loading + " " + url, loading != null && loading.startsWith(url));
	}
}
