/*
 * Replaces Vitamio's MediaController view with the player_media_controller layout and keeps a
 * reference to it. The hide methods act on that inflated view, so makeControllerView must run
 * before any of them is called.
 */
package com.pelvania.cctv5winter.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.pelvania.cctv5winter.R;

import io.vov.vitamio.widget.MediaController;

/**
 * Player controller built from the app's own layout, with exit, previous/next and volume controls.
 */
public class NewMediaController extends MediaController {
	private View mView;

	public NewMediaController(Context context) {
		super(context);
	}

	@Override
	protected View makeControllerView() {
		// attachToRoot is false because the MediaController attaches the returned view itself.
		mView = LayoutInflater.from(getContext()).inflate(R.layout.player_media_controller, this, false);
		return mView;
	}

	public View getControllerView() {
		return mView;
	}

	/**
	 * mView is null until makeControllerView has run, and each id must exist in the layout, or the
	 * call throws.
	 */
	public void hideProgressBar() {
		mView.findViewById(R.id.mediacontroller_seekbar).setVisibility(View.GONE);
	}

	public void hideNextBtn() {
		mView.findViewById(R.id.btn_play_next).setVisibility(View.GONE);
	}

	public void hidePreBtn() {
		mView.findViewById(R.id.btn_play_pre).setVisibility(View.GONE);
	}
}
