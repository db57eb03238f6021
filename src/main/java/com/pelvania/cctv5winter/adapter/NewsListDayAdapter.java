package com.pelvania.cctv5winter.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvania.cctv5winter.R;
import com.pelvania.cctv5winter.helper.Utils;
import com.pelvania.cctv5winter.model.News;

import java.util.ArrayList;
import java.util.Date;

/**
 * News list by day: an item marked by News.showDay carries a header with its day and year;
 * rows show the time of day only.
 */
public class NewsListDayAdapter extends NewsListAdapter {

	public NewsListDayAdapter(LayoutInflater inflater, ArrayList<News> list, String cmd) {
		super(inflater, list, cmd);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base class fills the row; the day header is handled on top of it.
		View view = super.getView(position, convertView, parent);
		News news = mList.get(position);
		String day = news.getDay();
		// An empty day hides the header. getDay must not return null.
		view.findViewById(R.id.day_header).setVisibility(day.length() > 0 ? View.VISIBLE : View.GONE);
		((TextView) view.findViewById(R.id.day)).setText(day);
		((TextView) view.findViewById(R.id.month)).setText(news.getMonth());
		return view;
	}

	@Override
	protected int getLayout() {
		return R.layout.list_item_news_day;
	}

	@Override
	protected String getTimeText(News news) {
		// Rows show only hour and minute, because the header carries the day.
		return Utils.HM.format(new Date(news.getDate()));
	}
}
