package com.lansatro;

import android.content.Intent;
import android.os.Bundle;

import com.zenvevan.ffcamlib.NewLiveActivity;

/**
 * The start: keeps the screen width, by which the live screen sizes its views, and opens it.
 */
public class MainActivity extends BaseActivity {

	public static int mScreenWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mScreenWidth = getResources().getDisplayMetrics().widthPixels;
		startActivity(new Intent(this, NewLiveActivity.class));
		finish();
	}
}
