/*
 * Feeds an ExpandableListView menu whose groups are int pairs of a drawable id and a string id.
 * Only a group whose string id equals R.string.action_project has children, the Category list,
 * each shown with a remote icon; every other group reports zero children. selectGroup and
 * selectChild record one highlighted group and child position, which getGroupView and getChildView
 * compare against to pick the light background, so the list must be redrawn for a new selection to
 * appear. The image loader and options are static and shared by all instances, and each
 * constructor call rebuilds the options.
 */
package com.pelvania.cctv5winter.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvania.cctv5winter.R;
import com.pelvania.cctv5winter.model.Category;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class SlideMenuAdapter extends BaseExpandableListAdapter {
	/**
	 * Each row holds the group icon's drawable id at index 0 and its title string id at index 1.
	 */
	private int[][] mGroups;
	private List<Category> mCategories;
	private LayoutInflater mInflater;
	private static ImageLoader mImageLoader = ImageLoader.getInstance();
	private static DisplayImageOptions mOptions;

	/**
	 * -1 matches no position, so until a select call every row gets the normal background.
	 */
	private int mChildPosition = -1;
	private int mGroupPosition = -1;

	public SlideMenuAdapter(LayoutInflater inflater, int[][] groups, ArrayList<Category> listCate) {
		mGroups = groups;
		mCategories = listCate;
		mInflater = inflater;
		mOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(false)
			.cacheOnDisc(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.cacheInMemory(true)
			.showImageOnFail(R.drawable.default_category)
			.build();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Object child = null;
		// Groups other than the project group have no child object and get null.
		if (mGroups[groupPosition][1] == R.string.action_project) {
			child = mCategories.get(childPosition);
		}
		return child;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		ItemHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_category, null);
			holder = new ItemHolder(convertView);

			convertView.setTag(holder);

		} else {
			holder = (ItemHolder) convertView.getTag();
		}

		// The category is looked up by child position alone, since only the project group ever has
		// children.
		Category cate = mCategories.get(childPosition);
		holder.setText(cate);

		// After selectChild(2) the third category row gets menu_item_bg_light and every other row
		// menu_item_bg.
		int resId = (mChildPosition == childPosition) ? R.drawable.menu_item_bg_light
				: R.drawable.menu_item_bg;

		// Set on each bind because a recycled view keeps whatever background it last had.
		convertView.setBackgroundResource(resId);

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int count = 0;
		if (mGroups[groupPosition][1] == R.string.action_project) {
			count = mCategories.size();
		}
		return count;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		return mGroups.length;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		ItemHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_category_group, null);
			holder = new ItemHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}

		int group[] = mGroups[groupPosition];
		// Stays 0 for groups without children, which setData treats as "hide the arrow"; the
		// project group gets the expanded or collapsed arrow.
		int resId = 0;
		if (group[1] == R.string.action_project) {
			resId = (isExpanded) ? R.drawable.ic_expanded : R.drawable.ic_expand;
		}

		// The same flag drives the icon's selected state and the row background.
		boolean selected = (mGroupPosition == groupPosition);

		holder.setData(group[0], group[1], resId, selected);

		int bgId = (selected) ? R.drawable.menu_item_bg_light : R.drawable.menu_item_bg;
		convertView.setBackgroundResource(bgId);

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public void selectChild(int childPosition) {
		mChildPosition = childPosition;
	}

	public void selectGroup(int groupPosition) {
		mGroupPosition = groupPosition;
	}

	/**
	 * Static, so it uses the static loader and options; it serves both the group and the child
	 * layout, with setText using only icon and name and setData also the arrow.
	 */
	public static class ItemHolder {
		ImageView icon;
		TextView name;
		ImageView imageArrow;

		public ItemHolder(View convertView) {
			icon = (ImageView) convertView.findViewById(R.id.image);
			name = (TextView) convertView.findViewById(R.id.name);
			imageArrow = (ImageView) convertView.findViewById(R.id.image_arrow);
		}

		public void setText(Category cate) {
			mImageLoader.displayImage(cate.getImg(), icon, mOptions);
			name.setText(cate.getName());
		}

		/**
		 * image and title are resource ids; a resId above 0 shows that arrow drawable, and
		 * INVISIBLE rather than GONE keeps the arrow's space in the row.
		 */
		public void setData(int image, int title, int resId, boolean selected) {
			icon.setImageResource(image);
			icon.setSelected(selected);
			name.setText(title);
			if (resId > 0) {
				imageArrow.setImageResource(resId);
				imageArrow.setVisibility(View.VISIBLE);
			} else {
				imageArrow.setVisibility(View.INVISIBLE);
			}
		}
	}
}
