/*
 * Base control bar for video playback. It exposes its play, pause, replay, seek and time-label
 * widgets as public fields, and every constructor calls init so that a subclass can inflate a
 * layout and fill them in.
 */
package com.lorvera.android.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class LorveraVideoControlView extends LinearLayout {
	public ImageButton mPlayButton;
	public ImageButton mPauseButton;
	public ImageButton mReplayButton;
	public SeekBar mSeekBar;
	public TextView mTimeLabelTextView;

	public LorveraVideoControlView(Context context) {
		super(context);
		init();
	}

	public LorveraVideoControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@SuppressLint("NewApi")
	public LorveraVideoControlView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Empty here, so the fields stay null unless a subclass overrides it. It runs inside the
	 * superclass constructor, before any subclass field initializers.
	 */
	protected void init() {

	}
}
