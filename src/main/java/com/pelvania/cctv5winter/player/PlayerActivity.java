/*
 * Plays one video or audio stream full screen in a Vitamio VideoView with a custom media
 * controller, and drives the music stream volume from its own slider and the hardware volume keys.
 * Playback starts either from a VideoInfo passed in directly or from a News item. For a News item
 * an HTTP request runs first, and onHttpFinished builds the VideoInfo before calling startPlay.
 * startPlay sets the path and controller, and only the prepared listener later looks up the
 * controller's buttons and slider, so those fields stay null until then. Exits after errors,
 * completion or the exit button are posted to a weakly held Handler.
 */
package com.pelvania.cctv5winter.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.pelvania.cctv5winter.App;
import com.pelvania.cctv5winter.R;
import com.pelvania.cctv5winter.helper.HttpHelper;
import com.pelvania.cctv5winter.helper.Parser;
import com.pelvania.cctv5winter.helper.Protocol;
import com.pelvania.cctv5winter.model.News;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.VideoView;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

/**
 * Receives the metadata request's result through HttpHelper.HttpListener; most other work happens
 * in Vitamio and view callbacks.
 */
public class PlayerActivity extends Activity implements HttpHelper.HttpListener {
    private static final String TAG = PlayerActivity.class.getSimpleName();
    private static final String KEY_NEWS = "news";
    private static final String KEY_VIDEO_INFO = "videoinfo";
    /**
     * Handler message codes: MSG_EXIT finishes, MSG_USER_EXIT runs the double-back check,
     * MSG_REPEAT reloads the current URL.
     */
    private static final int MSG_EXIT = 0x08;
    private static final int MSG_USER_EXIT = 0x09;
    private static final int MSG_REPEAT = 10;
    /**
     * Player position captured in onPause and given back to seekTo in onResume; it is also kept in
     * the saved-state bundle.
     */
    private long mMediacurrentTime = 0;
    private HttpHelper mHttpHelper;
    private VideoView mVideoView;
    private News mNews;
    private VideoInfo mVideoInfo;
    private int position;
    private FrameLayout loading_view;
    private NewMediaController mController;
    private Button mExitButton;
    private Button mNextButton;
    private Button mPrevButton;
    private AudioManager mAudioManager = null;
    private SeekBar mSeekBarvolume;
    private AnimationController animationController = new AnimationController();
    protected LinearLayout timedisplay;
    protected ImageButton mPlayerVolume;

    /**
     * Sends the News as a Parcelable under KEY_NEWS; the fade transition is applied only when the
     * context is a FragmentActivity, since a plain Context has no overridePendingTransition.
     */
    public static void action(Context activity, News news) {
        Intent intent = new Intent(activity, PlayerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_NEWS, news);
        intent.putExtras(bundle);
        activity.startActivity(intent);
        if (activity instanceof FragmentActivity) {
            ((FragmentActivity) activity).overridePendingTransition(R.anim.fade, R.anim.hold);
        }
    }

