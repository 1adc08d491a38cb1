/*
 * Portrait control bar: it inflates its own layout into itself and binds the inherited play,
 * pause, replay, seek-bar and time-label fields to the views in that layout.
 */
package com.lorvera.android.video;

import android.content.Context;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvera.android.sdk.R;

public class LorveraVideoPortraitControlView extends LorveraVideoControlView {

	public LorveraVideoPortraitControlView(Context context) {
		super(context);
	}

	@Override
	protected void init() {
		// The third argument attaches the inflated views to this view, so the findViewById lookups
		// below search its children.
		inflate(getContext(), R.layout.view_lorvera_video_portrait_controller, this);

		mPlayButton = (ImageButton) findViewById(R.id.lorvera_video_controller_play_button);
		mPauseButton = (ImageButton) findViewById(R.id.lorvera_video_controller_pause_button);
		mReplayButton = (ImageButton) findViewById(R.id.lorvera_video_controller_replay_button);
		mSeekBar = (SeekBar) findViewById(R.id.lorvera_video_controller_seek_bar);
		mTimeLabelTextView = (TextView) findViewById(R.id.lorvera_video_controller_time_label);
	}
}
