package io.vov.vitamio.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for a video library's playback controller that cannot be had here. It lays the view of
 * makeControllerView() over its anchor's parent and drives the views its subclass names
 * mediacontroller_play_pause (Checkable: checked while playing), mediacontroller_file_name and
 * mediacontroller_time_current.
 */
public class MediaController extends FrameLayout {
	private static final int DEFAULT_TIMEOUT = 3000;
	private View mAnchor;
	private VideoView mPlayer;
	private int mAnimStyle;
	private String mFileName;
	private View mPlayPause;
	private TextView mFileNameView, mTimeView;

	private Runnable mHide = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	public MediaController(Context context) {
		super(context);
		setVisibility(View.GONE);
	}

	void setVideoView(VideoView player) {
		mPlayer = player;
	}

	public void setAnchorView(View view) {
		mAnchor = view;
		removeAllViews();
		View root = makeControllerView();
		addView(root);
		mPlayPause = findControl(root, "mediacontroller_play_pause");
		mFileNameView = (TextView) findControl(root, "mediacontroller_file_name");
		mTimeView = (TextView) findControl(root, "mediacontroller_time_current");
		if (mPlayPause != null) {
			mPlayPause.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mPlayer.isPlaying()) {
						mPlayer.pause();
					} else {
						mPlayer.start();
					}
					show(DEFAULT_TIMEOUT);
				}
			});
		}
		setFileName(mFileName);
	}

	/**
	 * This stub's default is an empty FrameLayout, so no controls are found unless a subclass
	 * supplies them, whereas Vitamio's own controller inflates its built-in layout here.
	 */
	protected View makeControllerView() {
		return new FrameLayout(getContext());
	}

	private View findControl(View root, String name) {
		int id = getResources().getIdentifier(name, "id", getContext().getPackageName());
		return id == 0 ? null : root.findViewById(id);
	}

	/**
	 * The style is only stored and never used in this stub, whereas Vitamio applies it to the
	 * popup window the controller shows in.
	 */
	public void setAnimationStyle(int animationStyle) {
		mAnimStyle = animationStyle;
	}

	public void setFileName(String name) {
		mFileName = name;
		if (mFileNameView != null && name != null) {
			mFileNameView.setText(name);
		}
	}

	public boolean isShowing() {
		return getParent() != null && getVisibility() == View.VISIBLE;
	}

	public void show() {
		show(DEFAULT_TIMEOUT);
	}

	public void show(int timeout) {
		if (mAnchor == null) {
			return;
		}
		if (getParent() == null) {
			((ViewGroup) mAnchor.getParent()).addView(this, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		if (!isShowing()) {
			setVisibility(View.VISIBLE);
		}
		updateViews();
		removeCallbacks(mHide);
		if (timeout != 0) {
			postDelayed(mHide, timeout);
		}
	}

	public void hide() {
		setVisibility(View.GONE);
		removeCallbacks(mHide);
	}

	private void updateViews() {
		if (mPlayer == null) {
			return;
		}
		if (mPlayPause instanceof Checkable) {
			((Checkable) mPlayPause).setChecked(mPlayer.isPlaying());
		}
		if (mTimeView != null) {
			long s = mPlayer.getCurrentPosition() / 1000;
			mTimeView.setText(String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60));
		}
	}
}