    /**
     * Sends the VideoInfo as a Serializable under KEY_VIDEO_INFO, so initData plays it without a
     * network request.
     */
    public static void action(Activity activity, VideoInfo videoInfo) {
        Intent intent = new Intent(activity, PlayerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_VIDEO_INFO, videoInfo);
        intent.putExtras(bundle);

        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade, R.anim.hold);
    }

    protected void onPause() {
        if (mVideoView != null) {
            // Position is read before pause so that onResume can return to the same point.
            mMediacurrentTime = mVideoView.getCurrentPosition();
            mVideoView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (mVideoView != null) {
            mVideoView.start();
        }
        // The seek is skipped when flags is 1, the same case in which the prepared listener hides
        // the progress bar and time display.
        if (mVideoInfo != null && mVideoInfo.getFlags() != 1) {
            mVideoView.seekTo(mMediacurrentTime);
        }
        super.onResume();
    }

    /**
     * Reads back the three keys written by onSaveInstanceState; the key strings must match on both
     * sides.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        mMediacurrentTime = savedInstanceState.getLong("mMediacurrentTime");
        mVideoInfo = (VideoInfo) savedInstanceState.getSerializable("VideoInfo");
        position = savedInstanceState.getInt("VideoPlayListPos", 0);
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong("mMediacurrentTime", mMediacurrentTime);
        outState.putSerializable("VideoInfo", mVideoInfo);
        outState.putInt("VideoPlayListPos", position);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When checkVitamioLibs returns false, onCreate stops before any view is set, so
        // mVideoView stays null and the null checks in onPause, onResume and onDestroy skip the
        // player.
        if (!LibsChecker.checkVitamioLibs(this)) {
            return;
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_player);
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Read before the slider exists, so that the slider starts at the system music volume once
        // the video is prepared.
        currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mVideoView = (VideoView) findViewById(R.id.surface_view);
        loading_view = (FrameLayout) findViewById(R.id.loading_view);
        initData(savedInstanceState);
    }

    /**
     * Precedence: a News in the intent triggers a network load; otherwise a VideoInfo from the
     * intent is played; otherwise one from the saved state; if none is found, the activity exits
     * after 1500 ms.
     */
    private void initData(Bundle savedInstanceState) {
        Intent intent = getIntent();
        mVideoInfo = (VideoInfo) intent.getSerializableExtra(KEY_VIDEO_INFO);
        position = intent.getIntExtra("VideoPlayListPos", 0);
        mNews = intent.getParcelableExtra(KEY_NEWS);
        if (mNews != null) {
            loadVideoInfo();
        } else if (mVideoInfo == null) {
            if (savedInstanceState != null) {
                mVideoInfo = (VideoInfo) savedInstanceState.getSerializable("VideoInfo");
                position = savedInstanceState.getInt("VideoPlayListPos", 0);
            }
            if (mVideoInfo == null) {
                mHandler.sendEmptyMessageDelayed(MSG_EXIT, 1500);
            } else if (mVideoInfo.getUrl() != null) {
                startPlay();
            }
        } else {
            if (mVideoInfo.getUrl() != null) {
                startPlay();
            }
        }
    }

    /**
     * The command name depends on the News type; the reply arrives in onHttpFinished, and
     * mHttpHelper is kept so that pressbackExit and onDestroy can cancel it.
     */
    private void loadVideoInfo() {
        String cmdType = "getvod";
        // type 3 is audio content
        if (mNews.getType() == News.TYPE_AUDIO) {
            cmdType = "getaudioi";
        }
        mHttpHelper = new HttpHelper(cmdType, this, null, null);
        String guid = mNews.getId();
        String url = Protocol.genGetApiUrl(cmdType, guid, mNews.getType() + "");
        mHttpHelper.request(url);
    }

    void startPlay() {
        String url = mVideoInfo.getUrl();
        // A null or empty URL shows an error toast and exits after 1.5 s instead of handing the
        // player an empty path.
        if (url == null || url.isEmpty()) {
            Toast.makeText(this, R.string.err_vod_url, Toast.LENGTH_LONG).show();
            mHandler.sendEmptyMessageDelayed(MSG_EXIT, 1500);
            return;
        }

        mVideoView.setVideoPath(url);
        // The controller is created fresh on each call and is attached before initVideoEvent
        // registers the listeners.
        mController = new NewMediaController(this);
        mController.setAnimationStyle(R.style.AnimationFade);
        mVideoView.setMediaController(mController);
        mVideoView.requestFocus();
        initVideoEvent();
    }

    private void initVideoEvent() {
        mVideoView.setOnInfoListener(new InfoListener());
        mVideoView.setOnPreparedListener(new OnPreparedListener());
        // On completion the playlist position moves forward (it is saved as "VideoPlayListPos")
        // and the activity then exits after 1500 ms.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                position++;
                mHandler.sendEmptyMessageDelayed(MSG_EXIT, 1500);
            }
        });
    }

    /**
     * Runs once the stream is prepared; the controller's child views only become reachable here,
     * which is why updateVolume checks the slider and volume button for null.
     */
    class OnPreparedListener implements MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            hideLoadingView();
            mVideoView.start();
            View controllerView = mController.getControllerView();
            mController.setFileName(mVideoInfo.getTitle());
            mExitButton = (Button) controllerView.findViewById(R.id.btn_exit);
            mExitButton.setOnClickListener(mOnClickListener);
            mPrevButton = (Button) controllerView.findViewById(R.id.btn_play_pre);
            mPrevButton.setOnClickListener(mOnClickListener);
            mNextButton = (Button) controllerView.findViewById(R.id.btn_play_next);
            mNextButton.setOnClickListener(mOnClickListener);
            mSeekBarvolume = (SeekBar) controllerView.findViewById(R.id.seekBar_volume);
            mPlayerVolume = (ImageButton) controllerView.findViewById(R.id.player_button_Volume);
            mPlayerVolume.setOnClickListener(mOnClickListener);
            timedisplay = (LinearLayout) controllerView.findViewById(R.id.timedisplay);
            // The slider range comes from the system's maximum for the music stream, and its
            // starting point from currentVolume.
            mSeekBarvolume.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            mSeekBarvolume.setProgress(currentVolume);
            mSeekBarvolume.setOnSeekBarChangeListener(volumeSeekBarListener);
            // For flags 1, seeking and previous/next navigation are hidden along with the
            // elapsed/total time display.
            if (mVideoInfo.getFlags() == 1) {
                mController.hideProgressBar();
                mController.hideNextBtn();
                mController.hidePreBtn();
                timedisplay.setVisibility(View.GONE);
            }
        }
    }

    private void hideLoadingView() {
        // The view animates only while it is still shown, so a later prepare does not replay the
        // slide-out.
        if (loading_view != null && loading_view.isShown()) {
            animationController.slideOut(loading_view, 350, 0);
        }
    }

    /**
     * Reloads the same URL; this is reached through MSG_REPEAT.
     */
    private void restart() {
        if (mVideoInfo != null)
            mVideoView.setVideoPath(mVideoInfo.getUrl());
    }

    class InfoListener implements MediaPlayer.OnInfoListener {
        public InfoListener() {

        }
        @Override
        public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
            switch (what) {
                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    Log.i(TAG, "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    Log.i(TAG, "MEDIA_INFO_BUFFERING_END " + extra);
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    Log.i(TAG, "MEDIA_INFO_BUFFERING_START " + extra);
                    break;
                case MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED:
                    Log.i(TAG, "MEDIA_INFO_DOWNLOAD_RATE_CHANGED " + extra);
                    break;
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    Log.i(TAG, "MEDIA_ERROR_UNKNOWN " + extra);
                    break;
                case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                    Log.i(TAG, "MEDIA_INFO_NOT_SEEKABLE " + extra);
                    break;
                case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                    Log.i(TAG, "MEDIA_INFO_VIDEO_TRACK_LAGGING " + extra);
                    break;
                default:
                    break;
            }
            return true;
        }
    }
    /**
     * Back must be pressed twice within 2000 ms: a press at t=10000 shows the toast and sets
     * exitTime=10000; a press at 11500 (gap 1500) cancels any request and finishes; a press at
     * 12500 (gap 2500) shows the toast again.
     */
    private void pressbackExit() {
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(this, R.string.press_to_exit, Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            if (mHttpHelper != null) {
                mHttpHelper.cancel(true);
            }
            finish();
        }
    }
    /**
     * Both mute branches pass currentVolume, so the level survives muting: with volume 7, muting
     * sets the stream to 0 but leaves currentVolume at 7, and unmuting sets the stream back to 7.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_exit:
                    mHandler.sendEmptyMessage(MSG_EXIT);
                    break;
                case R.id.player_button_Volume:
                    if (mAudioManager != null) {
                        if (isSilent == true) {
                            isSilent = false;
                            updateVolume(currentVolume);
                        } else {
                            isSilent = true;
                            updateVolume(currentVolume);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Writes the music stream volume with flags 0 and mirrors it on the slider and icon when those
     * exist; currentVolume takes the passed level even when muted, which is what lets the mute
     * toggle restore it.
     */
    private void updateVolume(int progress) {
        if (mAudioManager != null) {
            // controller views exist only once the video is prepared
            boolean hasControls = mSeekBarvolume != null && mPlayerVolume != null;
            if (isSilent == true) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                if (hasControls) {
                    mSeekBarvolume.setProgress(0);
                    mPlayerVolume.setBackgroundResource(R.drawable.player_volume_mute);
                }
            } else {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                if (hasControls) {
                    mSeekBarvolume.setProgress(progress);
                    mPlayerVolume.setBackgroundResource(R.drawable.player_volume);
                }
            }
            currentVolume = progress;
        }
    }
    SeekBar.OnSeekBarChangeListener volumeSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Keeps the controller on screen for 6000 ms after the user lets go of the volume
            // slider.
            mController.show(6000);
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            currentVolume= mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // The progress is clamped: at or above MAX_VOLUME it applies 15, at 0 it mutes, and
            // anything between applies as is; updateVolume then overwrites the currentVolume read
            // just above.
            if (progress >= MAX_VOLUME) {
                isSilent = false;
                updateVolume(MAX_VOLUME);
            } else if (progress <= 0) {
                isSilent = true;
                updateVolume(0);
            } else {
                isSilent = false;
                updateVolume(progress);
            }
        }
    };
    /**
     * A static class holding a WeakReference, so delayed messages do not keep a closed activity
     * alive; messages that arrive while it is finishing are dropped.
     */
    private static class PlayerHandler extends Handler {

        private WeakReference<PlayerActivity> mReference;
        public PlayerHandler(PlayerActivity player) {
            mReference = new WeakReference<PlayerActivity>(player);
        }

        @Override
        public void handleMessage(Message msg) {
            PlayerActivity player = mReference.get();
            if(player != null && !player.isFinishing()) {
                switch(msg.what) {
                    case MSG_EXIT:
                        player.finish();
                        break;
                    case MSG_USER_EXIT:
                        player.pressbackExit();
                        break;
                    case MSG_REPEAT:
                        player.restart();
                        break;
                    default:
                        break;
                }
            }
        }
    }
    /**
     * Upper bound for key and slider changes, fixed at 15 whatever the stream's real maximum is.
     */
    private static final int MAX_VOLUME = 15;// 最大音量
    PlayerHandler mHandler = new PlayerHandler(this);
    private long exitTime = 0;
    private boolean isSilent = false;
    private int currentVolume = 0;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handle = true;
        // Only the first back event (repeat count 0) is handled; repeated back events and all
        // other keys return false and go to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            mHandler.sendEmptyMessage(MSG_USER_EXIT);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Clamps to 0..MAX_VOLUME before applying; the key is consumed so the system does not
            // adjust volume as well.
            if (currentVolume >= 1) {
                currentVolume--;
            }
            updateVolume(currentVolume);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (currentVolume < MAX_VOLUME) {
                currentVolume++;
            }
            updateVolume(currentVolume);
        } else {
            handle = false;
        }
        return handle;
    }
    @Override
    protected void onDestroy() {
        // Stops the player and cancels any request still running so that onHttpFinished is not
        // left pending.
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
        if(mHttpHelper != null) {
            mHttpHelper.cancel(true);
        }
        super.onDestroy();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.v(TAG, " onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onHttpFinished(String cmdType, String result, int code) {
        // A reply arriving while the activity is finishing is ignored.
        if(!isFinishing()) {
            Parser.ParsedResult value = Parser.parseVideo(result, code, mNews);
            // The testData hook runs before the success check, so in a non-release build a failed
            // result can still go through the success branch.
            testData(value, mNews);
            if(value.isSuccess()) {
                // The new VideoInfo gets only URL and title; flags stays 0, so onResume seeks and
                // the navigation and progress controls stay visible.
                mVideoInfo = new VideoInfo();
                mVideoInfo.setUrl(mNews.getVideourl());
                mVideoInfo.setTitle(mNews.getTitle());
                startPlay();
            } else {
                mHandler.sendEmptyMessageDelayed(MSG_EXIT, 1500);
                Toast.makeText(this, R.string.err_load_vod, Toast.LENGTH_LONG).show();
            }
            // Cleared so that later exits do not cancel a request that has already finished.
            mHttpHelper = null;
        }
    }

    /**
     * When App.RELEASE is false and the parse failed, the code becomes HTTP_OK and the News
     * receives a fixed stream URL and title, which onHttpFinished then plays.
     */
    private void testData(Parser.ParsedResult value, News news) {
        if(!App.RELEASE && !value.isSuccess()) {
            String url = "http://video-cdn.example/asp/hls/450/0303000a/3/default/e74278c505174b128d0fa7315f830db9/450.m3u8";
            value.code = HttpURLConnection.HTTP_OK;
            news.setVideourl(url);
            news.setTitle("测试视频");
        }
    }
}
