/*
 * Lists one author's diaries below a header row. Position 0 is the author header, with name,
 * avatar and background image, and position p for p ≥ 1 shows mList entry p - 1. The header view
 * is inflated once, kept in mViewHeader and returned for every position 0. Diary rows reuse views
 * through an ItemHolder tag. Love and comment taps pass the row's Diary to a DiaryListener, the
 * same callback interface that AuthorListAdapter uses.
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

import java.util.ArrayList;

public class DiaryListAdapter extends BaseAdapter {
	
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private ArrayList<Diary> mList;
	public Context mContext;
	private Author mAuthor;
	private LayoutInflater mInflater;
	private DisplayImageOptions mOptions;
	private DiaryListener mListener;
	private View mViewHeader;
	
	public DiaryListAdapter(Context context, 
				Author author,
				ArrayList<Diary> list, 
				DiaryListener listener) {
		mContext = context;
		mAuthor = author;
	    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    mList = list;
	    mListener = listener;
	    
	    mOptions = new DisplayImageOptions.Builder()
	        .cacheInMemory(false).cacheOnDisc(true)
	        .showImageForEmptyUri(R.drawable.default_news)
	        .build();
	}

    // the first row is the author header
    public int getCount() {
        // For example, 3 diaries give a count of 4, and an empty list still gives 1, so the header
        // always shows.
        return mList.size() + 1;
    }

    public Object getItem(int position) {
        // Position 0 has no Diary. Position 2 maps to mList.get(1).
        return position == 0 ? null : mList.get(position - 1);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	// The header ignores convertView and always returns the same cached view.
    	if (position == 0) {
    		// The name and avatar are set only once, when the header is first built. The
    		// background image below is loaded again on every call.
    		if (mViewHeader == null) {
            	mViewHeader = mInflater.inflate(R.layout.list_item_diary_header, null);
            	initHeader();
    		}
    		
    		ImageView imageAuthorBg = (ImageView) mViewHeader.findViewById(R.id.image_author_bg);
    		DisplayImageOptions options = new DisplayImageOptions.Builder()
    	        .cacheInMemory(false).cacheOnDisc(true)
    	        .showImageForEmptyUri(R.drawable.default_album)
    	        .build();
    		ImageLoader.getInstance().displayImage(mAuthor.getImageBg(), imageAuthorBg, options);
    		
    		return mViewHeader;
    	} else {
	        // The cached header never gets a tag, so if the list hands it back as convertView,
	        // holder stays null and a new diary row is inflated rather than the header being
	        // reused as a row.
	        ItemHolder holder = null;
	        
	        if (convertView != null) {
	            holder = (ItemHolder) convertView.getTag();
	        }
	        
	        if (holder == null) {
	            convertView = mInflater.inflate(R.layout.list_item_diary, null);
	            holder = new ItemHolder(convertView);
	            convertView.setTag(holder);
	        }
	
	        final Diary item = (Diary) getItem(position);
	        holder.setText(item);
	        // Rebound on each call so a recycled row reports its current Diary.
	        View.OnClickListener listener = new View.OnClickListener() {
	            public void onClick(View v) {
	                onDiaryClick(v, item);
	            }
	        };
	        convertView.findViewById(R.id.btn_love).setOnClickListener(listener);
	        convertView.findViewById(R.id.btn_comment).setOnClickListener(listener);
	        
        	return convertView;
    	}
    }
    
    private void initHeader() {
    	View view = mViewHeader;
	    final ImageView imageUser = (ImageView) view.findViewById(R.id.image_user);
		final TextView textName = (TextView) view.findViewById(R.id.name);
		
		textName.setText(mAuthor.getName());
		DisplayImageOptions options = new DisplayImageOptions.Builder()
	        .cacheInMemory(false).cacheOnDisc(true)
	        .showImageForEmptyUri(R.drawable.default_author)
	        .build();
		ImageLoader.getInstance().displayImage(mAuthor.getImage(), imageUser, options);
    }
    
    protected void onDiaryClick(View v, Diary diary) {
    	mListener.onDiaryClick(v, diary);
	}
    
    private class ItemHolder {
        ImageView img;
        TextView title, day, month;

        public ItemHolder(View convertView) {
            img = (ImageView) convertView.findViewById(R.id.image);
            title = (TextView) convertView.findViewById(R.id.title);
            day = (TextView) convertView.findViewById(R.id.day);
            month = (TextView) convertView.findViewById(R.id.month);
        }

        /**
         * Only the diary's first image is shown, and only a null URL hides the image view.
         */
        public void setText(Diary diary) {
            title.setText(diary.getTitle());
            day.setText(diary.getDay());
            month.setText(diary.getMonth());
            
            String url = diary.getImage(0);
            if (url != null) {
                img.setVisibility(View.VISIBLE);
                mImageLoader.displayImage(url, img, mOptions);
            } else {
                img.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Callback that receives the tapped view and the diary behind it. It is implemented by the
     * host screen and shared with AuthorListAdapter.
     */
    public interface DiaryListener {
    	void onDiaryClick(View v, Diary diary);
    }
}
