package com.lansatro;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The 3D player for the app's recordings, Motion-JPEG AVI, which the platform's player does not
 * decode: it reads the file's JPEG frames in order and shows each in both halves of the screen at
 * the file's frame rate.
 */
public class VrAvtivity extends BaseActivity {

	private ImageView[] halves = new ImageView[2];
	private volatile boolean playing = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		LinearLayout layout = new LinearLayout(this);
		for(int i = 0; i < 2; i++){
			halves[i] = new ImageView(this);
			layout.addView(halves[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
		setContentView(layout);
		final String path = getIntent().getStringExtra("play");
		new Thread() {
			public void run() {
				try {
					play(path);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Walks the RIFF chunks: a LIST is entered, avih gives the microseconds per frame, and each
	 * 00dc chunk is one JPEG frame; the file's end ends the walk.
	 */
	private void play(String path) throws IOException, InterruptedException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
		try {
			in.skipBytes(12);
			int frameus = 0;
			while(playing && in.available() > 0){
				byte[] fourcc = new byte[4];
				in.readFully(fourcc);
				String id = new String(fourcc);
				int size = Integer.reverseBytes(in.readInt());
				if("LIST".equals(id)){
					in.skipBytes(4);
					continue;
				}
				byte[] data = new byte[size + (size & 1)];
				in.readFully(data);
				if("avih".equals(id)){
					frameus = (data[0] & 0xff) | (data[1] & 0xff) << 8 | (data[2] & 0xff) << 16 | (data[3] & 0xff) << 24;
				}else if("00dc".equals(id)){
					final Bitmap frame = BitmapFactory.decodeByteArray(data, 0, size);
					runOnUiThread(new Runnable() {
						public void run() {
							halves[0].setImageBitmap(frame);
							halves[1].setImageBitmap(frame);
						}
					});
					Thread.sleep(frameus / 1000);
				}
			}
		} finally {
			in.close();
		}
	}

	@Override
	protected void onDestroy() {
		playing = false;
		super.onDestroy();
	}
}
