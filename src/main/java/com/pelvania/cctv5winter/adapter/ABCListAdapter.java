/*
 * Binds Match items into list_item_abc rows, reusing rows through an ItemHolder kept in each
 * view's tag. The list is held by reference, so whoever owns it changes it and then calls
 * notifyDataSetChanged. Pictures load through the shared ImageLoader with disc caching only.
 */
package com.pelvania.cctv5winter.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvania.cctv5winter.R;
import com.pelvania.cctv5winter.model.Match;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Matches of one day: picture, start time, event and what to watch for.
 */
public class ABCListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<Match> mList;
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private DisplayImageOptions mOptions;

	public ABCListAdapter(LayoutInflater inflater, ArrayList<Match> list) {
		mInflater = inflater;
		mList = list;
		// The default news drawable covers empty URLs, pending loads and failures, and resetting
		// the view first keeps a recycled row from showing the previous match's picture.
		mOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(false)
		.cacheOnDisc(true)
		.showImageForEmptyUri(R.drawable.default_news)
		.showImageOnLoading(R.drawable.default_news)
		.showImageOnFail(R.drawable.default_news)
		.resetViewBeforeLoading(true).build();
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
		// A new row looks its views up once and stores them in the holder; recycled rows get that
		// holder back from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_abc, null);
			holder = new ItemHolder();
			holder.img = (ImageView) convertView.findViewById(R.id.image);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.desc = (TextView) convertView.findViewById(R.id.desc);
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		holder.setText(mList.get(position));
		return convertView;
	}

	public class ItemHolder {
		ImageView img;
		TextView time;
		TextView name;
		TextView desc;

		public void setText(Match item) {
			// The name field shows the match description and the desc field its watch point.
			time.setText(item.getStartTime());
			name.setText(item.getDesc());
			desc.setText(item.getSeepoint());
			mImageLoader.displayImage(item.getPicurl(), img, mOptions);
		}
	}
}
