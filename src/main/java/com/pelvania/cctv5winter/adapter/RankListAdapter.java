/*
 * Binds a list of MedalRank entries to ListView rows, each showing rank, country, the three medal
 * counts, a total and a country image. getView inflates a row only when no recycled view is passed
 * in, caches its child views in an ItemHolder stored as the view's tag, and on both paths hands
 * the current entry to ItemHolder.setText. Images go through the shared ImageLoader with options
 * built once in the constructor.
 */
package com.pelvania.cctv5winter.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvania.cctv5winter.R;
import com.pelvania.cctv5winter.model.MedalRank;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class RankListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<MedalRank> mList;
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private DisplayImageOptions mOptions;

	/**
	 * The list is stored as given, not copied, so getCount and getView always read the caller's
	 * current list.
	 */
	public RankListAdapter(LayoutInflater inflater, ArrayList<MedalRank> result) {
		this.mInflater = inflater;
		mList = result;
		// Images are cached on disk only. The default drawable covers an empty URI, loading and
		// failure, and resetting the view before loading keeps a recycled row from briefly showing
		// the previous row's image.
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
		// The row position serves as its id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.list_item_rank, null);

			holder = new ItemHolder();
			holder.rank = (TextView) convertView.findViewById(R.id.rank);
			holder.img = (ImageView) convertView
					.findViewById(R.id.image_country);
			holder.country = (TextView) convertView.findViewById(R.id.country);
			holder.gold = (TextView) convertView.findViewById(R.id.gold);
			holder.silver = (TextView) convertView.findViewById(R.id.silver);
			holder.bronze = (TextView) convertView.findViewById(R.id.bronze);
			holder.total = (TextView) convertView.findViewById(R.id.total);

			// The tag carries the holder so a recycled row skips the findViewById lookups.
			convertView.setTag(holder);

		} else {
			holder = (ItemHolder) convertView.getTag();

		}

		// Binding runs for new and recycled rows alike, so a reused view always shows the data for
		// its new position.
		holder.setText(mList.get(position));

		return convertView;
	}

	/**
	 * Inner, non-static class so setText can reach the adapter's mImageLoader and mOptions.
	 */
	public class ItemHolder {
		ImageView img;
		TextView rank;
		TextView country;
		TextView gold;
		TextView silver;
		TextView bronze;
		TextView total;

		public void setText(MedalRank medalRank) {

			// Numbers are joined with "" to make a String, because an int passed straight to
			// setText would be read as a string resource id; rank 3 becomes "3".
			rank.setText(medalRank.getRank() + "");
			country.setText(medalRank.getCountry());
			gold.setText(medalRank.getGold() + "");
			silver.setText(medalRank.getSilver() + "");
			bronze.setText(medalRank.getBronze() + "");
			total.setText(medalRank.getTotal() + "");
			mImageLoader.displayImage(medalRank.getImage(), img, mOptions);
		}

		/**
		 * Returns the rank view, not the country.
		 */
		public TextView getTitle() {
			return rank;
		}

	}

}
