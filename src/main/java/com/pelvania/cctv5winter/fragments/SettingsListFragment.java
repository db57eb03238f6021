/*
 * Builds the settings screen: four action rows share one click handler that sets the reminder
 * interval, clears the image disk cache, opens the about screen, or flips the global release/debug
 * flag. The reminder label and the mode label are filled in after the activity is created, because
 * both read stored or global values. The mode row starts visible only in debug builds, and it can
 * be revealed by tapping the about row repeatedly. Views found in onActivityCreated are reused
 * later by onClick, so clicks only work once that setup has run.
 */
package com.pelvania.cctv5winter.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvania.cctv5winter.AboutActivity;
import com.pelvania.cctv5winter.App;
import com.pelvania.cctv5winter.MainActivity;
import com.pelvania.cctv5winter.R;
import com.pelvania.cctv5winter.helper.AppSettings;
import com.pelvania.cctv5winter.helper.HttpHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ut.UT;

import java.util.Locale;

public class SettingsListFragment extends BaseFragment implements View.OnClickListener
{
	private static final String TAG = "SettingsList";

	protected static final String S_ARRANGED = null;

	protected HttpHelper mHttpHelper;

	/**
	 * Counts taps on the about row for as long as this fragment instance lives. It is never reset,
	 * so every tap from the fifth onward shows the mode row again.
	 */
	private int mAboutTapCount = 0;

	private TextView mtvMode;
	private TextView mtvArranged;

	public static SettingsListFragment newInstance()
	{
		SettingsListFragment fragment = new SettingsListFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		int layout = R.layout.fragment_settings;
		View view = inflater.inflate(layout, null);

		// addClickEvent looks up each id in the inflated layout. If the layout lacks one of these
		// ids, the lookup returns null and setting the listener throws.
		addClickEvent(view, R.id.action_arrangeis);
		addClickEvent(view, R.id.action_about);
		addClickEvent(view, R.id.action_clear_cache);
		addClickEvent(view, R.id.action_mode);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// ut
		UT.Ext.commitEvent(123, TAG);

		View view = getView();

		mtvMode = (TextView) view.findViewById(R.id.mode_title);
		mtvMode.setText(App.RELEASE ? R.string.value_release : R.string.value_debug);

		mtvArranged = (TextView) view.findViewById(R.id.sub_arranged);
		mtvArranged.setText(getTimeString(AppSettings.getArrangedNotify()));

		// Leaves the mode toggle visible only while App.RELEASE is false. Otherwise the row is
		// hidden until the about row is tapped enough times.
		showMode(!App.RELEASE);
	}

	@Override
	public void onDestroyView()
	{
		App.instance().cancelScheduleLoader();
		if(mHttpHelper != null)
			mHttpHelper.cancel(true);
		super.onDestroyView();
	}

	private void clearCache()
	{
		ImageLoader.getInstance().clearDiscCache();
		Toast.makeText(getActivity(), R.string.cache_cleaned, Toast.LENGTH_SHORT).show();
	}

	private CharSequence getTimeString(long arrangedNotify)
	{
		// Converts the stored milliseconds to whole minutes with truncating integer division. For
		// example, 600000 becomes 10 and 90000 becomes 1.
		int minutes = (int)(arrangedNotify / 60 / 1000);
		return String.format(Locale.CHINA, "%d 分钟", minutes);
	}

	private void addClickEvent(View view, int resId)
	{
		View v = view.findViewById(resId);
		v.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.action_arrangeis:
		{
			// This array of labels and items_t below are paired by index. Choosing index 2 shows
			// the 15-minute label and stores 5*3*60*1000 = 900000 ms.
			final CharSequence[] items =
				{"5 分钟", "10 分钟", "15 分钟", "20 分钟" };
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.settings_arrange_notification);
			final int[] items_t =
				{5 * 1 * 60 * 1000, 5 * 2 * 60 * 1000, 5 * 3 * 60 * 1000,
						5 * 4 * 60 * 1000 };
			builder.setItems(items, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int item)
				{
					// Updates the label first, then persists the interval, then asks the main
					// activity to reschedule, so the alarm is rebuilt using the value just saved.
					mtvArranged.setText(items[item]);
					AppSettings.setArranged(getActivity(), items_t[item]);
					MainActivity.instance().updateAlarm();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();

			break;
		}

		case R.id.action_clear_cache:
		{
			clearCache();
			break;
		}

		case R.id.action_about:
		{
			// tapping "about" five times reveals the mode switch
			if(++mAboutTapCount >= 5)
				showMode(true);
			// The about screen still opens on every tap, including the tap that reveals the mode
			// row.
			AboutActivity.action(getActivity(), null);
			break;
		}
		case R.id.action_mode:
		{
			// Flips a global flag that other code reads; for example, StadiumListFragment's
			// testData only runs while it is false. The flag is changed in memory only and is not
			// persisted here.
			App.RELEASE = !App.RELEASE;
			mtvMode.setText(App.RELEASE ? R.string.value_release : R.string.value_debug);
			break;
		}
		}
	}

	private void showMode(boolean show)
	{
		// INVISIBLE keeps the row's space in the layout. getView() is only non-null between
		// onCreateView and onDestroyView.
		getView().findViewById(R.id.action_mode).setVisibility(
				show ? View.VISIBLE : View.INVISIBLE);
	}
}
