/*
 * Builds a horizontal LinearLayout with two VideoViews that each load and start the same file on
 * their own, so the left and right eye see one picture each.
 */
package com.lansatro;

import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.VideoView;

/**
 * Plays the video in the extra "play" in two side-by-side halves, for 3D glasses.
 */
public class MyVideoPlayer3d extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		LinearLayout halves = new LinearLayout(this);
		for(int i = 0; i < 2; i++){
			VideoView video = new VideoView(this);
			// Width 0 with weight 1 splits the row evenly: on a 1920-pixel-wide screen each half
			// gets 960 pixels.
			halves.addView(video, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			video.setVideoPath(getIntent().getStringExtra("play"));
			video.start();
		}
		// The halves are attached only after both videos have been started.
		setContentView(halves);
	}
}
