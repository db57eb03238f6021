package io.vov.vitamio.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import io.vov.vitamio.MediaPlayer;

/**
 * Stand-in for a video library's view that cannot be had here: no decoder or renderer runs, so a
 * path is reported prepared at once and the position is a clock that runs while playing.
 */
public class VideoView extends View {
	private String mPath;
	private long mPosition;
	private long mStartedAt;
	private boolean mPlaying;
	private MediaPlayer mMediaPlayer;
	private MediaController mController;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;

	private Runnable mPrepared = new Runnable() {
		@Override
		public void run() {
			if (mOnPreparedListener != null) {
				mOnPreparedListener.onPrepared(mMediaPlayer);
			}
			if (mController != null) {
				mController.show();
			}
		}
	};

	public VideoView(Context context) {
		super(context);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setVideoPath(String path) {
		removeCallbacks(mPrepared);
		mPath = path;
		mPosition = 0;
		mPlaying = false;
		mMediaPlayer = new MediaPlayer();
		post(mPrepared);
	}

	public void setMediaController(MediaController controller) {
		if (mController != null) {
			mController.hide();
		}
		mController = controller;
		controller.setVideoView(this);
		controller.setAnchorView(this);
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	/**
	 * The listener is dropped in this stub, so completion is never reported, unlike Vitamio's
	 * VideoView, which calls it when playback ends.
	 */
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
	}

	/**
	 * Also dropped here, so no buffering or other info events ever arrive, unlike Vitamio, which
	 * passes them on.
	 */
	public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
	}

	public void start() {
		if (mPath != null && !mPlaying) {
			mStartedAt = SystemClock.uptimeMillis();
			mPlaying = true;
		}
	}

	public void pause() {
		if (mPlaying) {
			mPosition = getCurrentPosition();
			mPlaying = false;
		}
	}

	public boolean isPlaying() {
		return mPlaying;
	}

	public void seekTo(long msec) {
		mPosition = msec;
		mStartedAt = SystemClock.uptimeMillis();
	}

	public long getCurrentPosition() {
		return mPlaying ? mPosition + SystemClock.uptimeMillis() - mStartedAt : mPosition;
	}

	public void stopPlayback() {
		removeCallbacks(mPrepared);
		mPath = null;
		mPosition = 0;
		mPlaying = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && mController != null) {
			if (mController.isShowing()) {
				mController.hide();
			} else {
				mController.show();
			}
		}
		return true;
	}
}
