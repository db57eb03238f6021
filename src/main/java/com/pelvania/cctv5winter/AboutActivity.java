/*
 * Shows a screen with the installed package's version name placed into a formatted string
 * resource; action starts it from any context.
 */
package com.pelvania.cctv5winter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends Activity {

	public static void action(Context context, Bundle extras) {
		Intent intent = new Intent(context, AboutActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setTitle(R.string.main_about);
		// Stays empty if the package lookup fails, so the label still formats, only with a blank
		// version.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		TextView tv = (TextView) findViewById(R.id.about_version);
		tv.setText(getString(R.string.main_version, version));
	}
}
