/*
 * Builds rows for an expandable event-detail list whose groups are a mixed list of News, Match,
 * MatchResult and Question objects. getGroupView picks a layout by the group's runtime type, and
 * for News by its type code, then fills it through the set* helpers or the holders; group rows are
 * inflated anew on each call. Match groups with a rank list get rank rows as children:
 * getChildrenCount caps them at three unless the full list is switched on, and getChildView hands
 * each rank to RankHolder, which reuses row views through their tag. The image loader and display
 * options are static so the static holders can reach them, and each constructor call rebuilds the
 * options.
 */
package com.pelvania.cctv5winter.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvania.cctv5winter.R;
import com.pelvania.cctv5winter.helper.Utils;
import com.pelvania.cctv5winter.model.Match;
import com.pelvania.cctv5winter.model.MatchRank;
import com.pelvania.cctv5winter.model.MatchResult;
import com.pelvania.cctv5winter.model.News;
import com.pelvania.cctv5winter.model.Question;
import com.pelvania.cctv5winter.view.AspectRatioImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;

public class EPGDetailAdapter extends BaseExpandableListAdapter {

	/**
	 * Binds a Match to a group row; being static, it reaches the image loader and options only
	 * through the adapter's static fields.
	 */
	public static class MatchHolder {
		AspectRatioImageView image;
		View status;
		TextView name;
		TextView desc;
		ImageView imageResult;

		public MatchHolder(View child) {
			image = (AspectRatioImageView) child.findViewById(R.id.image);
			status = child.findViewById(R.id.status);
			name = (TextView) child.findViewById(R.id.name);
			desc = (TextView) child.findViewById(R.id.desc);
			imageResult = (ImageView) child.findViewById(R.id.image_result);
		}

