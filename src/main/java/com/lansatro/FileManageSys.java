package com.lansatro;

import android.os.Environment;

import java.io.File;

/**
 * The folders on the external storage that hold the snapshots and the recordings.
 */
public class FileManageSys {

	public static String get_snapshot_path() {
		return new File(Environment.getExternalStorageDirectory(), "WifiCamera/Snapshot").getPath();
	}

	public static String get_record_path() {
		return new File(Environment.getExternalStorageDirectory(), "WifiCamera/Record").getPath();
	}
}
