/*
 * Binds a list of Stadium entries to ListView rows showing two name fields and an image. As in the
 * other list adapters, getView inflates only when no recycled view is passed in, keeps the child
 * views in an ItemHolder set as the view's tag, and rebinds every row through ItemHolder.setText.
 * Images load through the shared ImageLoader with options built once in the constructor.
 */
package com.pelvania.cctv5winter.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvania.cctv5winter.R;
import com.pelvania.cctv5winter.model.Stadium;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class StadiumListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<Stadium> mList;
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private DisplayImageOptions mOptions;

	public StadiumListAdapter(LayoutInflater inflater, ArrayList<Stadium> listData) {
		this.mInflater = inflater;
		mList = listData;
		// Disk caching only; default_stadium stands in for an empty URI, while loading and on
		// failure, and the view is cleared before each load so a recycled row drops its old
		// picture.
		mOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(false)
		.cacheOnDisc(true)
		.showImageForEmptyUri(R.drawable.default_stadium)
		.showImageOnLoading(R.drawable.default_stadium)
		.showImageOnFail(R.drawable.default_stadium)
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

			convertView = mInflater.inflate(R.layout.list_item_stadium, null);

			// Views are looked up once per inflated row; recycled rows reuse this holder through
			// the tag.
			holder = new ItemHolder();
			holder.img = (ImageView) convertView.findViewById(R.id.image);
			holder.namecn = (TextView) convertView.findViewById(R.id.namecn);
			holder.nameen = (TextView) convertView.findViewById(R.id.nameen);

			convertView.setTag(holder);

		} else {
			holder = (ItemHolder) convertView.getTag();

		}

		// Read from the list at bind time, so a changed list shows once the adapter is notified.
		Stadium item = mList.get(position);

		holder.setText(item);

		return convertView;
	}

	/**
	 * Inner, non-static class so setText can use the adapter's image loader and options.
	 */
	public class ItemHolder {
		ImageView img;
		TextView namecn;
		TextView nameen;

		public void setText(Stadium item) {

			namecn.setText(item.getNamecn());
			nameen.setText(item.getNameen());
			mImageLoader.displayImage(item.getImage(), img, mOptions);
		}

		/**
		 * Returns the namecn view.
		 */
		public TextView getTitle() {
			return namecn;
		}

	}

}
