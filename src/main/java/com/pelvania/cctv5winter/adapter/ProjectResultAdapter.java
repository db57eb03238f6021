/*
 * Shows matches as expandable groups whose children are a single result row, a single loading row
 * while no rank list exists, or one row per rank. getGroupView reuses rows through an ItemHolder
 * kept in the view tag and binds date, time, category image and a status label; the expand icon
 * follows isExpanded unless the match status hides it. Tapping a row's arrange button passes the
 * match to the ItemClickListener, then refreshes the arrange icon from the match's state. Rank
 * rows come from EPGDetailAdapter.RankHolder, so they share its layout and view reuse.
 */
package com.pelvania.cctv5winter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvania.cctv5winter.R;
import com.pelvania.cctv5winter.model.Match;
import com.pelvania.cctv5winter.model.MatchRank;
import com.pelvania.cctv5winter.model.MatchResult;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class ProjectResultAdapter extends BaseExpandableListAdapter {

	/**
	 * Inner rather than static so setData can read the adapter's context for the status strings.
	 */
	public class ItemHolder {
		View btnArrange;
		ImageView arrange;
		TextView date;
		TextView time;
		ImageView image;
		TextView name_sub;
		TextView desc;
		TextView tvStatus;
		ImageView indicator;

		public ItemHolder(View view) {
			btnArrange = view.findViewById(R.id.btn_arrange);
			arrange = (ImageView) view.findViewById(R.id.arrange);
			date = (TextView) view.findViewById(R.id.date);
			time = (TextView) view.findViewById(R.id.time);
			image = (ImageView) view.findViewById(R.id.image);
			name_sub = (TextView) view.findViewById(R.id.name_sub);
			desc = (TextView) view.findViewById(R.id.desc);
			tvStatus = (TextView) view.findViewById(R.id.status);
			indicator = (ImageView) view.findViewById(R.id.indicator);
		}

		public void setData(Match group, int resId) {
			arrange.setImageResource(group.isArranged() ? R.drawable.ic_arrange_light
					: R.drawable.ic_arrange);
			date.setText(group.getStartDate());
			time.setText(group.getStartTime());
			mImageLoader.displayImage(group.getCateImage2(), image, mOptions);
			name_sub.setText(group.getNameSub());
			desc.setText(group.getDesc());
			if (resId > 0) {
				indicator.setImageResource(resId);
				indicator.setVisibility(View.VISIBLE);
			} else {
				indicator.setVisibility(View.INVISIBLE);
			}
			// The status overrides the indicator set above: expired -1 shows the result label and
			// 0 the live label, both with the indicator visible; any other value hides label and
			// indicator even when resId is positive.
			int status = group.getExpired();
			if (status == -1) {
				indicator.setVisibility(View.VISIBLE);
				tvStatus.setText(mContext.getText(R.string.match_result));
				tvStatus.setVisibility(View.VISIBLE);
			} else if (status == 0) {
				tvStatus.setVisibility(View.VISIBLE);
				tvStatus.setText(mContext.getText(R.string.match_live));
				indicator.setVisibility(View.VISIBLE);
			}else{
				tvStatus.setVisibility(View.INVISIBLE);
				indicator.setVisibility(View.INVISIBLE);
			}
		}
	}

	public interface ItemClickListener {

		void onArrange(Match group);

	}

	private LayoutInflater mInflater;
	private ArrayList<Match> mGroups;
	private ItemClickListener mListener;
	private static ImageLoader mImageLoader = ImageLoader.getInstance();
	private static DisplayImageOptions mOptions;
	private Context mContext;

	public ProjectResultAdapter(final LayoutInflater inflater,
			ArrayList<Match> groups, ItemClickListener itemclickListener,
			Context context) {
		mGroups = groups;
		mListener = itemclickListener;
		mInflater = inflater;
		mContext=context;
		// Static options rebuilt by every constructor; images are scaled exactly and the category
		// placeholder covers both empty URLs and failed loads.
		mOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(false)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.showImageForEmptyUri(R.drawable.default_category2)
				.showImageOnFail(R.drawable.default_category2).build();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		Match group = mGroups.get(groupPosition);
		MatchResult result = group.getResult();
		ArrayList<MatchRank> rankList = group.getRankList();
		// A result takes precedence over the rank list; with neither, the loading row shows,
		// matching the count of 1 from getChildrenCount.
		if (result != null) {
			return getChildResult(result);
		} else if (rankList == null) {
			return mInflater.inflate(R.layout.list_item_match_loading, null);
		} else {
			// childPosition stays below rankList.size(), since that size is the child count in
			// this branch.
			return getChildRank(rankList.get(childPosition), convertView);
		}
	}

	private View getChildRank(MatchRank matchRank, View convertView) {
		return EPGDetailAdapter.RankHolder.getChildRank(mInflater, matchRank,
				convertView);
	}

	/**
	 * Same result row as EPGDetailAdapter builds: inflated anew each call, with country images
	 * loaded using the loader's default options.
	 */
	private View getChildResult(MatchResult result) {
		View view = mInflater.inflate(R.layout.list_item_match_child_result,
				null);
		TextView player1 = (TextView) view.findViewById(R.id.player1);
		player1.setText(result.player1);
		TextView player2 = (TextView) view.findViewById(R.id.player2);
		player2.setText(result.player2);
		TextView score1 = (TextView) view.findViewById(R.id.score1);
		score1.setText(result.score1);
		TextView score2 = (TextView) view.findViewById(R.id.score2);
		score2.setText(result.score2);
		ImageView country1 = (ImageView) view.findViewById(R.id.country1);
		ImageLoader loader = ImageLoader.getInstance();
		loader.displayImage(result.image1, country1);
		ImageView country2 = (ImageView) view.findViewById(R.id.country2);
		loader.displayImage(result.image2, country2);
		return view;
	}

	/**
	 * Returns 1 when there is a result or no rank list, so the single result or loading row can be
	 * shown; otherwise the rank list's full size is used.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		Match group = mGroups.get(groupPosition);
		ArrayList<MatchRank> list = group.getRankList();
		// E.g. a match with a result and 8 ranks has 1 child, the result row; with no result and 8
		// ranks it has 8.
		return group.getResult() == null && list != null ? list.size() : 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mGroups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ItemHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_match_group,
					null);
			holder = new ItemHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}

		final Match group = mGroups.get(groupPosition);
		// Passed to setData as the indicator icon; setData may still hide the indicator, depending
		// on the match status.
		int resId = isExpanded ? R.drawable.ic_expanded : R.drawable.ic_expand;
		holder.setData(group, resId);
		// A final copy of the holder lets the click listener refresh this row's icon; the listener
		// is reset on each bind so a recycled row acts on its current match.
		final ItemHolder h = holder;
		holder.btnArrange.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				arrange(group, h);
			}
		});
		return convertView;
	}

	/**
	 * The listener runs before the icon is redrawn, so the icon shows isArranged as it stands
	 * after onArrange returns.
	 */
	protected void arrange(Match group, ItemHolder holder) {
		mListener.onArrange(group);
		holder.arrange
				.setImageResource(group.isArranged() ? R.drawable.ic_arrange_light
						: R.drawable.ic_arrange);
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
