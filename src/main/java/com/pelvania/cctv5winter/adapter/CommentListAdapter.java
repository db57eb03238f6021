/*
 * Binds Comment items into list_item_comment rows, caching each row's views in an ItemHolder
 * stored as the view's tag. The list is shared by reference with its owner, which must notify the
 * adapter after changing it.
 */
package com.pelvania.cctv5winter.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvania.cctv5winter.R;
import com.pelvania.cctv5winter.helper.Utils;
import com.pelvania.cctv5winter.model.Comment;

import java.util.ArrayList;
import java.util.Date;

/**
 * Comments of a diary: commenter, floor number, time and text.
 */
public class CommentListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<Comment> mList;

	public CommentListAdapter(LayoutInflater inflater, ArrayList<Comment> list) {
		mInflater = inflater;
		mList = list;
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
		// Views are looked up once per new row; recycled rows get their holder back from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_comment, null);
			holder = new ItemHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.floor = (TextView) convertView.findViewById(R.id.floor);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		holder.setText(mList.get(position));
		return convertView;
	}

	public class ItemHolder {
		TextView name;
		TextView floor;
		TextView time;
		TextView content;

		public void setText(Comment item) {
			name.setText(item.getName());
			// The floor number is filled into a string resource template through the inflater's
			// context.
			floor.setText(mInflater.getContext().getString(R.string.comment_floor, item.getFloor()));
			// getDate is read as epoch milliseconds and formatted with Utils.YMD_HMS.
			time.setText(Utils.YMD_HMS.format(new Date(item.getDate())));
			content.setText(item.getContent());
		}
	}
}
