/*
 * Splash activity that sends the user either to the tips screen or to the main screen. On the
 * first run it clears the first_run preference, opens TipsActivity and finishes. On later runs it
 * shows the splash image whose URL was cached in preferences and asks the server for the current
 * URL with the getsplash command. After 3 seconds it opens MainActivity. A successful HTTP reply
 * with a different URL is saved and shown at once.
 */
package com.pelvania.cctv5winter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.pelvania.cctv5winter.helper.HttpHelper;
import com.pelvania.cctv5winter.helper.Parser;
import com.pelvania.cctv5winter.helper.Protocol;
import com.pelvania.cctv5winter.helper.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ut.UT;

import org.fenvedor.library.debug.DEBUG;

public class FlashActivity extends Activity implements HttpHelper.HttpListener {

	public static void action(Context context) {
		Intent intent = new Intent(context, FlashActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flash);
		
		App.initUT(getApplicationContext());

		if (isFirstRun()) {
			// The flag is cleared before leaving, so every later launch takes the splash path.
			setFirstRun(false);
			TipsActivity.action(FlashActivity.this);
			finish();
		} else {
			mImageSplash = (ImageView) findViewById(R.id.image);
			String url = Utils.getPrefString(this, "splash_url");
			// Remembers the cached URL so onHttpFinished reloads only when the server sends a
			// different one.
			mUrl = url;
			if (url != null && !url.equals("")) {
				display(url);
			}
			getSplash();
			// The handler is static; onDestroy drops this Runnable if the user leaves first.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					MainActivity.action(FlashActivity.this);
					finish();

				}
			}, 3000);
		}
	}

	private boolean isFirstRun() {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("first_run", true);
	}

	private void setFirstRun(boolean b) {
		// commit() writes synchronously, so the flag is stored before the activity finishes.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("first_run", b).commit();
	}

	@Override
	protected void onPause() {
		UT.Page.leave(this, "FlashActivity");
		super.onPause();
	}

	@Override
	protected void onResume() {
		UT.Page.enter(this, "FlashActivity");
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private static final String TAG = "FlashActivity";

	protected HttpHelper mHttpHelper;

	/**
	 * Used only to post the delayed Runnable; handleMessage adds no behaviour of its own.
	 */
	private static Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
		}

	};

	private ImageView mImageSplash;

	private void getSplash() {
		String cmd = "getsplash";
		mHttpHelper = new HttpHelper(cmd, this, null, null);
		String url = Protocol.genGetApiUrl(cmd, null, null);
		mHttpHelper.request(url);
	}

	@Override
	public void onHttpFinished(String cmd, String result, int code) {
		Parser.ParsedResult value = Parser.parseSplashImage(result, code);

		if (value.isSuccess()) {
			try {
				// Inside the try, so a non-String result is ignored and the cached splash stays on
				// screen.
				String url = (String) value.obj;

				if (url != null && !url.equals(mUrl)) {
					Utils.savePref(this, "splash_url", url);
					display(url);
				}
			} catch (Exception e) {
			}
		}
	}

	private String mUrl;

	private void display(String url) {
		DEBUG.i(TAG, "splash " + url);
		// Cached on disc only; the bundled splash drawable is shown for an empty URL or a failed
		// load.
		DisplayImageOptions options = new DisplayImageOptions.Builder()

		.cacheInMemory(false).cacheOnDisc(true)

		.showImageForEmptyUri(R.drawable.splash).showImageOnFail(R.drawable.splash)

		.build();
		ImageLoader.getInstance().displayImage(url, mImageSplash, options);
	}

}
