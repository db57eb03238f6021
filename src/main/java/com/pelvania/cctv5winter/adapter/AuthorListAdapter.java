/*
 * Shows a list of authors, with one row per author. Each row holds an avatar, the author's name,
 * the title of the author's diary, a "发表于" line with the latest date, and up to three diary
 * thumbnails. Rows reuse their views through an ItemHolder kept in the view tag. Taps on the love
 * and comment buttons both pass the author's diary to the DiaryListAdapter.DiaryListener given at
 * construction. Avatars fall back to default_author and thumbnails to default_news when the URI is
 * empty.
 */
package com.pelvania.cctv5winter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvania.cctv5winter.R;
import com.pelvania.cctv5winter.model.Author;
import com.pelvania.cctv5winter.model.Diary;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class AuthorListAdapter extends BaseAdapter {
    
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    private ArrayList<Author> mList;
    private LayoutInflater mInflater;
    private DisplayImageOptions mOptions;
    private DisplayImageOptions mAlbumOptions;
    private DiaryListAdapter.DiaryListener mListener;

    public AuthorListAdapter(Context context, ArrayList<Author> list, DiaryListAdapter.DiaryListener listener) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mList = list;
        mListener = listener;

        mOptions = new DisplayImageOptions.Builder()
        .imageScaleType(ImageScaleType.EXACTLY)
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .showImageForEmptyUri(R.drawable.default_author)
        .build();
        
        mAlbumOptions = new DisplayImageOptions.Builder()
        .cacheInMemory(true).cacheOnDisc(true)
        .imageScaleType(ImageScaleType.EXACTLY)
        .showImageForEmptyUri(R.drawable.default_news)
        .build();
    }

    public int getCount() {
        return mList.size();
    }

    public Object getItem(int position) {
        return mList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder;
        
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_author, null);
            holder = new ItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        final Author author = (Author) getItem(position);
        holder.setText(author);
        // A single listener serves both buttons, and the tapped view v is passed along, so the
        // receiver can tell the two buttons apart.
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                onDiaryClick(v, author.getDiary());
            }
        };
        // Both listeners are set again on each bind so that a recycled row forwards the current
        // author's diary, not the diary of the author it showed before.
        convertView.findViewById(R.id.btn_love).setOnClickListener(listener);
        convertView.findViewById(R.id.btn_comment).setOnClickListener(listener);

        return convertView;
    }

    /**
     * Protected, so a subclass can intercept a tap before it reaches the listener.
     */
    protected void onDiaryClick(View v, Diary diary) {
        mListener.onDiaryClick(v, diary);
    }

    public class ItemHolder {
        private static final int NUM = 3;
		ImageView image1;
        ImageView image2;
        ImageView[] images = new ImageView[NUM];
        
        ImageView image;
        private TextView name, title, desc;
        View images_layout;

        public ItemHolder(View view) {
            image = (ImageView) view.findViewById(R.id.image);
            name = (TextView) view.findViewById(R.id.name);
            title = (TextView) view.findViewById(R.id.title);
            desc = (TextView) view.findViewById(R.id.desc);
            
            images_layout = view.findViewById(R.id.images);
            for (int i = 0; i < NUM; i++) {
            	// Relies on the three thumbnail ids being consecutive integers that start at
            	// R.id.image1.
            	images[i] = (ImageView) view.findViewById(R.id.image1 + i);
            }
        }

        public void setText(final Author item) {
            mImageLoader.displayImage(item.getImage(), image, mOptions);
            
            int i;
            // Filling stops at the first null or empty URL, so any thumbnail after a gap is never
            // shown.
            for (i = 0; i < NUM; i++) {
            	String url = item.getDiaryThumb(i);
            	if (url == null || url.equals("")) {
            		break;
            	} else {
            		images[i].setVisibility(View.VISIBLE);
            		mImageLoader.displayImage(url, images[i], mAlbumOptions);
            	}
            }
            
            // For example, thumbnails [a, "", c] stop the loop at i = 1, so only images[0] is
            // shown and images[1] and images[2] become INVISIBLE. INVISIBLE keeps their space, so
            // the shown thumbnail stays in its slot. If the first URL is empty, i = 0 and the
            // whole strip is GONE.
            if (i == 0) {
            	images_layout.setVisibility(View.GONE);
            } else {
            	images_layout.setVisibility(View.VISIBLE);
            	// 隐藏其余的图片
            	for (int k = i; k < NUM; k++) {
            		images[k].setVisibility(View.INVISIBLE);
            	}
            }
            name.setText(item.getName());
            // getDiary must not return null here, or the row cannot be bound.
            title.setText(item.getDiary().getTitle());
            desc.setText("发表于: " + item.getLatestDate());
        }
    }
}
