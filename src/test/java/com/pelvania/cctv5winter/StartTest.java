package com.pelvania.cctv5winter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@BeforeClass
	public static void server() {
		StandIn.server();
	}

	@Test
	public void launcherReachesMainScreenWithServerMenuAndNews() {
		MainActivity main = Start.launch();
		assertEquals(main, MainActivity.instance());
		String menu = Start.menu(main);
		// The two spaces after the newline mark a child row in menu's output, so the sport must
		// sit under a group.
		assertTrue(menu, menu.contains("\n  速度滑冰"));
		assertTrue(Start.rows(main, 3).startsWith("List:\n  "));
	}
}
