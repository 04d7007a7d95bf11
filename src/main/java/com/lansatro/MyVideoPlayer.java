/*
 * A bare VideoView fills the window and starts at once, with no controls attached.
 */
package com.lansatro;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.VideoView;

/**
 * Plays the video in the extra "play" full screen.
 */
public class MyVideoPlayer extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fullscreen flag hides the status bar before the content is set.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		VideoView video = new VideoView(this);
		setContentView(video);
		// A missing extra passes a null path to the view.
		video.setVideoPath(getIntent().getStringExtra("play"));
		video.start();
	}
}
