/*
 * Binds MedalDay items into list_item_schedule rows, caching views in a holder stored as the tag.
 * Each day's date string is parsed with Utils.YMD and shown again as a Chinese month-day text and
 * a weekday name. The list is shared with its owner by reference.
 */
package com.pelvania.cctv5winter.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvania.cctv5winter.R;
import com.pelvania.cctv5winter.helper.Utils;
import com.pelvania.cctv5winter.model.MedalDay;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Games calendar: one row a day with its date, weekday and number of gold medals.
 */
public class ScheduleListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<MedalDay> mList;
	/**
	 * Month-day pattern in the Chinese locale, so 7 February shows as 2月7日; the weekday pattern
	 * gives the full day name.
	 */
	private SimpleDateFormat mDayFormat = new SimpleDateFormat("M月d日", Locale.CHINA);
	private SimpleDateFormat mWeekFormat = new SimpleDateFormat("EEEE", Locale.CHINA);

	public ScheduleListAdapter(LayoutInflater inflater, ArrayList<MedalDay> list) {
		mInflater = inflater;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_schedule, null);
			holder = new ItemHolder();
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.week = (TextView) convertView.findViewById(R.id.week);
			holder.gold = (TextView) convertView.findViewById(R.id.gold);
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		holder.setText(mList.get(position));
		return convertView;
	}

	public class ItemHolder {
		TextView date;
		TextView week;
		TextView gold;

		public void setText(MedalDay item) {
			try {
				// If the string does not parse, the row shows the raw string with a blank weekday
				// instead of failing.
				Date d = Utils.YMD.parse(item.getDate());
				date.setText(mDayFormat.format(d));
				week.setText(mWeekFormat.format(d));
			} catch (ParseException e) {
				date.setText(item.getDate());
				week.setText("");
			}
			// The gold medal count is filled into a string resource template.
			gold.setText(mInflater.getContext().getString(R.string.schedule_gold, item.getGold()));
		}
	}
}
