package com.lansatro;

import android.app.Application;

import com.zenvevan.ffcamlib.CameraManagel;

public class MyApplication extends Application {

	/** Plays videos from the viewer in 3D; FilesVideo's video3d_btn flips it. */
	public static boolean d3switch;
	public static CameraManagel newcamera;

	@Override
	public void onCreate() {
		super.onCreate();
		// One camera manager for the whole process, connecting to the camera set in res/values.
		if(newcamera == null){
			newcamera = new CameraManagel();
			newcamera.connect(getString(R.string.camera_host), getResources().getInteger(R.integer.camera_port));
		}
	}
}
