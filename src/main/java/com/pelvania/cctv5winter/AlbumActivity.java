/*
 * Shows an album's pictures as swipeable full-size pages. action packs a News into the intent, and
 * onCreate reads it back and starts a getalbum request for that news id. onHttpFinished parses the
 * reply into mList and only then attaches the adapter, because both the adapter and the page
 * listener read mList. A title line under the pager follows the selected page, and a request still
 * running when the screen is destroyed is cancelled.
 */
package com.pelvania.cctv5winter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvania.cctv5winter.helper.HttpHelper;
import com.pelvania.cctv5winter.helper.Parser;
import com.pelvania.cctv5winter.helper.Protocol;
import com.pelvania.cctv5winter.model.News;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Album viewer: fetches the album's pictures and pages through them with the current title below.
 */
public class AlbumActivity extends Activity implements HttpHelper.HttpListener {
	/**
	 * Extra key shared by action and onCreate for the parcelled News.
	 */
	private static final String KEY_NEWS = "news";

	private ViewPager mPager;
	private TextView mTitle;
	private View mLoading;
	private HttpHelper mHttpHelper;
	private ArrayList<News> mList = new ArrayList<News>();
	/**
	 * Pictures are cached in memory and on disc; a missing URL or a failed load shows the default
	 * album drawable.
	 */
	private DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true).cacheOnDisc(true)
		.showImageForEmptyUri(R.drawable.default_album).showImageOnFail(R.drawable.default_album)
		.build();

	public static void action(Context context, News news) {
		Intent intent = new Intent(context, AlbumActivity.class);
		// The cast selects the Parcelable overload of putExtra, matching getParcelableExtra in
		// onCreate.
		intent.putExtra(KEY_NEWS, (Parcelable) news);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);
		mPager = (ViewPager) findViewById(R.id.album_pager);
		mTitle = (TextView) findViewById(R.id.album_title);
		mLoading = findViewById(R.id.album_loading);
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showTitle(position);
			}
		});

		News news = getIntent().getParcelableExtra(KEY_NEWS);
		setTitle(news.getTitle());
		String cmd = "getalbum";
		mHttpHelper = new HttpHelper(cmd, this, null, null);
		mHttpHelper.request(Protocol.genGetApiUrl(cmd, news.getId(), null));
	}

	@Override
	protected void onDestroy() {
		if (mHttpHelper != null) {
			mHttpHelper.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public void onHttpFinished(String cmd, String result, int code) {
		// The helper has finished, so it is dropped and onDestroy has nothing to cancel.
		mHttpHelper = null;
		mLoading.setVisibility(View.GONE);
		Parser.ParsedResult value = Parser.parseAlbumList(result, code, mList);
		if (value.isSuccess()) {
			mPager.setAdapter(new AlbumAdapter());
			// The page listener covers later swipes; the first page's title is set here once the
			// pictures are in.
			showTitle(0);
		} else {
			Toast.makeText(this, value.getErrorMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	private void showTitle(int position) {
		if (position < mList.size()) {
			// Shows a 1-based counter and then the picture's title, e.g. position 2 of 5 pictures
			// titled X gives "3/5  X"; positions past the list are ignored.
			mTitle.setText((position + 1) + "/" + mList.size() + "  " + mList.get(position).getTitle());
		}
	}

	private class AlbumAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page is a fresh ImageView returned as its own key, which is why
			// isViewFromObject compares view and object by identity.
			ImageView image = new ImageView(AlbumActivity.this);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			ImageLoader.getInstance().displayImage(mList.get(position).getPicurl(), image, mOptions);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
