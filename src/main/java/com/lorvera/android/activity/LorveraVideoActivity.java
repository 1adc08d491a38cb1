/*
 * Plays a video ad above a square call-to-action web view, with separate portrait and landscape
 * control bars, a close button that appears only after a countdown, and quarter-progress tracking
 * events. onCreate reads the bean and ad code from the intent extras and builds the views;
 * surfaceCreated then creates the MediaPlayer and prepares it asynchronously, and onPrepared sizes
 * the surface, starts muted playback and schedules the timers. One lazily created java.util.Timer
 * runs the progress, hide-controls, countdown and orientation tasks on a background thread, and
 * those tasks post view changes back with runOnUiThread while sharing the player and the
 * activity's flags. Rotation and taps on the video resize the surface from the video's aspect
 * ratio, and onPause finishes the activity unless the share chooser is open.
 */
package com.lorvera.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvera.android.LorveraUtil;
import com.lorvera.android.bean.LorveraBean;
import com.lorvera.android.sdk.R;
import com.lorvera.android.tools.LorveraGATracker;
import com.lorvera.android.tools.LorveraInformationGetter;
import com.lorvera.android.tools.LorveraLogController;
import com.lorvera.android.video.LorveraVideoLandscapeControlView;
import com.lorvera.android.video.LorveraVideoPortraitControlView;
import com.lorvera.android.webview.LorveraPopupWebView;
import com.lorvera.android.webview.chromeClient.LorveraPopupWebChromeClient;
import com.lorvera.android.webview.client.LorveraPopupWebViewClient;
import com.lorvera.android.webview.util.LorveraPopupWebViewMaker;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * This is the video advertisement. The "Back button" is disabled until the close button appears.
 *
 */