		public void setData(Match group) {
			mImageLoader.displayImage(group.getPicurl(), image,mOptions);
			name.setText(group.getNameSub());
			desc.setText(group.getDesc());
			// The status marker shows only when expired is exactly 0; any other value hides it.
			if(group.getExpired()==0){
				status.setVisibility(View.VISIBLE);
			}else{
				status.setVisibility(View.GONE);
			}
			// The arrow reflects whether the full rank list is shown, and a match with no rank
			// list gets a hidden arrow. getGroupView builds a new holder and view per call, so the
			// hidden state never carries over to another match.
			if(group.getRankList()!=null){
				imageResult.setImageResource(group.isShowFullRankList()?R.drawable.live_rank_expanded:R.drawable.live_rank_expand);
			}else{
				imageResult.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Holds the views of one rank row; ProjectResultAdapter also builds its rank rows through
	 * getChildRank.
	 */
	public static class RankHolder {
		private TextView rank;
		ImageView image;
		private TextView country;
		private TextView player;
		private TextView score;
		private static DisplayImageOptions mOptionsCountry = new DisplayImageOptions.Builder()
																	.cacheInMemory(false)
																	.cacheOnDisc(true)
																	.cacheInMemory(true)
																	.build();
		public RankHolder(View child) {
			rank = (TextView) child.findViewById(R.id.rank);
			image = (ImageView) child.findViewById(R.id.image_country);
			country = (TextView) child.findViewById(R.id.country);
			player = (TextView) child.findViewById(R.id.player);
			score = (TextView) child.findViewById(R.id.score);
		}

		public void setData(MatchRank matchRank) {
			mImageLoader.displayImage(matchRank.image, image,mOptionsCountry);
			// Concatenation turns the rank into a String; if rank is an int, passing it directly
			// would pick the setText overload that takes a resource id.
			rank.setText(matchRank.rank + "");
			country.setText(matchRank.country);
			player.setText(matchRank.player);
			score.setText(matchRank.score);
		}

		/**
		 * Reuses convertView only when its tag is a RankHolder; when convertView is null or its
		 * tag is null, a fresh rank row is inflated, tagged and then bound.
		 */
		public static View getChildRank(LayoutInflater inflater,
				MatchRank matchRank, View convertView) {
			RankHolder holder = null;
			if (convertView != null) {
				// A tag of another type makes the cast throw; the exception is caught and printed,
				// so holder stays null and the row is rebuilt below.
				try {
					holder = (RankHolder) convertView.getTag();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (holder == null) {
				convertView = inflater.inflate(R.layout.list_item_match_child,
						null);
				holder = new RankHolder(convertView);
				convertView.setTag(holder);
			}
			holder.setData(matchRank);
			return convertView;
		}
	}

	private LayoutInflater mInflater;
	private ArrayList<Object> mGroups;
	private static ImageLoader mImageLoader = ImageLoader.getInstance();
	/**
	 * Static so the static holder classes can use them; all adapter instances share these options,
	 * and each constructor overwrites them.
	 */
	private static DisplayImageOptions mOptions;
	private static DisplayImageOptions mOptionsNews;

	public EPGDetailAdapter(LayoutInflater inflater, ArrayList<Object> groups) {
		mGroups = groups;
		mInflater = inflater;
		mOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(false)
					.cacheOnDisc(true)
					.showImageForEmptyUri(R.drawable.default_loading_big)
					.build();
		mOptionsNews = new DisplayImageOptions.Builder()
					.cacheInMemory(false)
					.cacheOnDisc(true)
					.showImageForEmptyUri(R.drawable.default_news)
				.build();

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
		// A Match with a rank list yields one rank row per child position; without a rank list its
		// result, if present, is shown; anything else falls back to the unknown layout.
		Object item = mGroups.get(groupPosition);
		if (item instanceof Match) {
			Match m = (Match) item;
			ArrayList<MatchRank> rankList = m.getRankList();
			if (rankList != null) {
				// childPosition stays in range because getChildrenCount never returns more than
				// rankList.size() for a Match.
				return getChildRank(rankList.get(childPosition), convertView);
			}else{
				MatchResult mr=m.getResult();
				if(mr!=null){
					return getChildResult(mr);
				}
			}
		}
		return mInflater.inflate(R.layout.list_item_epg_group_unknown, null);
	}

	private View getChildRank(MatchRank matchRank, View convertView) {
		return RankHolder
				.getChildRank(mInflater, matchRank, convertView);
	}

	/**
	 * Inflates a fresh result row on every call with no view reuse, and loads both country images
	 * with the loader's default options rather than the adapter's.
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

	@Override
	public int getChildrenCount(int groupPosition) {
		Object group = mGroups.get(groupPosition);
		// A nested ArrayList group counts its own elements as children.
		if (group instanceof ArrayList) {
			@SuppressWarnings("unchecked")
			ArrayList<Object> list = (ArrayList<Object>) group;
			return list.size();
		} else if (group instanceof Match) {
			Match m = (Match) group;
			ArrayList<MatchRank> rankList = m.getRankList();
			// E.g. a match with 10 ranks shows 3 rows until isShowFullRankList is true, then 10; a
			// list of 2 shows 2 either way; no rank list means no children.
			return rankList != null ? (m.isShowFullRankList()?rankList.size():Math.min(3, rankList.size())) : 0;
		}else{
			return 0;
		}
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
		// convertView is ignored and every group row is inflated fresh, so no holder or stale
		// state carries between positions.
		View view;
		Object item = mGroups.get(groupPosition);
		if (item instanceof News) {
			News news = (News) item;
			// Content and short-text news share one layout and video news another, both filled by
			// setNews; unrecognised type codes get the unknown layout.
			switch (news.getType()) {
			case News.TYPE_CONTENT:
			case News.TYPE_SHORT_TEXT:
				view = mInflater.inflate(R.layout.list_item_epg_group_news,
						null);
				setNews(view, news);
				break;
			case News.TYPE_VIDEO:
				view = mInflater.inflate(R.layout.list_item_epg_group_videos,
						null);
				setNews(view, news);
				break;
			case News.TYPE_ALBUM:
				view = mInflater.inflate(R.layout.list_item_epg_group_album,
						null);
				setAlbum(news, view);
				break;
			case News.TYPE_AD:
				view = mInflater.inflate(R.layout.list_item_epg_group_ad,
						null);
				this.setAd(news, view);
				break;
			default:
				view = mInflater.inflate(
						R.layout.list_item_epg_group_unknown, null);
				break;
			}

		} else if (item instanceof Match) {
			Match match = (Match) item;
			view = mInflater.inflate(R.layout.list_item_epg_group_match, null);
			MatchHolder holder = new MatchHolder(view);
			holder.setData(match);

		} else if (item instanceof MatchResult) {
			// A MatchResult group reuses the child result row as its group row.
			view = getChildResult((MatchResult) item);
		} else if (item instanceof Question) {
			view = mInflater.inflate(R.layout.list_item_epg_group_question,
					null);
			Question q = (Question) item;
			setQuestion(view, q);
		} else {
			view = mInflater.inflate(R.layout.list_item_epg_group_unknown,
					null);
		}

		return view;
	}

	private void setAd(News news, View view) {
		ImageView image=(ImageView) view.findViewById(R.id.image);
		// Ad rows show only the picture, with the match options so an empty URL shows the big
		// loading placeholder.
		mImageLoader.displayImage(news.getPicurl(), image,mOptions);
		
	}

	private void setAlbum(News album, View view) {
		TextView time = (TextView) view.findViewById(R.id.time);
		// The album date is used as milliseconds for Date and formatted with Utils.MS.
		time.setText(Utils.MS.format(new Date(album.getDate())));
		String[] urls = album.getAlbumImgs();
		int i = 0;
		// id of the first of three consecutive album image views
		int firstImageId = R.id.album_image1;
		// Fills at most three image views from the URL array; a null array skips this loop and
		// leaves i at 0.
		if (urls != null)
			for (; i < 3 && i < urls.length; i++) {
				ImageView img = (ImageView) view.findViewById(firstImageId + i);
				mImageLoader.displayImage(urls[i], img, mOptionsNews);
			}
		// Hides the slots the URLs did not fill: with two URLs the loop starts at i = 2 and hides
		// only the third image; with none, all three are hidden.
		for (; i < 3; i++) {
			view.findViewById(firstImageId + i).setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	/**
	 * Built fresh by setNews for each row; setText hides the description, shows the type badge,
	 * formats the time with Utils.HM and loads the picture with the news placeholder.
	 */
	public class NewsHolder{

		ImageView img;
		TextView time;
		ImageView type;
		TextView title;
		TextView desc;
		TextView date;
		public TextView getTitle(){
			return title;
		}
		public void setText(News news) {
			title.setText(news.getTitle());
			desc.setVisibility(View.GONE);
			type.setVisibility(View.VISIBLE);
			time.setText(Utils.HM.format(new Date(news.getDate())));
			mImageLoader.displayImage(news.getPicurl(), img, mOptionsNews);
			Utils.setNewsTypeImage(type, news);
		}
	}
	private void setNews(View view, News news) {
		NewsHolder holder=new NewsHolder();
		holder.img = (ImageView) view.findViewById(R.id.image);
		holder.time = (TextView) view.findViewById(R.id.time);
		holder.type = (ImageView) view.findViewById(R.id.type);
		holder.title = (TextView) view.findViewById(R.id.title);
		holder.desc = (TextView) view.findViewById(R.id.desc);
		holder.setText(news);
	}

	private void setQuestion(View view, Question quest) {
		TextView name = (TextView) view.findViewById(R.id.name);
		name.setText(quest.getContent());
		// id of the first of four consecutive option buttons
		int firstButtonId = R.id.btn_option1;
		// Each option fills and shows the next button by id offset, and the remaining buttons up
		// to Question.MAX_OPTION are hidden; e.g. two options show buttons 1 and 2 and hide the
		// rest.
		String[] options = quest.getOptions();
		int i = 0;
		for (; i < options.length; i++) {
			Button btn = (Button) view.findViewById(firstButtonId + i);
			btn.setVisibility(View.VISIBLE);
			btn.setText(options[i]);
			// Copied into a final local so the anonymous listener can capture the loop index.
			final int index = i;
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.i("kkk", "click " + index);
				}
			});
		}
		for (; i < Question.MAX_OPTION; i++) {
			Button btn = (Button) view.findViewById(firstButtonId + i);
			btn.setVisibility(View.GONE);
		}

	}

}
