/*
 * Binds a list of Match objects to an expandable list, with one group row per match and child rows
 * drawn from that same match. Each group row shows the match's date, time, category image, names,
 * description and a finished or live badge. The children are one of three things: a single result
 * row, a single loading row, or one row per rank entry. getChildrenCount and getChildView make the
 * same choice from getResult and getRankList, so the counts and the views agree. The arrange
 * button in a group row cancels the match through App and MainActivity, then calls
 * notifyDataSetChanged so the list redraws.
 */
package com.pelvania.cctv5winter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvania.cctv5winter.App;
import com.pelvania.cctv5winter.MainActivity;
import com.pelvania.cctv5winter.R;
import com.pelvania.cctv5winter.model.Match;
import com.pelvania.cctv5winter.model.MatchRank;
import com.pelvania.cctv5winter.model.MatchResult;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class ArrangedMatchListAdapter extends BaseExpandableListAdapter {
    
    /**
     * Static, so every instance of this adapter uses the same loader.
     */
    private static ImageLoader mImageLoader = ImageLoader.getInstance();
    private ArrayList<Match> mGroups;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Static and rebuilt in each constructor, so the newest adapter's options apply to all
     * instances when ItemHolder.setData loads images.
     */
    private static DisplayImageOptions mOptions;

    public ArrangedMatchListAdapter(LayoutInflater inflater, ArrayList<Match> listData, Context context) {
        this.mGroups = listData;
        this.mContext = context;
        this.mInflater = inflater;

        // Images are cached on disc but not in memory, and both a missing URI and a failed load
        // show default_category2.
        mOptions = new DisplayImageOptions.Builder()
        .cacheInMemory(false)
        .cacheOnDisc(true)
        .imageScaleType(ImageScaleType.EXACTLY)
        .showImageForEmptyUri(R.drawable.default_category2)
        .showImageOnFail(R.drawable.default_category2)
        .build();
    }
    
    /**
     * Child rows are built straight from the group's Match in getChildView, so there is no child
     * object to return here.
     */
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * A result takes priority: when getResult is non-null, one result row is drawn even if a rank
     * list exists. With no result and no rank list, a loading placeholder is drawn. Otherwise
     * childPosition indexes the rank list, which stays in range only because getChildrenCount
     * returns that list's size.
     */
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Match group = mGroups.get(groupPosition);
        MatchResult result = group.getResult();
        ArrayList<MatchRank> rankList = group.getRankList();
        
        if (result != null) {
            // The result and loading rows are always inflated fresh; only the rank branch hands
            // convertView on for reuse.
            return getChildResult(result);
        } else {
            if (rankList == null) {
                return mInflater.inflate(R.layout.list_item_match_loading, null);
            } else {
                return getChildRank(rankList.get(childPosition), convertView);
            }
        }
    }
    
    private View getChildRank(MatchRank matchRank, View convertView) {
        return EPGDetailAdapter.RankHolder.getChildRank(mInflater, matchRank, convertView);
    }

    private View getChildResult(MatchResult result) {
        View view = mInflater.inflate(R.layout.list_item_match_child_result, null);

        TextView player1View = (TextView) view.findViewById(R.id.player1);
        player1View.setText(result.player1);

        TextView player2View = (TextView) view.findViewById(R.id.player2);
        player2View.setText(result.player2);

        TextView score1View = (TextView) view.findViewById(R.id.score1);
        score1View.setText(result.score1);

        TextView score2View = (TextView) view.findViewById(R.id.score2);
        score2View.setText(result.score2);

        return view;
    }

    public int getChildrenCount(int groupPosition) {
        // For example, with no result and 8 ranks the group has 8 children, but an empty rank list
        // gives 0 children, so no loading row appears.
        Match group = mGroups.get(groupPosition);
        ArrayList<MatchRank> list = group.getRankList();
        
        // One child when there is a result or no rank list (the result or loading row).
        return group.getResult() == null && list != null ? list.size() : 1;
    }

    public Object getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    public int getGroupCount() {
        return mGroups.size();
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * A group view is reused through the ItemHolder stored in its tag, which avoids repeated
     * findViewById calls.
     */
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ItemHolder holder;
        
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_match_arranged_group, null);
            holder = new ItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        final Match group = mGroups.get(groupPosition);
        holder.setData(group, isExpanded ? R.drawable.ic_expanded : R.drawable.ic_expand);
        // The listener is replaced on every bind because a recycled view would otherwise keep the
        // listener, and so the Match, of the group it showed before.
        holder.btnArrange.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The match is removed, then the arranged counter goes down, then a toast is
            	// shown, and finally the list re-queries its counts and views.
            	App.instance().removeArrange(group);
            	
            	MainActivity.instance().decreaseArranged();
                Toast.makeText(mContext, R.string.match_arrange_canceled, Toast.LENGTH_SHORT).show();
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    public boolean hasStableIds() {
        return false;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Inner, not static, so that setData can read mContext for the badge texts.
     */
    public class ItemHolder {
        View btnArrange;
        TextView date, time, name, desc, name_sub, expired;
        ImageView image, indicator;

        public ItemHolder(View convertView) {
        	btnArrange = convertView.findViewById(R.id.btn_arrange);
            date = (TextView) convertView.findViewById(R.id.date);
            time = (TextView) convertView.findViewById(R.id.time);
            image = (ImageView) convertView.findViewById(R.id.image);
            name = (TextView) convertView.findViewById(R.id.name);
            name_sub = (TextView) convertView.findViewById(R.id.name_sub);
            desc = (TextView) convertView.findViewById(R.id.desc);
            indicator = (ImageView) convertView.findViewById(R.id.indicator);
            expired = (TextView) convertView.findViewById(R.id.expired);
        }

        /**
         * The caller picks the indicator icon from the expanded state, but its visibility depends
         * only on getExpired.
         */
        public void setData(Match game, int expandedIndicatorResId) {
            date.setText(game.getStartDate());
            time.setText(game.getStartTime());
            mImageLoader.displayImage(game.getCateImage2(), image, mOptions);
            setTextOrHide(name, game.getCategoryName());
            setTextOrHide(name_sub, game.getNameSub());
            setTextOrHide(desc, game.getDesc());
            indicator.setImageResource(expandedIndicatorResId);
            
            int ex = game.getExpired();
            
            // -1: finished, 0: live, otherwise upcoming
            if (ex == -1) {
                expired.setVisibility(View.VISIBLE);
                expired.setText(mContext.getText(R.string.match_expired));
                indicator.setVisibility(View.VISIBLE);
            } else if (ex == 0) {
                expired.setVisibility(View.VISIBLE);
                expired.setText(mContext.getText(R.string.match_live));
                indicator.setVisibility(View.VISIBLE);
            } else {
                // Any value other than -1 or 0, such as 1, hides both the badge and the expand
                // indicator.
                expired.setVisibility(View.GONE);
                indicator.setVisibility(View.GONE);
            }
        }

        /**
         * A null or empty text hides the view. Otherwise the view is made visible again, which
         * undoes a GONE that a recycled row may still carry.
         */
        private void setTextOrHide(TextView tv, String text) {
            if (text == null || text.length() <= 0) {
                tv.setVisibility(View.GONE);
            } else {
                tv.setText(text);
                tv.setVisibility(View.VISIBLE);
            }
        }
    }
}
