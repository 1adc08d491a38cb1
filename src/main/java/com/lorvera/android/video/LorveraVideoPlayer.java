/*
 * Full-screen video activity: it reads a "videoURL" extra, animates its root layout in, and
 * creates a MediaPlayer only once the video surface exists. The player prepares asynchronously,
 * then onPrepared sizes the surface to the video's aspect ratio and starts playback. It also
 * schedules two tasks on one shared Timer: a repeating one that pushes position and percent to the
 * control view, and a one-shot one that fades the controls out after three seconds. Play, pause,
 * replay, seek and tap handlers drive the same player and swap which of the play, pause and replay
 * buttons is visible. Closing runs a shrink-and-fade animation and finishes the activity when it
 * ends, and onPause also finishes it.
 */
package com.lorvera.android.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.lorvera.android.LorveraUtil;
import com.lorvera.android.sdk.R;
import com.lorvera.android.tools.LorveraLogController;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the surface callback and as the player's prepared, completion and error
 * listener, so one MediaPlayer's lifecycle is driven from these callbacks.
 */
public class LorveraVideoPlayer extends Activity implements
		SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnErrorListener {

	private SurfaceView mVideoSurfaceView;
	private SurfaceHolder mVideoSurfaceHolder;
	/**
	 * Null until surfaceCreated runs.
	 */
	private MediaPlayer mMediaPlayer;
	private String videoURL;
	private RelativeLayout mMainLayout;
	private LorveraVideoLandscapeControlView mControlView;
	/**
	 * One Timer thread runs both the progress task and the hide task; either start method creates
	 * it lazily and onDestroy cancels it.
	 */
	private Timer mTimer;
	/**
	 * Non-null only while scheduled, so the null check in startUpdateControlBarTimer keeps at most
	 * one progress task running.
	 */
	private TimerTask mUpdateProgressBarTimerTask;
	/**
	 * One-shot task that clears this field after firing, so a later tap can schedule a fresh
	 * three-second countdown.
	 */
	private TimerTask mHideControlViewTimerTask;
	private RelativeLayout mVideoRelativeLayout;
	private ProgressBar mVideoProgressBar;

	/**
	 * Set while the close animation runs, so repeated close requests start only one animation.
	 */
	private boolean mPopupClosing = false;
	private boolean mIsMute = false;
	private boolean mIsInLandscape = false;
	/**
	 * Becomes true when the fade-out ends and false when a fade-in ends; the tap handler uses it
	 * to choose between revealing the controls and toggling playback.
	 */
	private boolean mIsControlFadeOut = false;
	/**
	 * Guards the finish call in the close animation's end callback so that it runs at most once.
	 */
	private boolean mAppStarted = false;

	/**
	 * These listeners are built once and reused if setVideoContentView runs again.
	 */
	private OnClickListener onPlayButtonClickListener;
	private OnClickListener onPauseButtonClickListener;
	private OnClickListener onReplayButtonClickListener;
	private OnSeekBarChangeListener onSeekBarChangeListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player);

		// getExtras() must be non-null, so the launching intent has to carry a videoURL string.
		videoURL = this.getIntent().getExtras().getString("videoURL");

		// Request the standard pause service
		Intent pauseIntent = new Intent("com.android.music.musicservicecommand");
		pauseIntent.putExtra("command", "pause");
		this.sendBroadcast(pauseIntent);

		// setCloseButton must come after setVideoContentView, because it uses mControlView, which
		// that method looks up.
		setMainLayout();

		setVideoView();

		setVideoContentView();

		setCloseButton();
	}

	private void setMainLayout() {
		mMainLayout = (RelativeLayout) findViewById(R.id.video_player_root_view);
		mMainLayout.setBackgroundColor(Color.BLACK);
		mMainLayout.setVisibility(View.INVISIBLE);

		// Open animation: over 200 ms it fades from 40% to full opacity and scales from half to
		// full size about the view's centre, and fill-after keeps the end state.
		final AnimationSet animationSet = new AnimationSet(true);
		final AlphaAnimation alphaAnimation = new AlphaAnimation(0.4f, 1.0f);
		alphaAnimation.setDuration(200);
		alphaAnimation.setFillAfter(true);
		animationSet.addAnimation(alphaAnimation);

		final ScaleAnimation scaleAnimation = new ScaleAnimation(0.5f, 1.0f,
				0.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(200);
		scaleAnimation.setFillAfter(true);
		animationSet.addAnimation(scaleAnimation);

		mMainLayout.startAnimation(animationSet);

		mMainLayout.setVisibility(View.VISIBLE);
	}

	private void setVideoView() {
		mVideoRelativeLayout = (RelativeLayout) findViewById(R.id.video_activity_video_frame_layout);

		mVideoProgressBar = (ProgressBar) findViewById(R.id.video_player_progress_bar);
		mVideoProgressBar.setVisibility(View.VISIBLE);

		mVideoSurfaceView = (SurfaceView) findViewById(R.id.video_activity_surface_view);
		mVideoSurfaceHolder = mVideoSurfaceView.getHolder();
		// The player is built in surfaceCreated, because MediaPlayer needs a ready holder to
		// display into.
		mVideoSurfaceHolder.addCallback(this);
		mVideoSurfaceHolder.setSizeFromLayout();
	}

	private void setVideoContentView() {
		mControlView = (LorveraVideoLandscapeControlView) findViewById(R.id.video_player_control_view);

		// Set the UI in video control bar
		mControlView.mCloseFullScreenButton.setVisibility(View.GONE);
		mControlView.mLandscapeCloseButton.setVisibility(View.VISIBLE);
		mControlView.setBackgroundColor(0x99999999);

		if (onPlayButtonClickListener == null) {
			setPlayButtonClickListener();
		}
		mControlView.mPlayButton.setOnClickListener(onPlayButtonClickListener);

		if (onPauseButtonClickListener == null) {
			setPauseButtonClickListener();
		}
		mControlView.mPauseButton.setOnClickListener(onPauseButtonClickListener);

		if (onReplayButtonClickListener == null) {
			setReplayButtonClickListener();
		}
		mControlView.mReplayButton
				.setOnClickListener(onReplayButtonClickListener);

		if (onSeekBarChangeListener == null) {
			setSeekBarChangeListener();
		}
		mControlView.mSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

		// The sound-off button is shown while muted; clicking it restores full volume and swaps in
		// the sound-on button, and the next handler does the reverse.
		mControlView.mLandscapeSoundOffButton
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mMediaPlayer.setVolume(1.0f, 1.0f);
						mIsMute = false;

						mControlView.mLandscapeSoundOffButton
								.setVisibility(View.GONE);
						mControlView.mLandscapeSoundOnButton
								.setVisibility(View.VISIBLE);
					}
				});

		mControlView.mLandscapeSoundOnButton
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mMediaPlayer.setVolume(0.0f, 0.0f);
						mIsMute = true;

						mControlView.mLandscapeSoundOffButton
								.setVisibility(View.VISIBLE);
						mControlView.mLandscapeSoundOnButton
								.setVisibility(View.GONE);
					}
				});

		mControlView.setVisibility(View.VISIBLE);
	}

	private void setCloseButton() {
		mControlView.mLandscapeCloseButton
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						stopUpdateControlBarTimer();
						// The player is released here, before the close animation runs. Nothing
						// may use mMediaPlayer after this point.
						mMediaPlayer.release();
						close();
					}
				});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		double newWidth = LorveraUtil.getScreenWidth(this);
		double newHeight = LorveraUtil.getScreenHeight(this);
		// mMediaPlayer is null until surfaceCreated has run; onPrepared then sizes the surface for the
		// orientation it finds.
		if (mMediaPlayer == null) {
			return;
		}
		double videoWidth = mMediaPlayer.getVideoWidth();
		double videoHeight = mMediaPlayer.getVideoHeight();
		double videoFrameRatio = videoWidth / videoHeight;

		// Example: on a 1920x1080 screen (ratio 1.78), a 640x480 video (1.33) takes the else
		// branch, giving width ceil(1080*640/480)=1440 and height 1080.
		if (newWidth > newHeight) {
			mIsInLandscape = true;
			LorveraLogController
					.debug("[LorveraVideoPlayer] Change to Landscape");
			double displayFrameRatio = newWidth / newHeight;
			ViewGroup.LayoutParams surfaceParams = mVideoSurfaceView
					.getLayoutParams();
			try {
				if (videoFrameRatio > displayFrameRatio) {
					surfaceParams.width = (int) newWidth;
					double requiredHeight = Math.ceil(newWidth
							* videoHeight / videoWidth);
					surfaceParams.height = (int) requiredHeight;
				} else {
					double requiredWidth = Math.ceil(newHeight
							* videoWidth / videoHeight);
					surfaceParams.width = (int) requiredWidth;
					surfaceParams.height = (int) newHeight;
				}
			} catch (ArithmeticException ae) {

			} catch (Exception e) {

			}
			mVideoSurfaceView.setLayoutParams(surfaceParams);
			mVideoSurfaceHolder.setSizeFromLayout();
		} else {
			mIsInLandscape = false;
			LorveraLogController.debug("[LorveraVideoPlayer] Change to Portrait");
			double displayFrameWidth = newWidth;
			// The portrait frame's height is the screen height minus its width. Example: a
			// 1080x1920 screen gives 1080x840 (ratio 1.29); a 1280x720 video (1.78) is wider, so
			// the width is 1080 and the height ceil(1080*720/1280)=608.
			double displayFrameHeight = newHeight - newWidth;
			double displayFrameRatio = displayFrameWidth / displayFrameHeight;
			ViewGroup.LayoutParams surfaceParams = mVideoSurfaceView
					.getLayoutParams();
			if (videoFrameRatio > displayFrameRatio) {
				surfaceParams.width = (int) displayFrameWidth;
				double requiredHeight = Math.ceil(displayFrameWidth
						* videoHeight / videoWidth);
				surfaceParams.height = (int) requiredHeight;
			} else {
				double requiredWidth = Math.ceil(displayFrameHeight
						* videoWidth / videoHeight);
				surfaceParams.width = (int) requiredWidth;
				surfaceParams.height = (int) displayFrameHeight;
			}
			mVideoSurfaceView.setLayoutParams(surfaceParams);
			mVideoSurfaceHolder.setSizeFromLayout();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Any pause, such as switching apps, finishes the activity, so there is no resume path;
		// onDestroy then releases the player.
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The progress task reads the player on the Timer thread, so it stops before the release.
		stopUpdateControlBarTimer();
		// This also runs after the close button has already released the player, in which case mMediaPlayer
		// is released twice.
		if (mMediaPlayer != null)
			mMediaPlayer.release();

		// cancel() discards any tasks still scheduled and ends the Timer thread; a cancelled Timer
		// cannot be reused, so the field is nulled.
		if (mTimer != null) {
			mTimer.purge();
			mTimer.cancel();
			mTimer = null;
		}

		if (mUpdateProgressBarTimerTask != null) {
			mUpdateProgressBarTimerTask = null;
		}

		if (mHideControlViewTimerTask != null) {
			mHideControlViewTimerTask = null;
		}

		super.onDestroy();
	}

	/**
	 * Synchronized and guarded by mPopupClosing, so a second call while the animation runs does
	 * nothing.
	 */
	protected synchronized void close() {
		if (!mPopupClosing) {
			mPopupClosing = true;

			// Do Animation
			final AnimationSet animationSet = new AnimationSet(true);
			// The reverse of the open animation: it fades to transparent and shrinks to half size
			// about the centre over 200 ms.
			final AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
			alphaAnimation.setDuration(200);
			alphaAnimation.setFillAfter(true);
			animationSet.addAnimation(alphaAnimation);

			final ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f,
					0.5f, 1.0f, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation.setDuration(200);
			scaleAnimation.setFillAfter(true);
			animationSet.addAnimation(scaleAnimation);

			mMainLayout.startAnimation(animationSet);
			animationSet.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The activity finishes when the animation ends rather than when close() is
					// called, so the shrink is seen first.
					if (!mAppStarted) {
						mAppStarted = true;
						LorveraLogController
								.debug("[LorveraVideoPlayer] currentStartingMode == LorveraPopupActivity.START_POPUP_MODE_FROM_RESUME");
						LorveraVideoPlayer.this.finish();
					}
					mPopupClosing = false;
				}
			});

			mMainLayout.setVisibility(View.GONE);
		}
	}

	private void startUpdateControlBarTimer() {
		if (mTimer == null) {
			mTimer = new Timer();
		}

		if (mUpdateProgressBarTimerTask == null) {
			mUpdateProgressBarTimerTask = new TimerTask() {

				@Override
				public void run() {
					// The task runs on the Timer thread and reads the player directly. A duration
					// of 0 gives 0 percent.
					final int totalDuration = mMediaPlayer.getDuration();
					final int currentPosition = mMediaPlayer.getCurrentPosition();
					final int percentage = totalDuration == 0 ? 0 : (currentPosition * 100)
							/ totalDuration;

					// Example: position 3,725,000 ms is 3725 s, giving hours 1, minutes
					// (3725-3600)/60=2 and seconds 3725%60=5, shown as 01:02:05; with a duration
					// of 7,450,000 ms the percentage is 50.
					final int hours = (currentPosition / 1000) / 3600;
					final int minutes = (((currentPosition / 1000) - (hours
							* 60 * 60))) / 60;
					final int seconds = (currentPosition / 1000) % 60;

					// Pads each part to two digits; an hour value above 99 still prints all of its
					// digits.
					final DecimalFormat formatter = new DecimalFormat("00");
					final String hoursInString = formatter.format(hours);
					final String minutesInString = formatter.format(minutes);
					final String secondsInString = formatter.format(seconds);

					// Views may be touched only on the UI thread, so the computed values are
					// posted there.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mControlView.mSeekBar.setProgress(percentage);
							mControlView.mTimeLabelTextView.setText(hoursInString
									+ ":" + minutesInString + ":"
									+ secondsInString);
						}
					});
				}
			};

			// First runs after 500 ms, then every 500 ms until cancelled.
			mTimer.schedule(mUpdateProgressBarTimerTask, 500, 500);
		}
	}

	private void stopUpdateControlBarTimer() {
		// Nulling the field lets startUpdateControlBarTimer schedule a new task; with no task
		// present this does nothing.
		if (mUpdateProgressBarTimerTask != null) {
			mUpdateProgressBarTimerTask.cancel();
			mUpdateProgressBarTimerTask = null;
		}
	}

	private void startHideControlViewTimer() {
		if (mTimer == null) {
			mTimer = new Timer();
		}

		if (mHideControlViewTimerTask == null) {
			mHideControlViewTimerTask = new TimerTask() {

				@Override
				public void run() {
					// After starting the fade-out, the task cancels itself and clears the field,
					// so startHideControlViewTimer can schedule again.
					hideControlBar();
					cancel();
					mHideControlViewTimerTask = null;
				}
			};

			// Fires once, three seconds after scheduling; while it is pending, further calls do
			// not reset the countdown.
			mTimer.schedule(mHideControlViewTimerTask, (3 * 1000));
		}
	}

	private void hideControlBar() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Visibility becomes GONE and mIsControlFadeOut becomes true only when the 500 ms
				// fade ends.
				Animation fadeOutAnimation = new AlphaAnimation(1, 0);
				fadeOutAnimation.setDuration(500);
				mControlView.startAnimation(fadeOutAnimation);
				fadeOutAnimation.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mControlView.setVisibility(View.GONE);
						mIsControlFadeOut = true;
					}
				});
			}
		});
	}

	private void showControlBar() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The view is made visible before the fade-in so the animation is drawn;
				// mIsControlFadeOut stays true until the fade ends, so taps during the fade still
				// take the show path.
				mControlView.setVisibility(View.VISIBLE);
				Animation fadeInAnimation = new AlphaAnimation(0, 1);
				fadeInAnimation.setDuration(500);
				mControlView.startAnimation(fadeInAnimation);
				fadeInAnimation.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mIsControlFadeOut = false;
					}
				});
			}
		});
	}

	/**
	 * Each of these three helpers leaves exactly one of play, pause and replay visible: pause
	 * while playing, play while paused, replay after completion.
	 */
	private void setPlayControlBar() {
		mControlView.mPlayButton.setVisibility(View.GONE);
		mControlView.mPauseButton.setVisibility(View.VISIBLE);
		mControlView.mReplayButton.setVisibility(View.GONE);
	}

	private void setPauseControlBar() {
		mControlView.mPlayButton.setVisibility(View.VISIBLE);
		mControlView.mPauseButton.setVisibility(View.GONE);
		mControlView.mReplayButton.setVisibility(View.GONE);
	}

	private void setPlayFinishControlBar() {
		mControlView.mPlayButton.setVisibility(View.GONE);
		mControlView.mPauseButton.setVisibility(View.GONE);
		mControlView.mReplayButton.setVisibility(View.VISIBLE);
	}

	private void play() {
		mMediaPlayer.start();
		startUpdateControlBarTimer();
		setPlayControlBar();
	}

	private void pause() {
		mMediaPlayer.pause();
		setPauseControlBar();
	}

	/**
	 * Rewinds, restarts progress updates and re-arms the auto-hide, since onCompletion showed the
	 * controls and stopped updates.
	 */
	private void replay() {
		mMediaPlayer.seekTo(0);
		mMediaPlayer.start();
		startUpdateControlBarTimer();
		setPlayControlBar();
		startHideControlViewTimer();
	}

	private void setPlayButtonClickListener() {
		onPlayButtonClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				play();
			}
		};
	}

	private void setPauseButtonClickListener() {
		onPauseButtonClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				pause();
			}
		};
	}

	private void setReplayButtonClickListener() {

		onReplayButtonClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				replay();
			}
		};
	}

	private void setSeekBarChangeListener() {
		onSeekBarChangeListener = new OnSeekBarChangeListener() {

			// Per-drag state shared by the three callbacks: onStartTrackingTouch fills
			// totalDuration and isPlaying, onProgressChanged converts percent to ms, and
			// onStopTrackingTouch applies the result.
			private int totalDuration;
			private int seekPosition;
			private boolean isPlaying;

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Playback resumes only if it was playing when the drag began.
				mMediaPlayer.seekTo(seekPosition);
				if (isPlaying) {
					mMediaPlayer.start();
				}
				startUpdateControlBarTimer();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Updates stop during the drag so the timer does not move the thumb under the
				// finger; the player pauses after recording whether it was playing.
				stopUpdateControlBarTimer();
				isPlaying = mMediaPlayer.isPlaying();
				mMediaPlayer.pause();
				totalDuration = mMediaPlayer.getDuration();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Example: with totalDuration 200,000 ms, progress 25 gives 50,000 ms. This also
				// runs for setProgress calls from the timer, but seekPosition is used only when a
				// touch is released.
				seekPosition = (totalDuration * progress) / 100;
			}
		};
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Returning false reports the info event as not handled.
		return false;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		LorveraLogController
				.debug("[LorveraVideoPlayer] MediaPlayer error (" + what + ", "
						+ extra + ")", this);

		// The OK button routes to close(), so the activity ends through the normal close
		// animation.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Cannot play the video. Please try again later.");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				close();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
		// When MediaPlayer itself invokes this, returning false makes it call onCompletion next,
		// which switches the controls to the replay state.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The buttons switch to replay and progress updates stop, and the controls fade back in
		// even if auto-hide had hidden them.
		setPlayFinishControlBar();
		stopUpdateControlBarTimer();
		showControlBar();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Uses the same fitting as onConfigurationChanged but truncates instead of rounding up, so
		// the 1280x720 video on a 1080x1920 screen gets 1080x607 here. Orientations other than
		// portrait and landscape leave the params unchanged.
		ViewGroup.LayoutParams lp = mVideoSurfaceView.getLayoutParams();
		double videoWidth = mMediaPlayer.getVideoWidth();
		double videoHeight = mMediaPlayer.getVideoHeight();
		double videoFrameRatio = videoWidth / videoHeight;

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			double displayFrameWidth = LorveraUtil
					.getScreenWidth(LorveraVideoPlayer.this);
			double displayFrameHeight = LorveraUtil
					.getScreenHeight(LorveraVideoPlayer.this)
					- LorveraUtil
							.getScreenWidth(LorveraVideoPlayer.this);
			double displayFrameRatio = displayFrameWidth / displayFrameHeight;

			if (videoFrameRatio > displayFrameRatio) {
				lp.width = (int) displayFrameWidth;
				lp.height = (int) (displayFrameWidth * videoHeight / videoWidth);
			} else {
				lp.width = (int) (displayFrameHeight * videoWidth / videoHeight);
				lp.height = (int) displayFrameHeight;
			}
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			double displayFrameWidth = LorveraUtil
					.getScreenWidth(LorveraVideoPlayer.this);
			double displayFrameHeight = LorveraUtil
					.getScreenHeight(LorveraVideoPlayer.this);
			double displayFrameRatio = displayFrameWidth / displayFrameHeight;

			if (videoFrameRatio > displayFrameRatio) {
				lp.width = (int) displayFrameWidth;
				lp.height = (int) (displayFrameWidth * videoHeight / videoWidth);
			} else {
				lp.width = (int) (displayFrameHeight * videoWidth / videoHeight);
				lp.height = (int) displayFrameHeight;
			}
		}
		mVideoSurfaceView.setLayoutParams(lp);

		// Each prepare starts unmuted, offering the sound-on button.
		mControlView.mLandscapeSoundOffButton.setVisibility(View.GONE);
		mControlView.mLandscapeSoundOnButton.setVisibility(View.VISIBLE);

		setPlayControlBar();
		// Playback starts as soon as the video is prepared; the spinner is then hidden and the
		// surface background cleared.
		mp.start();
		mVideoSurfaceView.setBackgroundColor(Color.TRANSPARENT);
		mVideoProgressBar.setVisibility(View.GONE);
		startUpdateControlBarTimer();
		startHideControlViewTimer();

		OnClickListener videoOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap while the controls are hidden only reveals them and re-arms the
				// three-second hide; a tap while they are shown toggles playback.
				if (mIsControlFadeOut) {
					showControlBar();
					startHideControlViewTimer();
				} else {
					if (mMediaPlayer.isPlaying()) {
						pause();
					} else {
						play();
					}
				}
			}
		};
		// The frame gets the same handler, so taps on its area outside a smaller surface also
		// count.
		mVideoSurfaceView.setOnClickListener(videoOnClickListener);
		mVideoRelativeLayout.setOnClickListener(videoOnClickListener);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mMediaPlayer = new MediaPlayer();
		// Listeners are registered before prepareAsync so the prepared or error callback cannot be
		// missed.
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setDisplay(mVideoSurfaceHolder);
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		try {
			// Any exception from preparing takes the player's error path, whose dialog closes
			// the activity.
			mMediaPlayer.setDataSource(this, Uri.parse(videoURL));
			// Prepares without blocking the UI thread; onPrepared continues once the player is
			// ready.
			mMediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			LorveraLogController.error(
					"[LorveraVideoPlayer] IllegalArgumentException: ", e);
			onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		} catch (SecurityException e) {
			LorveraLogController.error("[LorveraVideoPlayer] SecurityException: ",
					e);
			onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		} catch (IllegalStateException e) {
			LorveraLogController.error(
					"[LorveraVideoPlayer] IllegalStateException: ", e);
			onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		} catch (IOException e) {
			LorveraLogController.error("[LorveraVideoPlayer] IOException", e);
			onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		} catch (Exception e) {
			LorveraLogController.error("[LorveraVideoPlayer] Error: ", e);
			onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
