/*
 * Shows the file-manager layout and sends its three buttons on: photos open FilesPhoto, videos
 * open FilesVideo, and back closes this screen.
 */
package com.lansatro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The file manager: opens the snapshots or the recordings.
 */
public class FilesActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_files);
	}

	/**
	 * Any view id other than these three falls through the switch and does nothing.
	 */
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.files_photo:
			startActivity(new Intent(this, FilesPhoto.class));
			break;
		case R.id.files_video:
			startActivity(new Intent(this, FilesVideo.class));
			break;
		case R.id.files_back:
			finish();
			break;
		}
	}
}
