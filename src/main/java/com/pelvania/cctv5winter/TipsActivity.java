/*
 * Shows a guide layout whose start button opens the main screen and finishes this activity, so
 * Back from the main screen does not come back to the guide.
 */
package com.pelvania.cctv5winter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * First-run guide shown once by FlashActivity; its button goes on to the main screen.
 */
public class TipsActivity extends Activity implements View.OnClickListener {

	public static void action(Context context) {
		Intent intent = new Intent(context, TipsActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tips);
		findViewById(R.id.tips_start).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		MainActivity.action(this);
		finish();
	}
}
