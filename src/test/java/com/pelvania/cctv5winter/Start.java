package com.pelvania.cctv5winter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelvania.cctv5winter.fragments.SettingsListFragment;
import com.pelvania.cctv5winter.model.News;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app's start on the JVM: the stand-in server unless one is running, then the manifest's
 * launcher, FlashActivity, with the real App, followed as Android would into MainActivity; prints
 * what the main screen shows. Run with `mvn -q -B test-compile exec:java`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		StandIn.server();
		Result result = new JUnitCore().run(Start.class);
		for (Failure f : result.getFailures()) {
			System.err.println(f.getTrace());
		}
		StandIn.stopServer();
		// The exit status is 1 when any test failed, so a calling script can tell.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		MainActivity main = launch();
		System.out.println("Main screen: " + main.getTitle());
		System.out.println(menu(main));
		System.out.println(rows(main, 5));
	}

	/** Starts FlashActivity and follows the activities it starts, tapping on through the first-run tips. */
	public static MainActivity launch() {
		Activity current = Robolectric.buildActivity(FlashActivity.class).setup().get();
		System.out.println("Started " + current.getClass().getSimpleName());
		while (true) {
			// Advances the paused main looper's clock by 3 s, so messages posted with a delay up
			// to then run before the next started activity is looked for.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			Intent next = shadowOf(current).getNextStartedActivity();
			if (next == null) {
				// Every step must start another activity; without this check a screen that stops
				// starting them would leave the loop spinning forever.
				throw new AssertionError(current.getClass().getSimpleName() + " started nothing");
			}
			if (next.getComponent().getClassName().equals(MainActivity.class.getName())) {
				MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
				// Waits until the menu has at least one indented entry (a sport under a group) and
				// the list shows a News row, so the screen holds server data on return.
				StandIn.until(() -> menu(main).contains("  ") && !rows(main, 1).isEmpty());
				return main;
			}
			// Any started activity other than MainActivity is built as TipsActivity, whatever its
			// intent names.
			current = Robolectric.buildActivity(TipsActivity.class, next).setup().get();
			System.out.println("First run: " + current.getClass().getSimpleName());
			current.findViewById(R.id.tips_start).performClick();
		}
	}

	/** Recreates the main screen with its fragments, as Android does on rotation; returns the new one. */
	public static MainActivity recreate(MainActivity main) {
		main.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// recreate() builds a new activity, so the passed-in reference is stale; the new one comes
		// from instance().
		return MainActivity.instance();
	}

	/** Holds the requests the app starts from now on, unsent, in the list returned. */
	public static List<Runnable> holdRequests() {
		List<Runnable> held = new ArrayList<Runnable>();
		// Tasks handed to AsyncTask are queued in the list instead of run until send() is called.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	/** Sends the held requests, cancelled ones aside, and lets later ones go out at once. */
	public static void send(List<Runnable> held) {
		// Cleared before sending, so tasks started from now on run rather than joining a list that
		// will not be sent again.
		ShadowPausedAsyncTask.overrideExecutor(null);
		for (Runnable r : held) {
			AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
		}
	}

	/** A pull while a reload tap's request runs waits for it: one request, then the list loaded anew. */
	public static void reloadAndPull(View screen, Runnable pull, Supplier<ListAdapter> adapter) {
		ListAdapter before = adapter.get();
		List<Runnable> held = holdRequests();
		screen.findViewById(R.id.reload_layout).performClick();
		pull.run();
		// Exactly one held request proves the pull did not start a second one alongside the
		// reload.
		assertEquals(1, held.size());
		send(held);
		// Compares by identity: passes only once a new adapter object is set.
		StandIn.until(() -> adapter.get() != before);
	}

	/** Covers the shown screen with another while its held requests wait, then comes back to it. */
	public static void leaveAndReturn(MainActivity main, List<Runnable> held) {
		MainActivity.addFragment(SettingsListFragment.newInstance());
		// Idling commits the fragment transaction, so the main screen is covered before the held
		// results arrive.
		shadowOf(Looper.getMainLooper()).idle();
		send(held);
		main.getSupportFragmentManager().popBackStackImmediate();
	}

	/** The side menu's entries, each sport indented under its group. */
	public static String menu(MainActivity main) {
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.main_menu);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		StringBuilder sb = new StringBuilder("Menu:");
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			sb.append("\n").append(text(adapter.getGroupView(g, false, null, list)));
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				sb.append("\n  ").append(text(adapter.getChildView(g, c, false, null, list)));
			}
		}
		return sb.toString();
	}

	/** The first rows of the shown list, as news titles. */
	public static String rows(MainActivity main, int max) {
		PullToRefreshListView list = (PullToRefreshListView) main.findViewById(R.id.list);
		StringBuilder sb = new StringBuilder();
		ListAdapter adapter = list == null ? null : list.getRefreshableView().getAdapter();
		// Items that are not News are skipped and don't count toward max; a missing list or
		// adapter gives "".
		for (int i = 0; adapter != null && i < adapter.getCount() && max > 0; i++) {
			Object item = adapter.getItem(i);
			if (item instanceof News) {
				// "List:" is written only before the first row, so no News rows gives an empty
				// string.
				sb.append(sb.length() == 0 ? "List:" : "").append("\n  ").append(((News) item).getTitle());
				max--;
			}
		}
		return sb.toString();
	}

	private static String text(android.view.View v) {
		// Each group and child view must hold a TextView with id name, or this throws.
		return ((TextView) v.findViewById(R.id.name)).getText().toString();
	}
}
