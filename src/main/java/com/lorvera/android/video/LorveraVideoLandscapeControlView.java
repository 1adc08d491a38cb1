/*
 * Landscape video controller that inflates its own layout during construction. It binds the shared
 * controls of the base class plus four landscape-only buttons: sound off, sound on, leave full
 * screen and close. Construction goes through the base constructors, which call the overridden
 * init.
 */
package com.lorvera.android.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvera.android.sdk.R;

public class LorveraVideoLandscapeControlView extends LorveraVideoControlView {

	/**
	 * Declared without initializers, so the values assigned in init keep their values even though
	 * init runs inside the super constructor.
	 */
	public ImageButton mLandscapeSoundOffButton;
	public ImageButton mLandscapeSoundOnButton;
	public ImageButton mCloseFullScreenButton;
	public ImageButton mLandscapeCloseButton;

	public LorveraVideoLandscapeControlView(Context context) {
		super(context);
	}

	public LorveraVideoLandscapeControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LorveraVideoLandscapeControlView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void init() {
		// Inflating with this as the root attaches the layout's views to this control, so the
		// findViewById calls below search them; an id missing from that layout leaves its field
		// null.
		inflate(getContext(), R.layout.view_lorvera_video_landscape_controller, this);
		mPlayButton = (ImageButton) findViewById(R.id.lorvera_video_controller_play_button);
		mPauseButton = (ImageButton) findViewById(R.id.lorvera_video_controller_pause_button);
		mReplayButton = (ImageButton) findViewById(R.id.lorvera_video_controller_replay_button);
		mSeekBar = (SeekBar) findViewById(R.id.lorvera_video_controller_seek_bar);
		mTimeLabelTextView = (TextView) findViewById(R.id.lorvera_video_controller_time_label);

		mLandscapeSoundOffButton = (ImageButton) findViewById(R.id.lorvera_video_controller_sound_off_button);
		mLandscapeSoundOnButton = (ImageButton) findViewById(R.id.lorvera_video_controller_sound_on_button);
		mCloseFullScreenButton = (ImageButton) findViewById(R.id.lorvera_video_controller_close_full_screen_button);
		mLandscapeCloseButton = (ImageButton) findViewById(R.id.lorvera_video_controller_close_button);
	}
}
