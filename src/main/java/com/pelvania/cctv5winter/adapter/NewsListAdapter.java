/*
 * Binds News items into recycled rows and is built for extension: getLayout picks the row layout
 * and getTimeText the time text, both used by getView and ItemHolder. The fields are protected so
 * subclasses work on the same list, loader and options. Pictures load through the shared
 * ImageLoader, cached on disc only.
 */
package com.pelvania.cctv5winter.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvania.cctv5winter.R;
import com.pelvania.cctv5winter.helper.Utils;
import com.pelvania.cctv5winter.model.News;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Plain news list: picture, type icon, title and publish time; read items have a grey
 * title.
 */
public class NewsListAdapter extends BaseAdapter {
	protected LayoutInflater mInflater;
	protected ArrayList<News> mList;
	protected ImageLoader mImageLoader = ImageLoader.getInstance();
	protected DisplayImageOptions mOptions;

	public NewsListAdapter(LayoutInflater inflater, ArrayList<News> list, String cmd) {
		mInflater = inflater;
		mList = list;
		// The default news drawable covers empty URLs, pending loads and failures; resetting the
		// view keeps a recycled row from flashing another item's picture.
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
		if (convertView == null) {
			// The layout comes from getLayout, so a subclass layout must still contain the image,
			// type, title and time ids ItemHolder looks up.
			convertView = mInflater.inflate(getLayout(), null);
			holder = new ItemHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		holder.setText(mList.get(position));
		return convertView;
	}

	protected int getLayout() {
		return R.layout.list_item_news;
	}

	protected String getTimeText(News news) {
		return news.getDateString();
	}

	protected class ItemHolder {
		ImageView img;
		ImageView type;
		TextView title;
		TextView time;

		public ItemHolder(View convertView) {
			img = (ImageView) convertView.findViewById(R.id.image);
			type = (ImageView) convertView.findViewById(R.id.type);
			title = (TextView) convertView.findViewById(R.id.title);
			time = (TextView) convertView.findViewById(R.id.time);
		}

		public void setText(News news) {
			title.setText(news.getTitle());
			// A readed value of 1 gives the grey colour and any other value the dark one; both are
			// opaque ARGB colours.
			title.setTextColor(news.getReaded() == 1 ? 0xff999999 : 0xff222222);
			time.setText(getTimeText(news));
			// Utils picks the type icon from the news item.
			Utils.setNewsTypeImage(type, news);
			mImageLoader.displayImage(news.getPicurl(), img, mOptions);
		}
	}
}
