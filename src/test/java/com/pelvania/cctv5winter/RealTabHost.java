package com.pelvania.cctv5winter;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the real TabHost run (robolectric.properties): Robolectric's own shadow keeps the tab
 * indicators off the TabWidget, where the TV guide and a sport's page look for them.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/**
	 * No methods are listed, so the real TabSpec code runs in place of Robolectric's shadow.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
