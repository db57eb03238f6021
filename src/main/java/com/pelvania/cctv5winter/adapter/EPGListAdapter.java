/*
 * Lists matches as schedule rows that show start time, channel badges, a timeline styled by
 * whether the match is over, live or upcoming, and guess and gold markers. getView reuses rows
 * through a MatchHolder kept in the view tag and rebinds every field on each call, so a recycled
 * row keeps nothing from its previous match. Taps on a row's header go to the OnEPGClickListener
 * given at construction, with the match at that position.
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
import java.util.Calendar;

public class EPGListAdapter extends BaseAdapter {

	public static class MatchHolder {
		View header;
		ImageView timeline0;
		ImageView timeline1;
		ImageView timeline2;
		TextView time;
		TextView name;
		TextView desc;
		ImageView ic_type;
		TextView tv_type;
		ImageView channel1;
		ImageView channel2;
		ImageView channel3;
		ImageView image;
		View content_types;
		View hasGold;
		ImageView guesstype;
		public MatchHolder(View contentView) {
			header=contentView.findViewById(R.id.epg_header);
			timeline0=(ImageView) contentView.findViewById(R.id.epg_timeline0);
			timeline1=(ImageView) contentView.findViewById(R.id.epg_timeline1);
			timeline2=(ImageView) contentView.findViewById(R.id.epg_timeline2);
			time = (TextView) contentView.findViewById(R.id.time);
			name = (TextView) contentView.findViewById(R.id.name);
			desc = (TextView) contentView.findViewById(R.id.desc);
			ic_type = (ImageView) contentView.findViewById(R.id.ic_type);
			tv_type = (TextView) contentView.findViewById(R.id.tv_type);
			
			channel1 = (ImageView) contentView.findViewById(R.id.ic_channel1);
			channel2 = (ImageView) contentView.findViewById(R.id.ic_channel2);
			channel3 = (ImageView) contentView.findViewById(R.id.ic_channel3);
			image = (ImageView) contentView.findViewById(R.id.image_match);
			content_types=contentView.findViewById(R.id.epg_content_types);
			hasGold=contentView.findViewById(R.id.has_gold);
			guesstype=(ImageView) contentView.findViewById(R.id.guess_type);
		}

		/**
		 * Each visibility is set on every path, so a recycled row shows only the current match's
		 * state.
		 */
		public void setText(Match group) {
			time.setText(group.getStartTime());
			name.setText(group.getDesc());
			desc.setText(group.getSeepoint());
			// All channel badges start hidden, then the channel string is split on '/' and each
			// exact name shows its badge; e.g. "CCTV5/CCTV5+" shows the second and third, and
			// other names are ignored.
			channel1.setVisibility(View.GONE);
			channel2.setVisibility(View.GONE);
			channel3.setVisibility(View.GONE);
			String channelstr=group.getChannel();
			String[] channels=channelstr.split("/");
			for(int i=0;i<channels.length;i++){
				if(channels[i].equals("CCTV1")){
					channel1.setVisibility(View.VISIBLE);
				}else if(channels[i].equals("CCTV5")){
					channel2.setVisibility(View.VISIBLE);
				}else if(channels[i].equals("CCTV5+")){
					channel3.setVisibility(View.VISIBLE);
				}
			}
			// The content-type strip appears only when showlivepage is exactly 1.
			content_types.setVisibility(group.getShowlivepage()==1?View.VISIBLE:View.INVISIBLE);
			// The state comes from comparing now with the end and start dates: with start 1000 and
			// end 2000, now 2500 is past, 1500 is live and 500 is upcoming. Past rows get no
			// label, so their type icon and text are hidden below.
			long now=Calendar.getInstance().getTimeInMillis();
			int resbg2;
			int resball;
			int resvideo=0;
			int textvideo=0;
			int restime=0;
			if(now>group.getEnddate()){
				resball=R.drawable.epg_timeline_ball_past;
				resbg2=R.drawable.epg_timeline_bg_past;
				restime=R.drawable.epg_time_past;
			}else if(now>group.getStartdate()){
				resball=R.drawable.epg_timeline_ball_now;
				resbg2=R.drawable.epg_timeline_bg_future;
				restime=R.drawable.epg_time_now;
				textvideo=R.string.epg_live_now;
			}else{
				resball=R.drawable.epg_timeline_ball_future;
				resbg2=R.drawable.epg_timeline_bg_future;
				restime=R.drawable.epg_time_future;
				textvideo=R.string.epg_live_future;
			}
			timeline0.setBackgroundResource(resbg2);
			timeline1.setBackgroundResource(resball);
			timeline2.setBackgroundResource(resbg2);
			time.setBackgroundResource(restime);
			// Padding is set after the background because a background drawable with its own
			// padding can replace the view's padding.
			time.setPadding(20, 0, 17, 0);

			if (textvideo>0) {
				ic_type.setImageResource(resvideo);
				tv_type.setText(textvideo);
				ic_type.setVisibility(View.VISIBLE);
				tv_type.setVisibility(View.VISIBLE);
			} else {
				ic_type.setVisibility( View.INVISIBLE);
				tv_type.setVisibility(View.INVISIBLE);
			}
			hasGold.setVisibility(group.hasGold() ? View.VISIBLE : View.INVISIBLE);
			mImageLoader.displayImage(group.getPicurl(), image,mOptions);
			int guesstypei=group.getGuessType();
			// Only types 1 through 3 have an image; any other value hides the view.
			if(guesstypei>0&&guesstypei<4){
				guesstype.setVisibility(View.VISIBLE);
				switch(guesstypei){
				case 1:
					guesstype.setImageResource(R.drawable.epg_has_guess1);
					break;
				case 2:
					guesstype.setImageResource(R.drawable.epg_has_guess2);
					break;
				case 3:
					guesstype.setImageResource(R.drawable.epg_has_guess3);
					break;
				}
			}else{
				guesstype.setVisibility( View.INVISIBLE);
			}
		}
	}

	public interface OnEPGClickListener {
		public void onEPGClick(Match group);
	}

	private LayoutInflater mInflater;
	private ArrayList<Match> mList;
	private OnEPGClickListener mListener;
	private static ImageLoader mImageLoader = ImageLoader.getInstance();
	/**
	 * Static so the static MatchHolder can load images; shared by all instances and rebuilt by
	 * each constructor.
	 */
	private static DisplayImageOptions mOptions;

	public EPGListAdapter(LayoutInflater inflater,
			ArrayList<Match> list, OnEPGClickListener listener) {
		super();
		this.mInflater = inflater;
		this.mList = list;
		this.mListener = listener;
		mOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(false)
				.cacheOnDisc(true)
				.showImageForEmptyUri(R.drawable.default_loading_big)
				.build();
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
		MatchHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_epg, null);
			holder = new MatchHolder(convertView);
			convertView.setTag(holder);
		} else
			holder = (MatchHolder) convertView.getTag();

		final Match p = mList.get(position);
		holder.setText(p);
		// The listener is replaced on every bind so a recycled header reports the match now at
		// this position; with a null listener the tap does nothing.
		holder.header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.onEPGClick(p);
			}
		});

		return convertView;
	}
}