public class LorveraVideoActivity extends LorveraActivity implements
		SurfaceHolder.Callback, MediaPlayer.OnErrorListener, 
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnInfoListener {

	/**
	 * Ad description read from the intent extras; its html, url and videoUrl fields decide the
	 * content flag, the page the "more" button loads, and the player source and share text.
	 */
	private LorveraBean mLorveraBean;
	/**
	 * Ad code sent with every LorveraUtil.track call and used as both category and label of the GA
	 * sharing event.
	 */
	private String mAdCode;
	/** Android MediaPlayer */
	private MediaPlayer mMediaPlayer;
	/** Main Layout */
	private RelativeLayout mMainLayout;
	/** Close Button */
	private ImageButton mCloseButton;
	/**
	 * Shows the seconds left before the close button appears; it is shown only in portrait, and at
	 * zero it is hidden in favour of the close button.
	 */
	private TextView mShowCloseButtonTimerTextView;
	/** Header image */
	private ImageView mHeaderImageView;
	/** Android SurfaceView */
	private SurfaceView mVideoSurfaceView;
	/**
	 * Holder of the video surface; this activity is registered as its callback, and the player
	 * created in surfaceCreated renders into it.
	 */
	private SurfaceHolder mVideoSurfaceHolder;
	/** Video Content (call-to-action)*/
	private LorveraPopupWebView mVideoWebView;
	/**
	 * Client taken from LorveraPopupWebViewMaker; it is handed this activity in
	 * setVideoContentView and told the popup is hidden in onDestroy.
	 */
	private LorveraPopupWebViewClient mVideoWebViewClient;
	/**
	 * Chrome client taken from the maker; here it is only checked for null before the touch
	 * listener is attached.
	 */
	private LorveraPopupWebChromeClient mVideoWebChromeClient;
	/** Video Frame (media player) */
	private RelativeLayout mVideoRelativeLayout;
	/** (Round)ProgressBar */
	private ProgressBar mVideoAdProgressBar;
	/**
	 * Bottom control bar used in portrait; it shares one play, pause, replay and seek listener
	 * instance with the landscape bar.
	 */
	private LorveraVideoPortraitControlView mPortraitControlView;
	/**
	 * Upper portrait bar holding the sound and share buttons; it fades with the bottom bar and is
	 * INVISIBLE rather than GONE after a portrait fade-out, so it keeps its space.
	 */
	private RelativeLayout mPortraitUpperBarLayout;
	/**
	 * Shown while muted; tapping it unmutes. Exactly one of the two portrait sound buttons is
	 * meant to be visible, following mIsMute.
	 */
	private ImageButton mPortraitSoundOffButton;
	/**
	 * Shown while sound is on; tapping it mutes.
	 */
	private ImageButton mPortraitSoundOnButton;
	/**
	 * Share button; each sound toggle re-anchors it RIGHT_OF whichever sound button became
	 * visible, so it sits next to the visible icon.
	 */
	private ImageButton mPortraitShareButton;
	/**
	 * Control bar used in landscape, with its own sound buttons and an exit-full-screen button.
	 */
	private LorveraVideoLandscapeControlView mLandscapeControlView;
	/**
	 * Landscape-only button that rotates back to portrait and then loads the ad url into the web
	 * view.
	 */
	private ImageButton mLandscapeMoreButton;
	/** Timer */
	private Timer mTimer;
	/**
	 * Repeating 500 ms task that refreshes both seek bars and time labels and sends quarter
	 * events; null whenever it is not scheduled.
	 */
	private TimerTask mUpdateProgressBarTimerTask;
	/**
	 * One-shot task that fades the controls out 3000 ms after scheduling; while one is pending,
	 * further requests neither add a second nor restart the delay.
	 */
	private TimerTask mHideControlViewTimerTask;
	/**
	 * One-shot task that returns orientation to the sensor 5000 ms after leaving landscape through
	 * the exit-full-screen button.
	 */
	private TimerTask mCancelForceOrientationTimerTask;
	/**
	 * Repeating one-second task that counts mCurrentSeconds down and reveals the close button at
	 * zero.
	 */
	private TimerTask mShowCloseButtonTimerTask;
	/** LorveraInformationGetter */
	private LorveraInformationGetter mInformationGetter;
	
	/** Play, Pause, Replay and Share button listeners */
	private OnClickListener onPlayButtonClickListener;
	/**
	 * Each listener is created on first need by its set...Listener method and then reused, so the
	 * portrait and landscape bars get the same instance.
	 */
	private OnClickListener onPauseButtonClickListener;
	private OnClickListener onReplayButtonClickListener;
	private OnClickListener onShareButtonClickListener;
	/**
	 * Keeps its own duration, target position and was-playing state between the start, progress
	 * and stop callbacks of a drag.
	 */
	private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener;
	/** Audio focus listener, the same for every unmute, so onDestroy can abandon the focus */
	private OnAudioFocusChangeListener afChangeListener = new OnAudioFocusChangeListener() {
	    // Focus changes are ignored; the listener exists so the focus request in setMute and the
	    // abandon in onDestroy use the same object.
	    public void onAudioFocusChange(int focusChange) {

	    }
	};
	
	private int mVideoViewPortraitWidth;
	/**
	 * Seconds that must pass after playback starts before the close button shows and Back is
	 * accepted.
	 */
	private static final int SHOW_CLOSE_BUTTON_SECONDS = 10;
	/**
	 * Decremented once per countdown tick from the timer thread; at 0 or below the close button is
	 * shown and onBackPressed passes through. It is never reset, so once it reaches zero the close
	 * stays available for the rest of the activity.
	 */
	private int mCurrentSeconds = SHOW_CLOSE_BUTTON_SECONDS;
	
	/** Popup Status */
	private boolean isSharing = false;
	/**
	 * Guards close() so a second call while the close animation is running does nothing; cleared
	 * when the animation ends.
	 */
	private boolean mPopupClosing = false;
	/**
	 * Set in the close animation's end callback so finish() is called from there at most once.
	 */
	private boolean mAppStarted = false;
	/**
	 * Mirrors the player volume: true after setVolume(0, 0). onPrepared sets it to true because
	 * playback always starts muted.
	 */
	private boolean mIsMute = false;
	/**
	 * True once the fade-out animation has ended; a tap on the video then brings the controls back
	 * instead of toggling full screen or playback.
	 */
	private boolean mIsControlFadeOut = false;
	/**
	 * Set on each configuration change and each video tap from the current orientation; the fade
	 * animations use it to pick which bar to animate.
	 */
	private boolean mIsInLandscape = false;
	/**
	 * True while portrait video fills the whole screen with web view, header, close button and
	 * countdown hidden; rotating to portrait clears it.
	 */
	private boolean mIsInPortraitFullScreen = false;
	/**
	 * Passed to LorveraInformationGetter when it is created.
	 */
	private boolean mForceLandscape = false;
	/**
	 * Milestone flags: each is set once its event is sent, play50 and play75 are sent only after
	 * the lower flags are set, a seek recomputes all three from the new position, and replay
	 * clears them.
	 */
	private boolean track25 = false;
	private boolean track50 = false;
	private boolean track75 = false;
	/**
	 * Set by any touch on the web view; being public static, code outside this activity can read
	 * it, and this activity never clears it.
	 */
	public static boolean backgroundWebViewClicked = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_video_ad);
		
		// Orientation at launch only; later changes reach onConfigurationChanged, which keeps
		// mIsInLandscape up to date.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			this.mIsInLandscape = true;
		}
		
		// Turns off the popup on versions where LorveraUtil.enableLorveraBanner() is false; per the
		// log message these are Android 3.x.
		if (!LorveraUtil.enableLorveraBanner()) {
			LorveraLogController.debug("[LorveraVideoActivity] onCreate(): " +
					"Disable show lorvera popup on Android 3.x");
			this.finish();
			return;
		} else {
			// The intent must carry both extras; the bean is dereferenced just below without a
			// null check.
			Bundle bundle = this.getIntent().getExtras();
			this.mLorveraBean = (LorveraBean) bundle.get(LORVERA_POPUP_LORVERA_BEAN_KEY);
			this.mAdCode = bundle.getString(LORVERA_POPUP_DYNAMIC_AD_CODE_KEY);
		}
		
		// Whether the ad carries html content, which is handed to LorveraInformationGetter.
		boolean hasContent = this.mLorveraBean.html != null;
		this.mInformationGetter = new LorveraInformationGetter(this, this.mForceLandscape, 
				hasContent);
        
        // The order matters: setMainLayout finds the root that later steps add views to,
        // setVideoView must find the video frame before setVideoContentView changes its layout
        // params, and the close button is wired last.
        this.setMainLayout();
        this.setVideoView();
        this.setVideoContentView();
        this.setCloseButton();
        
        // The "init" event is sent once the views exist; the player is created later, when the
        // surface is ready.
        LorveraUtil.track(this.mLorveraBean, this.mAdCode,
				"init", this);
	}

	/**
	 * Finds the root, paints it black and pops it in: a 200 ms fade from 0.4 to full opacity
	 * combined with a scale from half size about the centre.
	 */
	private void setMainLayout() {
		this.mMainLayout = (RelativeLayout)findViewById(R.id.video_activity_root_view);
		this.mMainLayout.setBackgroundColor(getResources().getColor(android.R.color.black));
		// Hidden before the animation starts and shown right after, so the first frame drawn is
		// already animated.
		this.mMainLayout.setVisibility(View.INVISIBLE);
		
		// The true argument makes both children share the set's interpolator.
		AnimationSet animationSet = new AnimationSet(true);
		AlphaAnimation alpha = new AlphaAnimation(0.4F, 1F);
		alpha.setDuration(200);
		alpha.setFillAfter(true);
		animationSet.addAnimation(alpha);
		
		ScaleAnimation scale = new ScaleAnimation(0.5f, 1f, 0.5f, 1f, 
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		scale.setDuration(200);
		scale.setFillAfter(true);
		animationSet.addAnimation(scale);
		
		this.mMainLayout.startAnimation(animationSet);
		this.mMainLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Set up the video frame, the loading progress bar and the surface view.
	 */
	private void setVideoView() {
		// The frame holding the surface; its height is recomputed on every portrait layout and it
		// doubles as the tap target for the video.
		this.mVideoRelativeLayout = (RelativeLayout)findViewById(R.id.video_activity_video_frame_layout);

		 /** (Round)ProgressBar */
        this.mVideoAdProgressBar = (ProgressBar)findViewById(R.id.video_ad_progress_bar);
        // The spinner stays up until onPrepared hides it, or until the error dialog's OK button is
        // pressed.
        this.mVideoAdProgressBar.setVisibility(View.VISIBLE);
		
		 /** Android SurfaceView */
		this.mVideoSurfaceView = (SurfaceView)findViewById(R.id.video_activity_surface_view);
		// Registering the callback is what starts playback later: surfaceCreated creates and
		// prepares the player.
		this.mVideoSurfaceHolder = this.mVideoSurfaceView.getHolder();
		this.mVideoSurfaceHolder.addCallback(this);
		this.mVideoSurfaceHolder.setSizeFromLayout();
	}
	
	/**
	 * Wires every overlay for the current orientation: header, upper bar, sound and share buttons,
	 * the "more" button, both control bars, then inserts the square web view and the countdown
	 * label.
	 */
	private void setVideoContentView() {
		this.mHeaderImageView = (ImageView)findViewById(R.id.video_activity_header);
		// In landscape the header, upper bar and countdown are hidden so the video can take the
		// whole screen.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.mHeaderImageView.setVisibility(View.GONE);
		}
		
		this.mPortraitUpperBarLayout = (RelativeLayout)findViewById(R.id.video_activity_portrait_upper_control_bar);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.mPortraitUpperBarLayout.setVisibility(View.GONE);
		}
		
		this.mPortraitSoundOnButton = (ImageButton)findViewById(R.id.video_activity_portrait_sound_on_button);
		// Mutes directly rather than through setMute, flips the visible sound button, re-anchors
		// share next to it, and mirrors the state on the landscape bar. It needs mMediaPlayer, so
		// it only works after surfaceCreated has run.
		this.mPortraitSoundOnButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!(mIsMute)) {
					mMediaPlayer.setVolume(0, 0);
					mIsMute = true;
					
					mPortraitSoundOnButton.setVisibility(View.GONE);
					mPortraitSoundOffButton.setVisibility(View.VISIBLE);
					
					RelativeLayout.LayoutParams layoutParams = (LayoutParams) mPortraitShareButton.getLayoutParams();
					layoutParams.addRule(RelativeLayout.RIGHT_OF, mPortraitSoundOffButton.getId());
					mPortraitShareButton.setLayoutParams(layoutParams);
					
					/** Change Landscape mode buttons */
					mLandscapeControlView.mLandscapeSoundOffButton.setVisibility(View.VISIBLE);
					mLandscapeControlView.mLandscapeSoundOnButton.setVisibility(View.GONE);
				}
			}
        });
		
		this.mPortraitSoundOffButton = (ImageButton)findViewById(R.id.video_activity_portrait_sound_off_button);
		// Unmutes through setMute(false), which also requests audio focus, then shows the other
		// sound button and moves share beside it.
		this.mPortraitSoundOffButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsMute) {
					setMute(false);
					
					mPortraitSoundOffButton.setVisibility(View.GONE);
					mPortraitSoundOnButton.setVisibility(View.VISIBLE);
					
					// Share is laid out RIGHT_OF the sound button that is now visible, so it never
					// sits next to a GONE view.
					RelativeLayout.LayoutParams layoutParams = (LayoutParams) mPortraitShareButton.getLayoutParams();
					layoutParams.addRule(RelativeLayout.RIGHT_OF, mPortraitSoundOnButton.getId());
					mPortraitShareButton.setLayoutParams(layoutParams);
					
					mLandscapeControlView.mLandscapeSoundOffButton.setVisibility(View.GONE);
					mLandscapeControlView.mLandscapeSoundOnButton.setVisibility(View.VISIBLE);
				}
			}
        });
		
		this.mPortraitShareButton = (ImageButton)findViewById(R.id.video_activity_portrait_share_button);
		// The share listener is built once and shared.
		if (this.onShareButtonClickListener == null) {
			this.setShareButtonListener();
		}
		this.mPortraitShareButton.setOnClickListener(this.onShareButtonClickListener);
		
		this.mLandscapeMoreButton = (ImageButton)findViewById(R.id.video_activity_landscape_more_button);
		// Requests portrait, then a background thread sleeps 500 ms and posts the page load to the
		// UI thread, so the load starts half a second after the rotation request.
		this.mLandscapeMoreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

				new Thread(new Runnable() {
	                public void run() {
	                	try { Thread.sleep(500); } 
	                	catch (InterruptedException e1) { e1.printStackTrace(); }
	                	
	                    runOnUiThread(new Runnable() {
                            @Override
                            public void run() {	   
                            	// Loads the bean's url, not its videoUrl, into the call-to-action
                            	// web view.
                            	mVideoWebView.loadUrl(mLorveraBean.url);
                            }
                        });
	                }
	            }).start();
			}
        });
		
		// The "more" button exists only in landscape.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.mLandscapeMoreButton.setVisibility(View.VISIBLE);
		}
		
		/** Portrait mode buttons View */
        this.setPortraitControlView();
        
        /** Landscape mode buttons View */
        this.setLandscapeControlView();
		
		// get webview, client from maker.
		this.mVideoWebView = LorveraPopupWebViewMaker.lorveraPopupWebView;
		// The web view and its clients come from static fields on LorveraPopupWebViewMaker, so they
		// must have been set before this activity starts.
		this.mVideoWebViewClient = LorveraPopupWebViewMaker.lorveraPopupWebViewClient;
		this.mVideoWebChromeClient = LorveraPopupWebViewMaker.lorveraPopupWebChromeClient;
		
		// The web view is square, with the screen height as its side in landscape and the screen
		// width in portrait, aligned bottom-left. For a 1080 x 1920 portrait screen it is 1080 x
		// 1080, leaving 840 px above it for the header and the video.
		RelativeLayout.LayoutParams webViewParams = null;
        
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			webViewParams = new RelativeLayout.LayoutParams(LorveraUtil.getScreenHeight(this),
					LorveraUtil.getScreenHeight(this));
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			webViewParams = new RelativeLayout.LayoutParams(LorveraUtil.getScreenWidth(this),
					LorveraUtil.getScreenWidth(this));
		}
		
        webViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        webViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		this.mVideoWebView.setLayoutParams(webViewParams);
		if (this.mVideoWebView != null && this.mVideoWebViewClient != null && this.mVideoWebChromeClient != null) {
			this.mVideoWebView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Records the touch; returning false leaves the event to the web view, so its
					// own scrolling and link handling still run.
					backgroundWebViewClicked = true;
					// Takes focus on first touch so the page receives input.
					if(!v.isFocused()){
						v.requestFocus();
					}
					return false;
				}
			});
			// Lets the client call back into this activity.
			this.mVideoWebViewClient.setPopupActivity(this);
		}
		
		/** Add to content view */
        int index = this.mMainLayout.indexOfChild(this.mPortraitShareButton);
       
        this.mMainLayout.addView(this.mVideoWebView, index, webViewParams);
        
        /** Update mVideoRelativeLayout's layout params */
        RelativeLayout.LayoutParams videoRelativeLayoutParams = (LayoutParams) this.mVideoRelativeLayout.getLayoutParams();
		videoRelativeLayoutParams.addRule(RelativeLayout.ABOVE, this.mVideoRelativeLayout.getId());
		this.mVideoRelativeLayout.setLayoutParams(videoRelativeLayoutParams);
		
		this.mVideoViewPortraitWidth = LorveraUtil.getScreenWidth(this);
		
		// The countdown label is shown only in portrait, matching the close button, which
		// landscape also hides.
		this.mShowCloseButtonTimerTextView = (TextView)findViewById(R.id.video_activity_close_button_timer);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.mShowCloseButtonTimerTextView.setVisibility(View.GONE);
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.mShowCloseButtonTimerTextView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Mute sets volume 0; unmute first requests music-stream focus with afChangeListener, the
	 * object onDestroy abandons, then sets full volume. Both paths update mIsMute.
	 */
	private void setMute(boolean isMute) {
		if (isMute) { this.mMediaPlayer.setVolume(0, 0); }
		else { 
			AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN); 
			this.mMediaPlayer.setVolume(1, 1);
		}
		
		this.mIsMute = isMute;
	}
	
	/**
	 * Sets isSharing before the chooser opens, so the onPause that follows does not finish the
	 * activity; onResume clears it again. It sends the share track and a GA "sharing" event, then
	 * offers the video url as plain text to any app that accepts ACTION_SEND.
	 */
	private void setShareButtonListener() {
		this.onShareButtonClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				isSharing = true;
				LorveraUtil.track(mLorveraBean, mAdCode,
						"share", LorveraVideoActivity.this);
				
				/* Add sharing tracking. */
				LorveraGATracker.getInstance().setActivity(LorveraVideoActivity.this);
				LorveraGATracker.getInstance().addTrack(mAdCode, 
	    				"sharing", mAdCode);
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
			    shareIntent.setType("text/plain");
			    // The chosen app's activity is cleared from this task when the task is reset from
			    // the launcher.
			    shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			    shareIntent.putExtra(Intent.EXTRA_TEXT, mLorveraBean.videoUrl);

			    startActivity(Intent.createChooser(shareIntent, "How do you want to share?"));
			}
        };
	}
	
	private void setPlayButtonClickListener() {
		this.onPlayButtonClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				play();
			}
        };
	}
	
	/**
	 * Tracks "play", resumes the player, restarts the progress task (a no-op if it is still
	 * scheduled), and swaps play for pause on both bars. Unlike replay, it does not schedule the
	 * hide timer.
	 */
	private void play() {
		LorveraUtil.track(mLorveraBean, mAdCode, 
				"play", LorveraVideoActivity.this);
		this.mMediaPlayer.start();
		this.startUpdateControlBarTimer();
		this.setPlayControlBar();
	}
	
	private void setPauseButtonClickListener() {
		this.onPauseButtonClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				pause();
			}
        };
	}
	
	/**
	 * The progress task keeps running while paused, so the seek bars keep showing the paused
	 * position.
	 */
	private void pause() {
		LorveraUtil.track(mLorveraBean, mAdCode, 
				"pause", LorveraVideoActivity.this);
		this.mMediaPlayer.pause();
		
		this.setPauseControlBar();
	}
	
	private void setReplayButtonClickListener() {
		this.onReplayButtonClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				replay();
			}
        };
	}

	/**
	 * Clears the milestones so the quarter events can fire again, rewinds to 0 ms, and schedules
	 * the hide timer that onCompletion cancelled.
	 */
	private void replay() {
		this.track25 = false; this.track50 = false; this.track75 = false;
		LorveraUtil.track(mLorveraBean, mAdCode, 
				"replay", LorveraVideoActivity.this);
		this.mMediaPlayer.seekTo(0);
		this.mMediaPlayer.start();
		this.startUpdateControlBarTimer();
		this.setPlayControlBar();
		this.startHideControlViewTimer();
	}
	
	/** 
	 * Pauses playback while the seek bar is dragged and resumes it afterwards
	 * if the video was playing.
	 */
	private void setSeekBarChangeListener() {
		// Pauses on drag start, records the target while dragging, then seeks and resumes only if
		// the video was playing when the drag began.
		this.onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
			private int totalDuration;
			private int seekPosition;
			private boolean isPlaying;
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The target in ms comes from the last progress value; for example, a 200000 ms
				// video dragged to 30 seeks to 60000 ms.
				mMediaPlayer.seekTo(seekPosition);
	            if(isPlaying) mMediaPlayer.start();
	            
	            int duration = mMediaPlayer.getDuration();
	    		int currentPosition = mMediaPlayer.getCurrentPosition();
	    		// The milestones are set from the landing position, so passing a quarter mark by
	    		// seeking sends no event, and seeking back clears the later marks. Landing at 60%
	    		// sets track25 and track50 and clears track75, so play75 is still sent when
	    		// playback passes 75%.
	    		int progress = duration == 0 ? 0 : currentPosition * 100 / duration;
	    		
	    		track75 = progress >= 75;
	    		track50 = progress >= 50;
				track25 = progress >= 25;
				
				startUpdateControlBarTimer();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				LorveraUtil.track(mLorveraBean, mAdCode, 
						"seek", LorveraVideoActivity.this);
	            stopUpdateControlBarTimer();
	            // Remembers the playing state before pausing, so onStopTrackingTouch resumes only
	            // a video that was already running.
	            isPlaying = mMediaPlayer.isPlaying();
	            mMediaPlayer.pause();
                totalDuration = mMediaPlayer.getDuration();
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Also runs for the timer's setProgress calls, with fromUser false, using the
				// duration from the last drag. The product is int arithmetic and fits for
				// durations up to 21474836 ms.
				seekPosition = totalDuration * progress / 100;
			}
          };
	}
	
	/** Setup the portrait control bar */
    private void setPortraitControlView() {
    	// Creates the portrait bar, attaches the shared listeners, pins it to the bottom of the
    	// video frame with 10 px side and bottom margins, and appends it to the root. It is
    	// visible only in portrait.
    	this.mPortraitControlView = new LorveraVideoPortraitControlView(this);
    	this.mPortraitControlView.setBackgroundColor(0x66000000);
    	
    	if (this.onPlayButtonClickListener == null) {
    		this.setPlayButtonClickListener();
    	}
    	this.mPortraitControlView.mPlayButton.setOnClickListener(this.onPlayButtonClickListener);
    	
    	if (this.onPauseButtonClickListener == null) {
    		this.setPauseButtonClickListener();
    	}
    	this.mPortraitControlView.mPauseButton.setOnClickListener(this.onPauseButtonClickListener);
    	
    	if (this.onReplayButtonClickListener == null) {
    		this.setReplayButtonClickListener();
    	}
    	this.mPortraitControlView.mReplayButton.setOnClickListener(this.onReplayButtonClickListener);
    	
    	if (this.onSeekBarChangeListener == null) {
    		this.setSeekBarChangeListener();
    	}
    	this.mPortraitControlView.mSeekBar.setOnSeekBarChangeListener(this.onSeekBarChangeListener);
    	
    	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
    			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    	// Aligned with the bottom of the video frame, so it overlays the video rather than the web
    	// view.
    	layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.video_activity_video_frame_layout);
    	layoutParams.setMargins(10, 0, 10, 10);
    	this.mPortraitControlView.setLayoutParams(layoutParams);
    	this.mMainLayout.addView(this.mPortraitControlView, layoutParams);
    	
    	if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.mPortraitControlView.setVisibility(View.GONE);
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.mPortraitControlView.setVisibility(View.VISIBLE);
		}
    }
	
    private void setLandscapeControlView() {
    	this.mLandscapeControlView = new LorveraVideoLandscapeControlView(this);
    	this.mLandscapeControlView.setBackgroundColor(0x66000000);
    	
    	if (this.onPlayButtonClickListener == null) {
    		this.setPlayButtonClickListener();
    	}
    	this.mLandscapeControlView.mPlayButton.setOnClickListener(this.onPlayButtonClickListener);
    	
    	if (this.onPauseButtonClickListener == null) {
    		this.setPauseButtonClickListener();
    	}
    	this.mLandscapeControlView.mPauseButton.setOnClickListener(this.onPauseButtonClickListener);
    	
    	if (this.onReplayButtonClickListener == null) {
    		this.setReplayButtonClickListener();
    	}
    	this.mLandscapeControlView.mReplayButton.setOnClickListener(this.onReplayButtonClickListener);
    	
    	if (this.onSeekBarChangeListener == null) {
    		this.setSeekBarChangeListener();
    	}
    	this.mLandscapeControlView.mSeekBar.setOnSeekBarChangeListener(this.onSeekBarChangeListener);
    	
    	// This unmute path does not go through setMute, so it requests no audio focus; it
    	// broadcasts the "pause" command on com.android.music.musicservicecommand instead, then
    	// syncs the buttons on both bars.
    	this.mLandscapeControlView.mLandscapeSoundOffButton.setOnClickListener(new OnClickListener() {
    		@Override
			public void onClick(View v) {
    			mMediaPlayer.setVolume(1, 1);
    			mIsMute = false;
    			
       		    Intent i = new Intent("com.android.music.musicservicecommand");
       		    i.putExtra("command", "pause");
       		    sendBroadcast(i);
    			
       		    mLandscapeControlView.mLandscapeSoundOffButton.setVisibility(View.GONE);
    			mLandscapeControlView.mLandscapeSoundOnButton.setVisibility(View.VISIBLE);
    			
    			mPortraitSoundOffButton.setVisibility(View.GONE);
    			mPortraitSoundOnButton.setVisibility(View.VISIBLE);
    			
    			RelativeLayout.LayoutParams layoutParams = (LayoutParams) mPortraitShareButton.getLayoutParams();
    			layoutParams.addRule(RelativeLayout.RIGHT_OF, mPortraitSoundOnButton.getId());
    			mPortraitShareButton.setLayoutParams(layoutParams);
    		}
        });
    	
    	// Mutes, then shows the muted icons on both bars and moves the portrait share button next
    	// to the portrait sound-off button.
    	this.mLandscapeControlView.mLandscapeSoundOnButton.setOnClickListener(new OnClickListener() {
    		@Override
			public void onClick(View v) {
    			mMediaPlayer.setVolume(0, 0);
    			mIsMute = true;
    			
    			mLandscapeControlView.mLandscapeSoundOffButton.setVisibility(View.VISIBLE);
    			mLandscapeControlView.mLandscapeSoundOnButton.setVisibility(View.GONE);
    			
    			mPortraitSoundOnButton.setVisibility(View.GONE);
				mPortraitSoundOffButton.setVisibility(View.VISIBLE);
				
    			RelativeLayout.LayoutParams layoutParams = (LayoutParams) mPortraitShareButton.getLayoutParams();
    			layoutParams.addRule(RelativeLayout.RIGHT_OF, mPortraitSoundOffButton.getId());
    			mPortraitShareButton.setLayoutParams(layoutParams);
    		}
        });
    	
    	// Leaves landscape full screen: it forces sensor portrait, then the 5 s task returns
    	// orientation to the sensor so the user can rotate again.
    	this.mLandscapeControlView.mCloseFullScreenButton.setOnClickListener(new OnClickListener() {
    		@Override
			public void onClick(View v) {
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    			
    			startCancelForceOrientationTimer();
    			mIsInLandscape = false;
    		}
        });
    	
    	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
    			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    	layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.video_activity_video_frame_layout);
    	layoutParams.setMargins(10, 0, 10, 10);
    	this.mLandscapeControlView.setLayoutParams(layoutParams);
    	this.mMainLayout.addView(this.mLandscapeControlView, layoutParams);
    	
    	if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.mLandscapeControlView.setVisibility(View.VISIBLE);
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.mLandscapeControlView.setVisibility(View.GONE);
		}
    }
	
	/** Close button */
	private void setCloseButton() {
		// The click handler stops the progress task before releasing the player, because that task
		// reads the player from the Timer thread. The release happens on API 16 and later only,
		// before the close animation.
		this.mCloseButton = (ImageButton) findViewById(R.id.video_activity_close_button);
		this.mCloseButton.setScaleType(ScaleType.CENTER_INSIDE);
		this.mCloseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				stopUpdateControlBarTimer();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					mMediaPlayer.release();
				}
				close();
			}
        });
		// Landscape hides the button; in portrait the countdown keeps it hidden until
		// mCurrentSeconds reaches 0.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.mCloseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shares the lazily created timer; a task is scheduled only when none is pending, and it
	 * clears its own field after running so a later exit can schedule a new one.
	 */
	private void startCancelForceOrientationTimer() {
		if (this.mTimer == null) {
			this.mTimer = new Timer();
		}
		
		if (this.mCancelForceOrientationTimerTask == null) {
			this.mCancelForceOrientationTimerTask = new TimerTask() {
		         @Override
		         public void run() {
		        	 // Runs on the Timer thread and lets the sensor choose the orientation again.
		        	 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		        	 mCancelForceOrientationTimerTask.cancel();
		        	 mCancelForceOrientationTimerTask = null;
		         }
		     };
		     this.mTimer.schedule(this.mCancelForceOrientationTimerTask, 5000);
		}
	}
	
	/**
	 * Schedules a one-shot fade-out 3000 ms later; the task clears its field after running so the
	 * next request can schedule another.
	 */
	private void startHideControlViewTimer() {
		if (this.mTimer == null) {
			this.mTimer = new Timer();
		}
		
		if (this.mHideControlViewTimerTask == null) {
			this.mHideControlViewTimerTask = new TimerTask() {
		         @Override
		         public void run() {
		        	 hideControlBar();
		        	 cancel();
		        	 mHideControlViewTimerTask = null;
		         }
		     };
		     this.mTimer.schedule(this.mHideControlViewTimerTask, 3000);
		}
	}
	
	/** Disappear all buttons */
	private void hideControlBar() {
		// Posted to the UI thread because the hide task calls it from the Timer thread. The bar
		// for the current orientation fades out over 500 ms; when the fade ends both bars are
		// hidden and mIsControlFadeOut is set.
		this.runOnUiThread(new Runnable() {
	         @Override
	         public void run() {
	        	 Animation alpha = new AlphaAnimation(1, 0);
	        	 alpha.setDuration(500);
	        	 
     			if (!mIsInLandscape) {
     				mPortraitControlView.startAnimation(alpha);
     				mPortraitUpperBarLayout.startAnimation(alpha);
     			} else {
     				mLandscapeControlView.startAnimation(alpha);
     				mLandscapeMoreButton.startAnimation(alpha);
     			}
     			
     			// The listener is attached after startAnimation but before any frame runs, so it
     			// still receives the end callback.
     			alpha.setAnimationListener(new Animation.AnimationListener() {
     		        @Override
     		        public void onAnimationStart(Animation animation) {
     		        	
     		        }
     		        @Override
     		        public void onAnimationRepeat(Animation animation) {
     		        	
     		        }
     		        @Override
     		        public void onAnimationEnd(Animation animation) {
     		        	mPortraitControlView.setVisibility(View.GONE);
     		        	if (!mIsInLandscape) {
     	     				// In portrait the upper bar stays INVISIBLE so the layout around it
     	     				// does not shift; in landscape it is GONE.
     	     				mPortraitUpperBarLayout.setVisibility(View.INVISIBLE);
     	     			} else {
     	     				mPortraitUpperBarLayout.setVisibility(View.GONE);
     	     			}
     		        	mLandscapeControlView.setVisibility(View.GONE);
     		        	mLandscapeMoreButton.setVisibility(View.GONE);
     		        	
     		        	mIsControlFadeOut = true;
     		        }
     			});
	         }
		});
	}
	
	/** Show all buttons */
	private void showControlBar() {
		// The flag is cleared at once, before the fade-in finishes, so a second tap during the
		// fade goes to the full-screen or play/pause branch.
		this.mIsControlFadeOut = false;
		this.runOnUiThread(new Runnable() {
	         @Override
	         public void run() {
	        	 // The views become VISIBLE only when the 500 ms fade-in ends.
	        	 Animation alpha = new AlphaAnimation(0, 1);
	        	 alpha.setDuration(500);
	        	 
     			if (!mIsInLandscape) {
     				mPortraitControlView.startAnimation(alpha);
     				mPortraitUpperBarLayout.startAnimation(alpha);
     			} else {
     				mLandscapeControlView.startAnimation(alpha);
     				mLandscapeMoreButton.startAnimation(alpha);
     			}
     			
     			alpha.setAnimationListener(new Animation.AnimationListener() {
     		        @Override
     		        public void onAnimationStart(Animation animation) {
     		        	
     		        }
     		        @Override
     		        public void onAnimationRepeat(Animation animation) {
     		        	
     		        }
     		        @Override
     		        public void onAnimationEnd(Animation animation) {
     		        	if (!mIsInLandscape) {
     	     				mPortraitControlView.setVisibility(View.VISIBLE);
     	     				mPortraitUpperBarLayout.setVisibility(View.VISIBLE);
     	     			} else {
     	     				mLandscapeControlView.setVisibility(View.VISIBLE);
     	     				mLandscapeMoreButton.setVisibility(View.VISIBLE);
     	     			}
     		        }
     			});
	         }
		});
	}
	
	/**
	 * First runs 500 ms after scheduling and then every 500 ms, on the Timer thread; all view
	 * updates are posted to the UI thread.
	 */
	private void startUpdateControlBarTimer() {
		if (this.mTimer == null) {
			this.mTimer = new Timer();
		}
		
		if (this.mUpdateProgressBarTimerTask == null) {
			this.mUpdateProgressBarTimerTask = new TimerTask() {
		         @Override
		         public void run() {
		        	int duration = mMediaPlayer.getDuration();
		     		int currentPosition = mMediaPlayer.getCurrentPosition();
		     		// Integer percentage of the position. For example, 45000 ms of 120000 ms gives
		     		// 37. A duration of 0 gives 0.
		     		final int progress = duration == 0 ? 0 : currentPosition * 100 / duration;
		     		
		     		// Events fire in order only: play75 needs track50 and track25 already set, and
		     		// once progress is 75 or more the lower branches are never reached. Watching
		     		// normally sends play25 at 25%, play50 at 50% and play75 at 75%.
		     		if ((progress >= 75) && (!track75)) {
		     			if (track50 && track25) {
		     				track75 = true;
		     				LorveraUtil.track(mLorveraBean, mAdCode, 
		     						"play75", LorveraVideoActivity.this);
		     			}
		     		} else if ((progress >= 50) && (progress < 75)  && (!track50)) {
		     			if (track25) {
		     				track50 = true;
			     			LorveraUtil.track(mLorveraBean, mAdCode, 
			     					"play50", LorveraVideoActivity.this);
		     			}
		     		} else if ((progress >= 25) && (progress < 50) && (!track25)) {
		     			track25 = true;
		     			LorveraUtil.track(mLorveraBean, mAdCode, 
		     					"play25", LorveraVideoActivity.this);
		     		}
		     		
		     		// Splits the position into h:m:s. For 3725000 ms: 3725 s, 1 hour, (3725 −
		     		// 3600) / 60 = 2 minutes, 3725 % 60 = 5 seconds, shown as "01:02:05".
		     		int seconds = currentPosition / 1000;
		     		int hours = seconds / 3600;
		     		int minutes = (seconds - (hours * 60 * 60)) / 60;
		     		seconds = (seconds % 60);
		     		
		     		// The "00" pattern pads each part to at least two digits.
		     		DecimalFormat format = new DecimalFormat("00");
		     		final String hoursInString = format.format(hours);
		     		final String minutesInString = format.format(minutes);
		     		final String secondsInString = format.format(seconds);

		     		LorveraVideoActivity.this.runOnUiThread(new Runnable() {
		     			  public void run() {
		     				  // Each setProgress also calls the shared seek listener's
		     				  // onProgressChanged with fromUser false.
		     				  mPortraitControlView.mSeekBar.setProgress(progress);
		     				  mLandscapeControlView.mSeekBar.setProgress(progress);
		     				  
		     				  mPortraitControlView.mTimeLabelTextView.setText(hoursInString + ":" 
		     				  		+ minutesInString + ":" + secondsInString);
		     				  mLandscapeControlView.mTimeLabelTextView.setText(hoursInString + ":" 
			     				  		+ minutesInString + ":" + secondsInString);
		     			  }
		     		});
		         }
		     };
		     this.mTimer.schedule(this.mUpdateProgressBarTimerTask, 500, 500);
		}
	}
	
	/**
	 * Toggles portrait full screen. Entering hides the close button, web view, header and
	 * countdown and fits the video to the whole screen. For a 1080 x 1920 screen (ratio 0.5625)
	 * and a 1280 x 720 video (ratio 1.778), the video is wider, so it gets width 1080 and height
	 * ceil(1080 × 720 / 1280) = 608.
	 */
	private void setPortraitFullScreenMode() {
		double screenWidth = LorveraUtil.getScreenWidth(this);
		double screenHeight = LorveraUtil.getScreenHeight(this);

		double videoWidth = 0;
		double videoHeight = 0;
		
		if (!(this.mIsInPortraitFullScreen)) {
			this.mCloseButton.setVisibility(View.GONE);
			this.mVideoWebView.setVisibility(View.GONE);
			this.mHeaderImageView.setVisibility(View.GONE);
			
			this.mShowCloseButtonTimerTextView.setVisibility(View.GONE);
			
			// The video size is read only on API 16 and later; otherwise both values stay 0.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				videoWidth = mMediaPlayer.getVideoWidth();
				videoHeight = mMediaPlayer.getVideoHeight();
			}
			
			double videoAspectRatio = videoWidth / videoHeight; 
			double frameAspectRatio = screenWidth / screenHeight;
			
			ViewGroup.LayoutParams lp = this.mVideoSurfaceView.getLayoutParams();
	        if( videoAspectRatio > frameAspectRatio ) {
	            lp.width = (int) screenWidth;
	            lp.height = (int) Math.ceil(screenWidth*videoHeight/videoWidth);
	        } else {
	        	lp.width = (int) Math.ceil(screenHeight*videoWidth/videoHeight);
	            lp.height = (int) screenHeight;
	        }
	        
	        RelativeLayout.LayoutParams videoRelativeLayoutLayoutParams = (RelativeLayout.LayoutParams) 
	        		this.mVideoRelativeLayout.getLayoutParams();
	        videoRelativeLayoutLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
	        this.mVideoRelativeLayout.setLayoutParams(videoRelativeLayoutLayoutParams);
	        this.mVideoSurfaceView.setLayoutParams(lp);
			
			this.mVideoSurfaceHolder.setSizeFromLayout();
			this.mIsInPortraitFullScreen = true;
		} else {
			this.mVideoWebView.setVisibility(View.VISIBLE);
			this.mHeaderImageView.setVisibility(View.VISIBLE);
			
			if (this.mCurrentSeconds > 0) {
				this.mShowCloseButtonTimerTextView.setVisibility(View.VISIBLE);
			} else {
				this.mCloseButton.setVisibility(View.VISIBLE);
			}
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				videoWidth = mMediaPlayer.getVideoWidth();
				videoHeight = mMediaPlayer.getVideoHeight();
			}
			
			double videoAspectRatio = videoWidth / videoHeight; 
			double frameAspectRatio = screenWidth / (screenHeight - screenWidth - 
					this.mHeaderImageView.getHeight());
			
			ViewGroup.LayoutParams lp = this.mVideoSurfaceView.getLayoutParams();
	        if( videoAspectRatio > frameAspectRatio ) {
	            lp.width = (int) screenWidth;
	            lp.height = (int) Math.ceil(screenWidth*videoHeight/videoWidth);
	        } else {
	        	lp.width = (int) Math.ceil((screenHeight - screenWidth - 
	        			this.mHeaderImageView.getHeight())*videoWidth/videoHeight);
	            lp.height = (int) (screenHeight - screenWidth -
	            		this.mHeaderImageView.getHeight());
	        }
	        
	        int headerImageViewHeight = this.mHeaderImageView.getHeight();
	        int webViewHeight = this.mVideoWebView.getHeight();
	        DisplayMetrics metrics = new DisplayMetrics();
	        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	        int deviceHeight = metrics.heightPixels;
	        
	        RelativeLayout.LayoutParams videoRelativeLayoutLayoutParams = (RelativeLayout.LayoutParams) 
	        		this.mVideoRelativeLayout.getLayoutParams();

	        // The frame height uses the display's real pixel height minus the header and web view
	        // heights as currently laid out; with 1920, 120 and 1080 the frame is 720 px.
	        videoRelativeLayoutLayoutParams.height = deviceHeight - headerImageViewHeight - webViewHeight;
	        this.mVideoRelativeLayout.setLayoutParams(videoRelativeLayoutLayoutParams);
	        
	        this.mVideoSurfaceView.setLayoutParams(lp);
			this.mVideoSurfaceHolder.setSizeFromLayout();
			
			this.mIsInPortraitFullScreen = false;
		}
	}

	/**
	 * Called from onPrepared. Each tick decrements on the Timer thread and posts the new number to
	 * the label; starting from 10, the label reads 9 after one second and the close button appears
	 * after about ten.
	 */
	private void startShowCloseButtonCountDown() {
		if (this.mCurrentSeconds > 0) {
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				this.mCloseButton.setVisibility(View.GONE);
				this.mShowCloseButtonTimerTextView.setVisibility(View.VISIBLE);
			}
			
			if (this.mTimer == null) {
				this.mTimer = new Timer();
			}
			
			// Only one countdown task exists at a time; if the surface is recreated and onPrepared
			// runs again, the pending task keeps counting from where it is.
			if (this.mShowCloseButtonTimerTask == null) {
				this.mShowCloseButtonTimerTask = new TimerTask() {
			         @Override
			         public void run() {
			        	 mCurrentSeconds--;
				        	
				    	 runOnUiThread(new Runnable() {
				    		 @Override
			        		 public void run() {
			        			 mShowCloseButtonTimerTextView.setText(Integer.toString(mCurrentSeconds));
			        		 }
			        	 });
				    		 
				    	 // At zero the close button is shown only in portrait; in landscape, the
				    	 // portrait branch of onConfigurationChanged shows it after rotation.
				    	 if (mCurrentSeconds <= 0) {
				    		 if (getResources().getConfiguration().orientation == 
				    				 Configuration.ORIENTATION_PORTRAIT) {
				    			 runOnUiThread(new Runnable() {
				    	    		 @Override
			        	    		 public void run() {
			        	    			 mCloseButton.setVisibility(View.VISIBLE);
			        	    			 mShowCloseButtonTimerTextView.setVisibility(View.GONE);
			        	    		 }
				             	 });
				    		 }
				    		 
				    		 // Cancels itself from inside run and clears the field, so later calls
				    		 // take the already-elapsed branch.
				    		 mShowCloseButtonTimerTask.cancel();
				    		 mShowCloseButtonTimerTask = null;
				    	 }
			         }
			     };
			     this.mTimer.schedule(this.mShowCloseButtonTimerTask, 1000, 1000);
			}
		} else {
			// The countdown has already ended, so the close button is shown at once in portrait.
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				this.mCloseButton.setVisibility(View.VISIBLE);
				this.mShowCloseButtonTimerTextView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Cancels and clears the field; a cancelled TimerTask cannot be scheduled again, so the next
	 * start must build a new one.
	 */
	private void stopUpdateControlBarTimer() {
		if (this.mUpdateProgressBarTimerTask != null) {
			this.mUpdateProgressBarTimerTask.cancel();
			this.mUpdateProgressBarTimerTask = null;
		}
	}
	
	/** Set Control Bar */
	private void setPlayControlBar() {
		// Playing state: only pause is visible, on both bars.
		this.mPortraitControlView.mPlayButton.setVisibility(View.GONE);
		this.mPortraitControlView.mPauseButton.setVisibility(View.VISIBLE);
		this.mPortraitControlView.mReplayButton.setVisibility(View.GONE);
		
		this.mLandscapeControlView.mPlayButton.setVisibility(View.GONE);
		this.mLandscapeControlView.mPauseButton.setVisibility(View.VISIBLE);
		this.mLandscapeControlView.mReplayButton.setVisibility(View.GONE);
	}
	

	private void setPauseControlBar() {
		// Paused state: only play is visible, on both bars.
		this.mPortraitControlView.mPlayButton.setVisibility(View.VISIBLE);
		this.mPortraitControlView.mPauseButton.setVisibility(View.GONE);
		this.mPortraitControlView.mReplayButton.setVisibility(View.GONE);
		
		this.mLandscapeControlView.mPlayButton.setVisibility(View.VISIBLE);
		this.mLandscapeControlView.mPauseButton.setVisibility(View.GONE);
		this.mLandscapeControlView.mReplayButton.setVisibility(View.GONE);
	}
	
	private void setPlayFinishControlBar() {
		// Finished state: only replay is visible, on both bars.
		this.mPortraitControlView.mPlayButton.setVisibility(View.GONE);
		this.mPortraitControlView.mPauseButton.setVisibility(View.GONE);
		this.mPortraitControlView.mReplayButton.setVisibility(View.VISIBLE);
		
		this.mLandscapeControlView.mPlayButton.setVisibility(View.GONE);
		this.mLandscapeControlView.mPauseButton.setVisibility(View.GONE);
		this.mLandscapeControlView.mReplayButton.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onBackPressed() {
		// prevent back until the close button countdown has ended.
		if (this.mCurrentSeconds <= 0) {
			// For close popup.
			super.onBackPressed();
		}
	}
	
	@Override
    protected void onStart() {
        super.onStart();
    }

	@Override
    protected void onResume() {
        super.onResume();
        // Cleared on return from the chooser, so any later pause finishes the ad again.
        this.isSharing = false;
    }

	@Override
    protected void onPause() {
        super.onPause();

        // Any pause other than the share chooser, such as switching to another app, finishes the
        // activity.
        if (!this.isSharing) {
        	this.finish();
        }
    }

	@Override
    protected void onStop() {
        super.onStop();
    }

	@Override
    protected void onRestart() {
        super.onRestart();
    }

	@Override
    protected void onDestroy() {
		// mMediaPlayer is created only in surfaceCreated, so it stays null if the surface never appeared;
		// the close button may already have released it on Jelly Bean and later. The progress task
		// reads it on the Timer thread, so it stops before the release.
		this.stopUpdateControlBarTimer();
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		
		if (mTimer != null) {
			// purge then cancel drops every pending task on the shared timer, including the
			// countdown and orientation tasks, and stops its thread.
			this.mTimer.purge();
			this.mTimer.cancel();
			this.mTimer = null;
		}
		
		// The task references are only nulled here; the timer cancel above has already dropped
		// their schedules.
		if (mUpdateProgressBarTimerTask != null) {
			this.mUpdateProgressBarTimerTask = null;
		}
		
		if (mHideControlViewTimerTask != null) {
			this.mHideControlViewTimerTask = null;
		}
		// Gives back the audio focus that unmuting requested.
		((AudioManager)getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this.afChangeListener);
		// Runs after the player and timers are torn down and before super.onDestroy(); the client
		// stays null when onCreate returned early.
		if (this.mVideoWebViewClient != null) {
			this.mVideoWebViewClient.didHidePopup();
		}
        super.onDestroy();
    }
	
	/**
	 * Decides orientation from the screen's width and height, not from newConfig. Landscape hides
	 * the portrait-only views and the close button, shows the landscape bar, and fits the video to
	 * the full screen; portrait restores those views and fits the video to the strip above the web
	 * view.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    double screenWidth = LorveraUtil.getScreenWidth(this);
		double screenHeight = LorveraUtil.getScreenHeight(this);

		double videoWidth = 0;
		double videoHeight = 0;
		
		// mMediaPlayer is null until surfaceCreated has run; onPrepared then sizes the surface.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mMediaPlayer != null) {
			videoWidth = mMediaPlayer.getVideoWidth();
			videoHeight = mMediaPlayer.getVideoHeight();
		}
		
		double videoAspectRatio = videoWidth / videoHeight;
	    
	    if (screenWidth > screenHeight) { // Landscape
	    	this.mIsInLandscape = true;
	    	LorveraLogController.debug("[LorveraVideoActivity] Change to Landscape");

			this.mVideoWebView.setVisibility(View.GONE);
			this.mHeaderImageView.setVisibility(View.GONE);
			this.mCloseButton.setVisibility(View.GONE);

			this.mPortraitControlView.setVisibility(View.GONE);
			this.mPortraitUpperBarLayout.setVisibility(View.GONE);
			this.mShowCloseButtonTimerTextView.setVisibility(View.GONE);
			
			this.mLandscapeControlView.setVisibility(View.VISIBLE);
			this.mLandscapeMoreButton.setVisibility(View.VISIBLE);

			// The landscape bar has just been made visible, so the fade flag is cleared; the hide
			// timer is scheduled only while the video plays, and an already pending hide task is
			// not restarted.
			this.mIsControlFadeOut = false;
			if ((this.mMediaPlayer != null) && (this.mMediaPlayer.isPlaying())) {
				this.startHideControlViewTimer();
			}
			
			double frameAspectRatio = screenWidth / screenHeight; 
			
			ViewGroup.LayoutParams lp = this.mVideoSurfaceView.getLayoutParams();
			try {
		        if( videoAspectRatio > frameAspectRatio ) {
		            lp.width = (int) screenWidth;
		            lp.height = (int) Math.ceil(screenWidth*videoHeight/videoWidth);
		        } else {
		        	lp.width = (int) Math.ceil(screenHeight*videoWidth/videoHeight);
		            lp.height = (int) screenHeight;
		        }
			} catch (ArithmeticException e) {
			} catch (Exception e) {
			}
	        
	        RelativeLayout.LayoutParams videoRelativeLayoutLayoutParams = (RelativeLayout.LayoutParams) 
	        		this.mVideoRelativeLayout.getLayoutParams();
	        videoRelativeLayoutLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
	        this.mVideoRelativeLayout.setLayoutParams(videoRelativeLayoutLayoutParams);
	        this.mVideoSurfaceView.setLayoutParams(lp);
			this.mVideoSurfaceHolder.setSizeFromLayout();
			
	    } else {
	    	this.mIsInLandscape = false;
	    	this.mIsInPortraitFullScreen = false;
			LorveraLogController.debug("[LorveraVideoActivity] Change to Portrait");
			
			this.mLandscapeMoreButton.setVisibility(View.GONE);
			this.mLandscapeControlView.setVisibility(View.GONE);
			
			// If the controls had faded out, the bottom bar stays hidden and the upper bar keeps
			// its space while invisible.
			if (!this.mIsControlFadeOut) {
				this.mPortraitControlView.setVisibility(View.VISIBLE);
				this.mPortraitUpperBarLayout.setVisibility(View.VISIBLE);
			} else {
				this.mPortraitUpperBarLayout.setVisibility(View.INVISIBLE);
			}
			
			this.mVideoWebView.setVisibility(View.VISIBLE);
			this.mHeaderImageView.setVisibility(View.VISIBLE);
			
			// Shows either the countdown or the close button, depending on whether the countdown
			// has ended.
			if (this.mCurrentSeconds > 0) {
				this.mShowCloseButtonTimerTextView.setVisibility(View.VISIBLE);
			} else {
				this.mCloseButton.setVisibility(View.VISIBLE);
			}
			
			double frameAspectRatio = screenWidth / (screenHeight - screenWidth - 
					this.mHeaderImageView.getHeight());
			
			ViewGroup.LayoutParams lp = this.mVideoSurfaceView.getLayoutParams();
	        if( videoAspectRatio > frameAspectRatio ) {
	            lp.width = (int) screenWidth;
	            lp.height = (int) Math.ceil(screenWidth*videoHeight/videoWidth);
	        } else {
	        	lp.width = (int) Math.ceil((screenHeight - screenWidth - 
	        			this.mHeaderImageView.getHeight())*videoWidth/videoHeight);
	            lp.height = (int) (screenHeight - screenWidth -
	            		this.mHeaderImageView.getHeight());
	        }
	        
	        RelativeLayout.LayoutParams videoRelativeLayoutLayoutParams = (RelativeLayout.LayoutParams) 
	        		this.mVideoRelativeLayout.getLayoutParams();
	        int webViewHeight = this.mVideoWebView.getHeight();
	        int headerImageViewHeight = this.mHeaderImageView.getHeight();
	        
	        DisplayMetrics metrics = new DisplayMetrics();
	        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	        int deviceHeight = metrics.heightPixels;
	        videoRelativeLayoutLayoutParams.height = deviceHeight - headerImageViewHeight - webViewHeight;
	        this.mVideoRelativeLayout.setLayoutParams(videoRelativeLayoutLayoutParams);
	        
	        this.mVideoSurfaceView.setLayoutParams(lp);
			this.mVideoSurfaceHolder.setSizeFromLayout();
	    }
	}

	@Override
	protected synchronized void close() {
		// synchronized together with mPopupClosing makes repeated calls, such as the close button
		// and the error dialog, run the exit animation once. The 200 ms fade and shrink to half
		// size mirrors the opening animation, and finish() runs from its end callback.
		if (!this.mPopupClosing) {
			this.mPopupClosing = true;
			AnimationSet animationSet = new AnimationSet(true);
			AlphaAnimation alpha = new AlphaAnimation(1F, 0F);
			alpha.setDuration(200);
			alpha.setFillAfter(true);
			animationSet.addAnimation(alpha);
			
			ScaleAnimation scale = new ScaleAnimation(1f, 0.5f, 1f, 0.5f, 
					ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
			scale.setDuration(200);
			scale.setFillAfter(true);
			animationSet.addAnimation(scale);
			
			this.mMainLayout.startAnimation(animationSet);
			animationSet.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) { }
				@Override
				public void onAnimationRepeat(Animation animation) { }
				@Override
				public void onAnimationEnd(Animation animation) {
					// mAppStarted ensures finish() is called only once, even if a later close runs
					// its animation again.
					if (!LorveraVideoActivity.this.mAppStarted) {
						LorveraVideoActivity.this.mAppStarted = true;
						LorveraLogController.debug("[LorveraVideoActivity] " +
								"currentStartingMode == LorveraPopupActivity.START_POPUP_MODE_FROM_RESUME");
						LorveraVideoActivity.this.finish();
					}
					LorveraVideoActivity.this.mPopupClosing = false;
				}
			});
			this.mMainLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		/** Set Video */
		// A surface created again (e.g. back from sharing) gets a new player, so the old one is
		// released, and the progress timer that reads it stopped; onPrepared starts it again.
		if (this.mMediaPlayer != null) {
			this.stopUpdateControlBarTimer();
			this.mMediaPlayer.release();
		}
		// The listeners and the display are set before prepareAsync, so onPrepared, onCompletion
		// and onError reach this activity and frames go to the surface.
		this.mMediaPlayer = new MediaPlayer();
		this.mMediaPlayer.setOnPreparedListener(this);
		this.mMediaPlayer.setOnCompletionListener(this);
		this.mMediaPlayer.setOnErrorListener(this);
		this.mMediaPlayer.setDisplay(this.mVideoSurfaceHolder);
		this.mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
		try {
            // The source is the bean's videoUrl parsed as a Uri.
            mMediaPlayer.setDataSource(this, Uri.parse(mLorveraBean.videoUrl));
            // Preparation is asynchronous; layout, playback and timers start only in onPrepared. A
            // failure here takes the player's error path, whose dialog closes the ad.
            mMediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
        	LorveraLogController.error("[LorveraVideoActivity] IllegalArgumentException: ",e);
        	// Every failure type takes the same path: onError with MEDIA_ERROR_UNKNOWN and extra
        	// 0, which shows the dialog.
        	this.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (SecurityException e) {
        	LorveraLogController.error("[LorveraVideoActivity] SecurityException: ",e);
        	this.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (IllegalStateException e) {
        	LorveraLogController.error("[LorveraVideoActivity] IllegalStateException: ",e);
        	this.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (IOException e) {
        	LorveraLogController.error("[LorveraVideoActivity] IOException",e);
        	this.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (Exception e) {
        	LorveraLogController.error("[LorveraVideoActivity] Error: ",e);
        	this.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// In normal portrait, each surface change resets the video frame height to the display
		// height minus the header and the web view; 1920 − 120 − 1080 gives 720 px.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (!this.mIsInPortraitFullScreen) {
				RelativeLayout.LayoutParams videoRelativeLayoutLayoutParams = (RelativeLayout.LayoutParams) 
		        		this.mVideoRelativeLayout.getLayoutParams();
		        int webViewHeight = this.mVideoWebView.getHeight();
		        int headerImageViewHeight = this.mHeaderImageView.getHeight();
		        
		        DisplayMetrics metrics = new DisplayMetrics();
		        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		        int deviceHeight = metrics.heightPixels;
		        videoRelativeLayoutLayoutParams.height = deviceHeight - headerImageViewHeight - webViewHeight;
		        this.mVideoRelativeLayout.setLayoutParams(videoRelativeLayoutLayoutParams);
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The player is not released here; surfaceCreated releases the old one when a new surface
		// arrives.
		LorveraLogController.debug("[LorveraVideoActivity] Surface destroyed!");
	}

	/**
	 * Fits the video inside the available frame while keeping its aspect ratio. In portrait the
	 * frame is screenWidth by (screenHeight − screenWidth − header height); with 1080 x 1920 and a
	 * 120 px header that is 1080 x 720 (ratio 1.5), so a 640 x 480 video (ratio 1.333) is
	 * height-bound: 720 tall and ceil(720 × 640 / 480) = 960 wide.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		ViewGroup.LayoutParams lp = this.mVideoSurfaceView.getLayoutParams();
	    
		double screenWidth = 0;
		double screenHeight = 0;
		
		double videoWidth = mMediaPlayer.getVideoWidth();
		double videoHeight = mMediaPlayer.getVideoHeight();
		
		double videoAspectRatio = videoWidth / videoHeight; 
		double frameAspectRatio = 0;
		
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			screenWidth = LorveraUtil.getScreenWidth(this);
			screenHeight = LorveraUtil.getScreenHeight(this);
			
			frameAspectRatio = screenWidth / (screenHeight - screenWidth - 
					this.mHeaderImageView.getHeight());
	
	        if( videoAspectRatio > frameAspectRatio ) {
	            lp.width = (int) screenWidth;
	            lp.height = (int) Math.ceil(screenWidth*videoHeight/videoWidth);
	        } else {
	        	lp.width = (int) Math.ceil((screenHeight - screenWidth -
	        			this.mHeaderImageView.getHeight())*videoWidth/videoHeight);
	            lp.height = (int) (screenHeight - screenWidth -
	            		this.mHeaderImageView.getHeight());
	        }
	        
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			screenWidth = LorveraUtil.getScreenWidth(this);
			screenHeight = LorveraUtil.getScreenHeight(this);
			
			// In landscape the frame is the whole screen.
			frameAspectRatio = screenWidth / screenHeight; 

			if( videoAspectRatio > frameAspectRatio ) {
				lp.width = (int) screenWidth;
				lp.height = (int) Math.ceil(screenWidth*videoHeight/videoWidth);
			} else {
				lp.width = (int) Math.ceil(screenHeight*videoWidth/videoHeight);
				lp.height = (int) screenHeight;
			}
		}
		
		this.mVideoSurfaceView.setLayoutParams(lp);
		this.mVideoSurfaceHolder.setSizeFromLayout();
        // Playback always starts muted, and mIsMute is set to match.
        mp.setVolume(0, 0);
        this.mIsMute = true;
        
		/** Change the play button to pause button */
        this.setPlayControlBar();
	
        /** Track the startPlayer */
        LorveraUtil.track(mLorveraBean, mAdCode, 
        		"play", this);
        
		// After playback starts, the surface background is cleared, the spinner hidden, and the
		// progress, hide and countdown timers scheduled in that order.
		mp.start();
		this.mVideoSurfaceView.setBackgroundColor(Color.TRANSPARENT);
		this.mVideoAdProgressBar.setVisibility(View.GONE);
		
		/** Start Update Control Bar */
		this.startUpdateControlBarTimer();
		
		/** Hide Control Bar */
		this.startHideControlViewTimer();
		
		/** Show close button after X sec */
		this.startShowCloseButtonCountDown();
	
		/** Set Transparent Clickable Button */
		OnClickListener onVideoClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap re-reads the orientation. If the controls have faded, it shows them and
				// schedules the hide timer; otherwise, in portrait it toggles full screen, and in
				// landscape it toggles play and pause.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					mIsInLandscape = true;
				}  else {
					mIsInLandscape = false;
				}
				
				if (mIsControlFadeOut) {
					showControlBar();
					startHideControlViewTimer();
				} else if (!(mIsControlFadeOut) && !(mIsInLandscape)) {
					setPortraitFullScreenMode();
				} else if (!(mIsControlFadeOut) && (mIsInLandscape)) {
					if(mMediaPlayer.isPlaying()) {
					    pause();
					} else {
						play();
					}
				}
			}
		};
		// The same listener is set on the surface and on its frame, so a tap on the letterbox area
		// counts too.
		this.mVideoSurfaceView.setOnClickListener(onVideoClickListener);
		this.mVideoRelativeLayout.setOnClickListener(onVideoClickListener);

	}

	/** Setup Button Visibility */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Tracks "end", shows replay, stops the progress task and fades the controls in; with the
		// hide task cancelled, the controls stay on screen.
		LorveraUtil.track(mLorveraBean, mAdCode, 
				"end", this);
		
		// The task is cancelled and its field cleared, so replay's startHideControlViewTimer
		// schedules a new one.
		if (this.mHideControlViewTimerTask != null) {
			this.mHideControlViewTimerTask.cancel();
			this.mHideControlViewTimerTask = null;
		}
		
		this.setPlayFinishControlBar();

		this.stopUpdateControlBarTimer();
		this.showControlBar();
	}
	
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Returning false leaves info events unhandled; setOnInfoListener is not called on the
		// player created in surfaceCreated.
		return false;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Logs the codes and shows a dialog whose OK button runs close() and hides the spinner.
		// When the player itself reports an error, returning false makes MediaPlayer also call
		// onCompletion.
		LorveraLogController.debug("[LorveraVideoActivity] MediaPlayer error (" + what 
				+ ", " + extra + ")");
		// The dialog is built on this activity, so it can only be shown while the activity is
		// alive.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Cannot play the video.");
		builder.setPositiveButton("OK", 
          		new DialogInterface.OnClickListener() {
       			   		public void onClick(DialogInterface dialog, int which) {
       			   			close();
       			   			mVideoAdProgressBar.setVisibility(View.GONE);
       			   	}
		});
		final AlertDialog alert = builder.create();
		alert.show();
		return false;
	}
}
